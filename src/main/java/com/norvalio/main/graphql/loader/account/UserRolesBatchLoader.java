/*
 * Loads the roles of a batch of users through the user-role link rows. The links for all keys are
 * read, and their distinct role ids drive a second query for the roles. Each user's links are then
 * mapped to role objects before the inherited convertResult receives the keys and the per-user
 * map.
 */
package com.norvalio.main.graphql.loader.account;

import com.norvalio.main.api.model.account.Role;
import com.norvalio.main.api.model.account.UserRole;
import com.norvalio.main.module.account.RoleManager;
import com.norvalio.main.module.account.UserRoleManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class UserRolesBatchLoader extends GraphQLBatchDataLoader<String, List<Role>> {
    @Autowired
    private UserRoleManager userRoleManager;
    @Autowired
    private RoleManager roleManager;


    @Override
    public List<List<Role>> queryData(List<String> keys) {
        List<List<Role>> empty = new ArrayList<>();
        List<UserRole> userRoles = this.userRoleManager.getByFilter("userId#IN#" + StringUtil.join(keys));
        Set<String> roleIds = userRoles.stream().map(p -> p.getRoleId()).collect(Collectors.toSet());
        // When there are no role ids at all, the role query is skipped and one empty list per key
        // is returned. This keeps the result the same length as keys.
        if (roleIds.size() == 0) {
            for (int i = 0; i < keys.size(); i++) {
                empty.add(new ArrayList<>());
            }
            return empty;
        }
        List<Role> roleList = roleManager.getByFilter("id#IN#" + StringUtil.join(roleIds));
        // toMap throws IllegalStateException on a duplicate key, so the role query must not return
        // two roles with the same id.
        Map<String, Role> roleMap = roleList.stream().collect(Collectors.toMap(Role::getId, u -> u));
        Map<String, List<UserRole>> userRoleMap = userRoles.stream().collect(Collectors.groupingBy(UserRole::getUserId));
        Map<String, List<Role>> dataMap = new HashMap<>();
        userRoleMap.forEach((k, v) -> {
            List<Role> data = new ArrayList<>();
            v.forEach(pu -> {
                if (roleMap.containsKey(pu.getRoleId())) {
                    Role role = roleMap.get(pu.getRoleId());
                    data.add(role);
                }
            });
            // A user whose links all point at missing roles still gets an entry here, mapped to an
            // empty list.
            dataMap.put(k, data);
        });
        return convertResult(keys, dataMap, new ArrayList<>());
    }
}

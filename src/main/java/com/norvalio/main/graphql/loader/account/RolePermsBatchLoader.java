/*
 * Resolves the Perm records of each role through RolePerm link rows in two queries. First the
 * links for all roles in the batch are loaded and their distinct perm ids collected. Then those
 * perms are loaded once and indexed by id. Links are grouped per role, each group becomes a list
 * of perms, and convertResult receives them with the keys and an empty-list third argument.
 */
package com.norvalio.main.graphql.loader.account;

import com.norvalio.main.api.model.account.Perm;
import com.norvalio.main.api.model.account.RolePerm;
import com.norvalio.main.api.model.common.IdColumn;
import com.norvalio.main.module.account.PermManager;
import com.norvalio.main.module.account.RolePermManager;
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
public class RolePermsBatchLoader extends GraphQLBatchDataLoader<String, List<Perm>> {

    @Autowired
    private RolePermManager rolePermManager;

    @Autowired
    private PermManager permManager;

    @Override
    public List<List<Perm>> queryData(List<String> keys) {

        List<List<Perm>> empty = new ArrayList<>();

        List<RolePerm> rolePerms = rolePermManager.getByFilter("roleId#IN#" + StringUtil.join(keys));
        Set<String> permIds = rolePerms.stream().map(p -> p.getPermId()).collect(Collectors.toSet());

        // With no links at all, the second query is skipped and one empty list is returned per
        // key, so the result still has keys.size() entries.
        if(permIds.size() == 0) {
            for (int i = 0; i < keys.size(); i++) empty.add(new ArrayList<>());
            return empty;
        }

        List<Perm> permList = permManager.getByFilter("id#IN#" + StringUtil.join(permIds));
        // Collectors.toMap throws IllegalStateException if two returned perms share an id.
        Map<String, Perm> permMap = permList.stream().collect(Collectors.toMap(IdColumn::getId, u -> u));

        Map<String, List<RolePerm>> rolePermMap = rolePerms.stream().collect(Collectors.groupingBy(RolePerm::getRoleId));
        Map<String, List<Perm>> dataMap = new HashMap<>();

        // Example: links (r1,p1), (r1,p2) and (r2,p3), with p2 absent from permMap, give r1 ->
        // [p1] and r2 -> [p3], because a link whose perm was not found is dropped.
        rolePermMap.forEach((k, v) -> {
            List<Perm> data = new ArrayList<>();
            v.forEach(pu -> {
                if(permMap.containsKey(pu.getPermId())){
                    Perm perm = permMap.get(pu.getPermId());
                    data.add(perm);
                }
            });
            dataMap.put(k, data);
        });

        return convertResult(keys, dataMap, new ArrayList<>());

    }
}

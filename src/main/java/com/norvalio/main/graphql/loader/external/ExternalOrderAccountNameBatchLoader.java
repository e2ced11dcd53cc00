/*
 * Resolves ids that may belong to either a user or a group into a display name. The same id list
 * is queried against both users and groups, usernames and then group names go into one map, and
 * the map is read in key order. The result therefore matches keys in length and order, with null
 * for an id found in neither.
 */
package com.norvalio.main.graphql.loader.external;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

/**
 * 订单通过账户 id 获取账户名
 */
@GraphQLDataLoader
public class ExternalOrderAccountNameBatchLoader extends GraphQLBatchDataLoader<String, String> {
    @Lazy
    @Autowired
    private UserManager userManager;
    @Autowired
    private GroupManager groupManager;
    @Override
    public List<String> queryData(List<String> keys) {
        List<String> result = new ArrayList<>();
        List<User> users = userManager.getByFilter("id#IN#" + StringUtil.join(keys));
        List<Group> groups = groupManager.getByFilter("id#IN#" + StringUtil.join(keys));
        Map<String, String> caches = new HashMap<>();
        for (User user : users) {
            caches.put(user.getId(), user.getUsername());
        }
        // Groups are written after users, so when a group and a user share an id the group name
        // replaces the username.
        for (Group group : groups) {
            caches.put(group.getId(), group.getName());
        }
        // For keys [u1, g1, x], with user u1 named alice and group g1 named ops, the loop yields
        // [alice, ops, null].
        for (String key : keys) {
            result.add(caches.get(key));
        }
        return result;
    }
}

/*
 * Resolves, for every app server id, the users assigned to it. Assignment records for all keys are
 * loaded first, then the users they reference in a second query. Users are indexed by id and
 * assignments grouped by server. Each group becomes a user list, and these lists go with the keys
 * and a new empty list to the inherited convertResult.
 */
package com.norvalio.main.graphql.loader.console;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.resource.UserAppServer;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.resource.UserAppServerManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

/**
 * App服务器用户加载器
 */

@GraphQLDataLoader
public class AppServerUsersBatchLoader extends GraphQLBatchDataLoader<String, List<User>> {
    @Autowired
    private UserAppServerManager userAppServerManager;
    @Lazy
    @Autowired
    private UserManager userManager;

    @Override
    public List<List<User>> queryData(List<String> keys) {
        List<UserAppServer> userPhysicsServers = this.userAppServerManager
                .getByFilter("appServerId#IN#" + StringUtil.join(keys));
        // The user query is built from the assignments' user ids, so it must follow the first
        // query.
        List<User> users = this.userManager.getByFilter("id#IN#"
                + StringUtil.join(userPhysicsServers.stream().map(up -> up.getUserId()).collect(Collectors.toList())));
        Map<String, User> userMap = new HashMap<>();
        for (User user : users) {
            userMap.put(user.getId(), user);
        }
        Map<String, List<UserAppServer>> upMap = userPhysicsServers.stream()
                .collect(Collectors.groupingBy(UserAppServer::getAppServerId));
        Map<String, List<User>> dataMap = new HashMap<>();
        // Only servers with at least one assignment get a dataMap entry.
        for (String key : upMap.keySet()) {
            // flatMap emits zero or one user per assignment. An assignment whose user was not
            // returned is dropped, and a user with two assignments to the same server appears
            // twice.
            dataMap.put(key, upMap.get(key).stream().flatMap(up -> {
                List<User> result = new ArrayList<>();
                if (userMap.containsKey(up.getUserId())) {
                    result.add(userMap.get(up.getUserId()));
                }
                return result.stream();
            }).collect(Collectors.toList()));
        }
        return convertResult(keys, dataMap, new ArrayList<>());
    }
}

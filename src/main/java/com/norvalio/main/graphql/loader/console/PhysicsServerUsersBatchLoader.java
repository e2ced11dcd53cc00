/*
 * Resolves the users linked to each app server id through UserPhysicsServer link rows. A first
 * query loads the links for the batch and a second query loads every linked user. The two are
 * joined in memory into a map from app server id to users, which goes to convertResult with an
 * empty list as the third argument.
 */
package com.norvalio.main.graphql.loader.console;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.resource.UserPhysicsServer;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.resource.UserPhysicsServerManager;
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

@GraphQLDataLoader
public class PhysicsServerUsersBatchLoader extends GraphQLBatchDataLoader<String, List<User>> {

    @Autowired
    private UserPhysicsServerManager userPhysicsServerManager;
    @Lazy
    @Autowired
    private UserManager userManager;

    @Override
    public List<List<User>> queryData(List<String> keys) {
        List<UserPhysicsServer> userPhysicsServers = this.userPhysicsServerManager.getByFilter("appServerId#IN#" + StringUtil.join(keys));
        // User ids are collected straight from the links without de-duplication, so a user linked
        // to several servers appears more than once in this filter.
        List<User> users = this.userManager.getByFilter("id#IN#" + StringUtil.join(userPhysicsServers.stream().map(up -> up.getUserId()).collect(Collectors.toList())));
        Map<String, User> userMap = new HashMap<>();
        for (User user : users) {
            userMap.put(user.getId(), user);
        }
        Map<String, List<UserPhysicsServer>> upMap = userPhysicsServers.stream().collect(Collectors.groupingBy(UserPhysicsServer::getAppServerId));
        Map<String, List<User>> dataMap = new HashMap<>();
        for (String key : upMap.keySet()) {
            // Links whose user was not returned by the second query add nothing. For example,
            // links to u1 and u9 with only u1 loaded give the list [u1].
            dataMap.put(key, upMap.get(key).stream().flatMap(up -> {
                List<User> result = new ArrayList<>();
                if (userMap.containsKey(up.getUserId())) {
                    result.add(userMap.get(up.getUserId()));
                }
                return result.stream();
            }).collect(Collectors.toList()));
        }
        return convertResult(keys, dataMap,new ArrayList<>());
    }

}

/*
 * Batch-loads the user-physics-server link rows themselves, without resolving the servers. It runs
 * one query on userId for all ids, groups the rows by user id, then gives them with the keys and
 * an empty list to the inherited convertResult.
 */
package com.norvalio.main.graphql.loader.account;

import com.norvalio.main.api.model.resource.UserPhysicsServer;
import com.norvalio.main.module.resource.UserPhysicsServerManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class UserUsePhysicsServerBatchLoader extends GraphQLBatchDataLoader<String, List<UserPhysicsServer>> {
    @Autowired
    private UserPhysicsServerManager userPhysicsServerManager;

    @Override
    public List<List<UserPhysicsServer>> queryData(List<String> userIds) {
        List<UserPhysicsServer> userVms = userPhysicsServerManager.getByFilter("userId#IN#" + StringUtil.join(userIds));
        // Users with no link rows are absent from this map, and each group keeps the order the
        // manager returned.
        Map<String, List<UserPhysicsServer>> userVmMap = userVms.stream().collect(Collectors.groupingBy(UserPhysicsServer::getUserId));
        return convertResult(userIds, userVmMap, new ArrayList<>());
    }
}

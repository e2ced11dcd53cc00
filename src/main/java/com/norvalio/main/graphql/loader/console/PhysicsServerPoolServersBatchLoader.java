/*
 * Loads physical servers for a batch of pool ids with one query and groups them by pool id. The
 * grouped map goes to convertResult with an empty list as the third argument.
 */
package com.norvalio.main.graphql.loader.console;

import com.norvalio.main.api.model.console.PhysicsServer;
import com.norvalio.main.module.console.PhysicsServerManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class PhysicsServerPoolServersBatchLoader extends GraphQLBatchDataLoader<String, List<PhysicsServer>> {

    @Autowired
    private PhysicsServerManager physicsServerManager;

    @Override
    public List<List<PhysicsServer>> queryData(List<String> keys) {
        List<PhysicsServer> physicsServers = this.physicsServerManager.getByFilter("poolId#IN#" + StringUtil.join(keys));
        // A server whose pool id is null would make groupingBy throw NullPointerException.
        Map<String, List<PhysicsServer>> dataMap = physicsServers.stream().collect(Collectors.groupingBy(PhysicsServer::getPoolId));
        return convertResult(keys, dataMap,new ArrayList<>());
    }

}

/*
 * Resolves a batch of PhysicsServer ids with one manager query and an id-keyed map consulted by
 * convertResult.
 */
package com.norvalio.main.graphql.loader.resource;

import com.norvalio.main.api.model.console.PhysicsServer;
import com.norvalio.main.module.console.PhysicsServerManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Fetches the PhysicsServer for each id in one query; null where none matches.
 */
@GraphQLDataLoader
public class PhysicsServerIdBatchLoader extends GraphQLBatchDataLoader<String, PhysicsServer> {

    @Autowired
    private PhysicsServerManager physicsServerManager;

    @Override
    public List<PhysicsServer> queryData(List<String> keys) {
        // All requested ids travel in one filter, so the batch costs a single manager call.
        List<PhysicsServer> rows = physicsServerManager.getByFilter("id#IN#" + StringUtil.join(keys));
        Map<String, PhysicsServer> dataMap = new HashMap<>();
        for (PhysicsServer row : rows) {
            // A later row with a repeated id replaces the earlier one; ids with no row take the
            // null passed to convertResult.
            dataMap.put(row.getId(), row);
        }
        return convertResult(keys, dataMap, null);
    }
}

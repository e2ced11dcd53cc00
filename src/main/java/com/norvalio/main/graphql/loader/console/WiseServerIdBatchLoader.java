/*
 * Resolves a batch of wise server ids to WiseServer objects with one getByFilter query on id. The
 * results are indexed in a HashMap by id, and convertResult builds the list for the requested ids
 * with null as its third argument.
 */
package com.norvalio.main.graphql.loader.console;

import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class WiseServerIdBatchLoader extends GraphQLBatchDataLoader<String, WiseServer> {

    @Autowired
    private WiseServerManager wiseServerManager;

    @Override
    public List<WiseServer> queryData(List<String> serverIds) {
        List<WiseServer> zones = wiseServerManager.getByFilter("id#IN#" + StringUtil.join(serverIds));
        Map<String, WiseServer> zonesMap = new HashMap<>();
        for (WiseServer zone : zones) {
            // For duplicate ids the record that comes last in the query result is the one kept.
            zonesMap.put(zone.getId(), zone);
        }
        return convertResult(serverIds, zonesMap, null);
    }

}

/*
 * Loads the WiseServer records for a batch of zone ids with one query and groups them so that each
 * zone id maps to its list of servers. The grouped map goes to the inherited convertResult
 * together with the requested keys and an empty list as the third argument.
 */
package com.norvalio.main.graphql.loader.console;

import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class AvaliableZoneWiseServerBatchLoader extends GraphQLBatchDataLoader<String, List<WiseServer>> {

    @Autowired
    private WiseServerManager wiseServerManager;

    @Override
    public List<List<WiseServer>> queryData(List<String> keys) {
        // A single filter string covers every key, so a batch of N zone ids costs one lookup
        // instead of N.
        List<WiseServer> wiseServers = this.wiseServerManager.getByFilter("zoneId#IN#" + StringUtil.join(keys));
        Map<String, List<WiseServer>> dataMap = wiseServers.stream().collect(Collectors.groupingBy(WiseServer::getZoneId));
        return convertResult(keys, dataMap,new ArrayList<>());
    }
}

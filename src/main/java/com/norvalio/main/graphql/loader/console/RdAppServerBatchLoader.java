/*
 * Looks up the WiseServer for each id in a batch with a single manager query, and returns the
 * servers in the order of the incoming ids.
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
public class RdAppServerBatchLoader extends GraphQLBatchDataLoader<String, WiseServer> {
    @Autowired
    private WiseServerManager wiseServerManager;

    @Override
    public List<WiseServer> queryData(List<String> zoneIds) {
        List<WiseServer> result = new ArrayList<>();
        List<WiseServer> avaliableZones = wiseServerManager.getByFilter("id#IN#" + StringUtil.join(zoneIds));
        Map<String, List<WiseServer>> zoneMap = avaliableZones.stream().collect(Collectors.groupingBy(WiseServer::getId));
        for (String key : zoneIds) {
            // An unmatched id gets null instead of being dropped, which keeps the result aligned
            // by position with the ids. Duplicate query rows resolve to the first one returned.
            // Repeated ids are each answered, so ids [s1, s1] give the same server in both slots.
            result.add(zoneMap.containsKey(key) ? zoneMap.get(key).get(0) : null);
        }
        return result;
    }
}

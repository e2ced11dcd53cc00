/*
 * Fetches AppServer records for a batch of ids with one query and returns them in key order, one
 * per id. An id with no record gets null in its slot.
 */
package com.norvalio.main.graphql.loader.console;

import com.norvalio.main.api.model.console.AppServer;
import com.norvalio.main.module.console.AppServerManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class RdAppAppServerBatchLoader extends GraphQLBatchDataLoader<String, AppServer> {

    @Autowired
    private AppServerManager appServerManager;

    @Override
    public List<AppServer> queryData(List<String> zoneIds) {
        List<AppServer> result = new ArrayList<>();
        List<AppServer> avaliableZones = this.appServerManager.getByFilter("id#IN#" + StringUtil.join(zoneIds));
        Map<String, List<AppServer>> zoneMap = avaliableZones.stream().collect(Collectors.groupingBy(AppServer::getId));
        for (String key: zoneIds) {
            // A missing id yields null here, and null is added to keep each result aligned with
            // its key. When an id has several records, only the first one is returned.
            List<AppServer> servers = zoneMap.getOrDefault(key,null);
            result.add(servers == null ? null : servers.get(0));
        }
        return result;
    }

}

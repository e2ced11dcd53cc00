/*
 * Loads, for each wise server id, the app servers that belong to it. A single getByFilter query on
 * wiseServerId covers the whole batch, and the results are grouped by that field. convertResult
 * then builds the per-key lists, with a new empty ArrayList as its third argument.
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
public class WiseServerAppServersBatchLoader extends GraphQLBatchDataLoader<String, List<AppServer>> {

    @Autowired
    private AppServerManager appServerManager;

    @Override
    public List<List<AppServer>> queryData(List<String> keys) {
        List<AppServer> appServers = appServerManager.getByFilter("wiseServerId#IN#" + StringUtil.join(keys));
        // Collectors.groupingBy keeps the manager's order within each group and adds no entry for
        // an id without app servers. It throws NullPointerException if any app server returns a
        // null wise server id.
        Map<String, List<AppServer>> dataMap = appServers.stream().collect(Collectors.groupingBy(AppServer::getWiseServerId));
        return convertResult(keys, dataMap, new ArrayList<>());
    }

}

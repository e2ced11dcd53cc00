/*
 * Fetches the rd apps of a batch of app servers with a single appServerId IN query. It groups them
 * by server id and gives keys, groups and a new empty list to the inherited convertResult.
 */
package com.norvalio.main.graphql.loader.console;

import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.module.console.RdAppManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class AppServerRdAppBatchLoader extends GraphQLBatchDataLoader<String,List<RdApp>> {
    @Autowired
    private RdAppManager rdAppManager;

    @Override
    public List<List<RdApp>> queryData(List<String> keys) {
        List<RdApp> rdApps = this.rdAppManager.getByFilter("appServerId#IN#" + StringUtil.join(keys));
        // Within each group the apps stay in query order, and a server without apps is absent from
        // the map.
        Map<String, List<RdApp>> dataMap = rdApps.stream()
                .collect(Collectors.groupingBy(RdApp::getAppServerId));
        return convertResult(keys, dataMap, new ArrayList<>());
    }
}

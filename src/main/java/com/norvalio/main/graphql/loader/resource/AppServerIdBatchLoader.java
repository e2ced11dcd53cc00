/*
 * Looks up a batch of AppServer ids in a single manager call and indexes the rows by id before
 * handing them to convertResult.
 */
package com.norvalio.main.graphql.loader.resource;

import com.norvalio.main.api.model.console.AppServer;
import com.norvalio.main.module.console.AppServerManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Fetches the AppServer for each id in one query; null where none matches.
 */
@GraphQLDataLoader
public class AppServerIdBatchLoader extends GraphQLBatchDataLoader<String, AppServer> {

    @Autowired
    private AppServerManager appServerManager;

    @Override
    public List<AppServer> queryData(List<String> keys) {
        // All keys go into one filter string, so the manager is called once however many ids the
        // batch holds.
        List<AppServer> rows = appServerManager.getByFilter("id#IN#" + StringUtil.join(keys));
        Map<String, AppServer> dataMap = new HashMap<>();
        for (AppServer row : rows) {
            // If two rows share an id, the later one replaces the earlier in the map.
            dataMap.put(row.getId(), row);
        }
        return convertResult(keys, dataMap, null);
    }
}

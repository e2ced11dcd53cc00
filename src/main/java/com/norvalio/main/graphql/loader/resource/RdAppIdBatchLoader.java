/*
 * Resolves a batch of RdApp ids with a single manager call, indexing the rows by id for
 * convertResult.
 */
package com.norvalio.main.graphql.loader.resource;

import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.module.console.RdAppManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Fetches the RdApp for each id in one query; null where none matches.
 */
@GraphQLDataLoader
public class RdAppIdBatchLoader extends GraphQLBatchDataLoader<String, RdApp> {

    @Autowired
    private RdAppManager rdAppManager;

    @Override
    public List<RdApp> queryData(List<String> keys) {
        // One filter holds all keys, rather than one query per id.
        List<RdApp> rows = rdAppManager.getByFilter("id#IN#" + StringUtil.join(keys));
        Map<String, RdApp> dataMap = new HashMap<>();
        for (RdApp row : rows) {
            // A duplicate id keeps the last row; keys with no row receive null.
            dataMap.put(row.getId(), row);
        }
        return convertResult(keys, dataMap, null);
    }
}

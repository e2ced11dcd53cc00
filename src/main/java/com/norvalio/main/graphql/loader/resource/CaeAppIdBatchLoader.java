/*
 * Resolves a batch of CaeApp ids in one manager call, indexing the rows by id so convertResult can
 * line them up with the keys.
 */
package com.norvalio.main.graphql.loader.resource;

import com.norvalio.main.api.model.paracloud.CaeApp;
import com.norvalio.main.module.paracloud.CaeAppManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Fetches the CaeApp for each id in one query; null where none matches.
 */
@GraphQLDataLoader
public class CaeAppIdBatchLoader extends GraphQLBatchDataLoader<String, CaeApp> {

    @Autowired
    private CaeAppManager caeAppManager;

    @Override
    public List<CaeApp> queryData(List<String> keys) {
        // All ids go in one filter, so the batch costs a single query.
        List<CaeApp> rows = caeAppManager.getByFilter("id#IN#" + StringUtil.join(keys));
        Map<String, CaeApp> dataMap = new HashMap<>();
        for (CaeApp row : rows) {
            // A duplicate id keeps the last row seen.
            dataMap.put(row.getId(), row);
        }
        return convertResult(keys, dataMap, null);
    }
}

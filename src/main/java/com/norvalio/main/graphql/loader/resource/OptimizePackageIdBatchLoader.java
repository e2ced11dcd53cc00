/*
 * Resolves a batch of OptimizePackage ids with one manager call, mapping each returned row by id
 * before convertResult lines them up with the keys.
 */
package com.norvalio.main.graphql.loader.resource;

import com.norvalio.main.api.model.console.OptimizePackage;
import com.norvalio.main.module.console.OptimizePackageManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Fetches the OptimizePackage for each id in one query; null where none matches.
 */
@GraphQLDataLoader
public class OptimizePackageIdBatchLoader extends GraphQLBatchDataLoader<String, OptimizePackage> {

    @Autowired
    private OptimizePackageManager optimizePackageManager;

    @Override
    public List<OptimizePackage> queryData(List<String> keys) {
        // Every key goes into one filter string, so the batch is one query.
        List<OptimizePackage> rows = optimizePackageManager.getByFilter("id#IN#" + StringUtil.join(keys));
        Map<String, OptimizePackage> dataMap = new HashMap<>();
        for (OptimizePackage row : rows) {
            // Rows sharing an id overwrite one another, keeping the last; keys with no match take
            // the null passed below.
            dataMap.put(row.getId(), row);
        }
        return convertResult(keys, dataMap, null);
    }
}

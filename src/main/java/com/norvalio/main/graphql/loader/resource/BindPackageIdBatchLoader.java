/*
 * Resolves a batch of BindPackage ids with one manager query, then indexes the returned rows by id
 * for convertResult.
 */
package com.norvalio.main.graphql.loader.resource;

import com.norvalio.main.api.model.console.BindPackage;
import com.norvalio.main.module.console.BindPackageManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Fetches the BindPackage for each id in one query; null where none matches.
 */
@GraphQLDataLoader
public class BindPackageIdBatchLoader extends GraphQLBatchDataLoader<String, BindPackage> {

    @Autowired
    private BindPackageManager bindPackageManager;

    @Override
    public List<BindPackage> queryData(List<String> keys) {
        // A single filter over all keys replaces one lookup per id.
        List<BindPackage> rows = bindPackageManager.getByFilter("id#IN#" + StringUtil.join(keys));
        Map<String, BindPackage> dataMap = new HashMap<>();
        for (BindPackage row : rows) {
            // A later row with the same id overwrites the earlier one; keys with no row are left
            // to the null passed below.
            dataMap.put(row.getId(), row);
        }
        return convertResult(keys, dataMap, null);
    }
}

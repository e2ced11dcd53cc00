/*
 * Resolves a batch of LocalDiskPackage ids with one manager query, then builds an id-keyed map
 * that convertResult reads per key.
 */
package com.norvalio.main.graphql.loader.resource;

import com.norvalio.main.api.model.console.LocalDiskPackage;
import com.norvalio.main.module.console.LocalDiskPackageManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Fetches the LocalDiskPackage for each id in one query; null where none matches.
 */
@GraphQLDataLoader
public class LocalDiskPackageIdBatchLoader extends GraphQLBatchDataLoader<String, LocalDiskPackage> {

    @Autowired
    private LocalDiskPackageManager localDiskPackageManager;

    @Override
    public List<LocalDiskPackage> queryData(List<String> keys) {
        // The complete key list is sent in one filter instead of one lookup per id.
        List<LocalDiskPackage> rows = localDiskPackageManager.getByFilter("id#IN#" + StringUtil.join(keys));
        Map<String, LocalDiskPackage> dataMap = new HashMap<>();
        for (LocalDiskPackage row : rows) {
            // If an id comes back twice, the last row wins; keys with no row fall to the null
            // given to convertResult.
            dataMap.put(row.getId(), row);
        }
        return convertResult(keys, dataMap, null);
    }
}

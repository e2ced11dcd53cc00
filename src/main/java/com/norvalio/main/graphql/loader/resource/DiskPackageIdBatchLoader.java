/*
 * Resolves a batch of DiskPackage ids with one manager lookup and an id-keyed map that
 * convertResult reads for each key.
 */
package com.norvalio.main.graphql.loader.resource;

import com.norvalio.main.api.model.console.DiskPackage;
import com.norvalio.main.module.console.DiskPackageManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Fetches the DiskPackage for each id in one query; null where none matches.
 */
@GraphQLDataLoader
public class DiskPackageIdBatchLoader extends GraphQLBatchDataLoader<String, DiskPackage> {

    @Autowired
    private DiskPackageManager diskPackageManager;

    @Override
    public List<DiskPackage> queryData(List<String> keys) {
        // The whole key list goes into one filter rather than one call per id.
        List<DiskPackage> rows = diskPackageManager.getByFilter("id#IN#" + StringUtil.join(keys));
        Map<String, DiskPackage> dataMap = new HashMap<>();
        for (DiskPackage row : rows) {
            // A repeated id keeps the last row; ids that return no row get the null passed as
            // convertResult's third argument.
            dataMap.put(row.getId(), row);
        }
        return convertResult(keys, dataMap, null);
    }
}

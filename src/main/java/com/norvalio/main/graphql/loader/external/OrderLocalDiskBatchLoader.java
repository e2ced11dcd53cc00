/*
 * Resolves ids to LocalDiskPackage records for GraphQL batching. One filter query covers every
 * key, and the rows are grouped by id. Each key then receives the first row of its group, or null,
 * in key order.
 */
package com.norvalio.main.graphql.loader.external;

import com.norvalio.main.api.model.common.IdColumn;
import com.norvalio.main.api.model.console.LocalDiskPackage;
import com.norvalio.main.module.console.LocalDiskPackageManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class OrderLocalDiskBatchLoader extends GraphQLBatchDataLoader<String, LocalDiskPackage> {
    @Autowired
    private LocalDiskPackageManager localDiskPackageManager;

    @Override
    public List<LocalDiskPackage> queryData(List<String> keys) {
        List<LocalDiskPackage> diskPackages = localDiskPackageManager.getByFilter("id#IN#" +
                StringUtil.join(keys));
        // Grouping by id gives each key a constant-time lookup; the value is a list because the
        // collector allows several rows per id.
        Map<String, List<LocalDiskPackage>> hashMap = diskPackages.stream().collect(Collectors.groupingBy(IdColumn::getId));
        List<LocalDiskPackage> result = new ArrayList<>();
        // With keys [x, y, x] and only x found, the result is [x-row, null, x-row], one slot per
        // key.
        for (String id : keys) {
            if (hashMap.containsKey(id)) {
                result.add(hashMap.get(id).get(0));
            } else {
                // The null keeps the position aligned with its key; leaving it out would shift
                // every later entry.
                result.add(null);
            }
        }
        return result;
    }
}

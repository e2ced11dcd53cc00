/*
 * Resolves ids to DiskPackage records for GraphQL batching. It runs one filter query for all keys
 * and groups the rows by id. It then fills one result slot per key, in key order, with null for
 * ids that were not found.
 */
package com.norvalio.main.graphql.loader.external;

import com.norvalio.main.api.model.common.IdColumn;
import com.norvalio.main.api.model.console.DiskPackage;
import com.norvalio.main.module.console.DiskPackageManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class OrderDiskBatchLoader extends GraphQLBatchDataLoader<String, DiskPackage> {
    /**
     * The field name is the same as its type name. Inside queryData, Java resolves
     * DiskPackageManager to this field, so getByFilter is called on the injected instance.
     */
    @Autowired
    private DiskPackageManager DiskPackageManager;

    @Override
    public List<DiskPackage> queryData(List<String> keys) {
        List<DiskPackage> DiskPackages = DiskPackageManager.getByFilter("id#IN#" + StringUtil.join(keys));
        // When one id maps to several rows, only the first row is used later.
        Map<String, List<DiskPackage>> hashMap = DiskPackages.stream().collect(Collectors.groupingBy(IdColumn::getId));
        List<DiskPackage> result = new ArrayList<>();
        // An empty key list gives an empty result, and each copy of a duplicated key receives the
        // same record.
        for (String id :
                keys) {
            if (hashMap.containsKey(id)) {
                result.add(hashMap.get(id).get(0));
            } else {
                result.add(null);
            }
        }
        return result;
    }
}

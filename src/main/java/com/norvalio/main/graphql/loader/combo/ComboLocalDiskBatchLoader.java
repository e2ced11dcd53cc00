/*
 * Fetches LocalDiskPackage records for a batch of ids with one getByFilter call and lines them up
 * with the requested keys, one entry per key.
 */
package com.norvalio.main.graphql.loader.combo;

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
public class ComboLocalDiskBatchLoader extends GraphQLBatchDataLoader<String, LocalDiskPackage> {

    /**
     * Injected by Spring; the loader only works on a Spring-managed instance.
     */
    @Autowired
    private LocalDiskPackageManager localDiskPackageManager;

    @Override
    public List<LocalDiskPackage> queryData(List<String> keys) {

        List<LocalDiskPackage> DiskPackages = localDiskPackageManager.getByFilter("id#IN#" + StringUtil.join(keys));
        Map<String, List<LocalDiskPackage>> hashMap = DiskPackages.stream().collect(Collectors.groupingBy(IdColumn::getId));
        List<LocalDiskPackage> result = new ArrayList<>();
        // Iterating the keys rather than the query result keeps input order: keys [p, q] with only
        // p found give [p's package, null].
        for (String key : keys) {
            if (hashMap.containsKey(key)) {
                result.add(hashMap.get(key).get(0));
            } else {
                result.add(null);
            }
        }
        return result;
    }
}

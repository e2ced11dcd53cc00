/*
 * Resolves OptimizePackage records by id for a batch of keys through one getByFilter query and
 * returns them aligned to the keys.
 */
package com.norvalio.main.graphql.loader.combo;

import com.norvalio.main.api.model.common.IdColumn;
import com.norvalio.main.api.model.console.OptimizePackage;
import com.norvalio.main.module.console.OptimizePackageManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class ComboOptimizeBatchLoader extends GraphQLBatchDataLoader<String, OptimizePackage> {

    @Autowired
    private OptimizePackageManager optimizePackageManager;

    @Override
    public List<OptimizePackage> queryData(List<String> keys) {

        List<OptimizePackage> optimizePackages = optimizePackageManager.getByFilter("id#IN#" + StringUtil.join(keys));
        // If the query returns two records with the same id, both land in one group and only the
        // first is returned.
        Map<String, List<OptimizePackage>> hashMap = optimizePackages.stream().collect(Collectors.groupingBy(IdColumn::getId));
        List<OptimizePackage> result = new ArrayList<>();
        for (String key : keys) {
            if (hashMap.containsKey(key)) {
                result.add(hashMap.get(key).get(0));
            } else {
                // Null fills the slot of a key with no record, so the output always has as many
                // entries as there are keys, duplicates included.
                result.add(null);
            }
        }
        return result;
    }
}

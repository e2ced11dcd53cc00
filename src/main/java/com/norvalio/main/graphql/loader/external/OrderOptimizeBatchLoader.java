/*
 * Resolves ids to OptimizePackage records with a single filter query. It groups the records by id
 * and builds a result list that matches the requested keys one to one, in the same order, with
 * null for any id the query did not return.
 */
package com.norvalio.main.graphql.loader.external;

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
public class OrderOptimizeBatchLoader extends GraphQLBatchDataLoader<String, OptimizePackage> {

    @Autowired
    private OptimizePackageManager optimizePackageManager;

    @Override
    public List<OptimizePackage> queryData(List<String> keys) {
        List<OptimizePackage> optimizePackages = optimizePackageManager.getByFilter("id#IN#" +
                StringUtil.join(keys));
        // Several rows with the same id collapse into one group, and only the first of them is
        // returned.
        Map<String, List<OptimizePackage>> hashMap = optimizePackages.stream().collect(Collectors.groupingBy(IdColumn::getId));
        List<OptimizePackage> result = new ArrayList<>();
        // Result size always equals the number of keys; an empty key list yields an empty result.
        for (String id : keys) {
            if (hashMap.containsKey(id)) {
                result.add(hashMap.get(id).get(0));
            } else {
                // A missing id becomes a null placeholder, so later keys keep their positions.
                result.add(null);
            }

        }
        return result;
    }
}

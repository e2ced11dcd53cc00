/*
 * Looks up OrderOptimize records by id for a GraphQL batch loader: queryData fetches all requested
 * ids through OrderOptimizeManager in one getByFilter call and returns one entry per key, in key
 * order, with null where no row matched.
 */
package com.norvalio.main.graphql.loader.external.orderUserResource;

import com.norvalio.main.api.model.common.IdColumn;
import com.norvalio.main.api.model.external.resource.OrderOptimize;
import com.norvalio.main.module.external.resource.OrderOptimizeManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class UserResOptimizeBatchLoader extends GraphQLBatchDataLoader<String, OrderOptimize> {

    @Autowired
    private OrderOptimizeManager orderOptimizeManager;

    @Override
    public List<OrderOptimize> queryData(List<String> keys) {
        List<OrderOptimize> optimizePackages = orderOptimizeManager.getByFilter("id#IN#" + StringUtil.join(keys));
        // Grouping by id turns each key check into a map lookup; if several rows share an id, only
        // the first one returned is used.
        Map<String, List<OrderOptimize>> hashMap = optimizePackages.stream()
                .collect(Collectors.groupingBy(IdColumn::getId));
        List<OrderOptimize> result = new ArrayList<>();
        for (String key : keys) {
            if (hashMap.containsKey(key)) {
                result.add(hashMap.get(key).get(0));
                continue;
            }
            // Keeps positions aligned with keys: keys [a, b] with only a found give [rowA, null].
            result.add(null);
        }
        return result;
    }
}

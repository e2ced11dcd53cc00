/*
 * Fetches OrderUserOptimize records for every key in a batch with one filtered query on
 * orderUserId. It buckets them by orderUserId and hands the keys and buckets to the inherited
 * convertResult, whose return value is the loader's answer.
 */
package com.norvalio.main.graphql.loader.external.orderUserResource;

import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserOptimize;
import com.norvalio.main.module.external.resDistribution.orderUserResource.OrderUserOptimizeManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class OrderUserOptimizesBatchLoader extends GraphQLBatchDataLoader<String, List<OrderUserOptimize>> {

    @Autowired
    private OrderUserOptimizeManager orderUserOptimizeManager;

    @Override
    public List<List<OrderUserOptimize>> queryData(List<String> keys) {
        // Grouping below ties each record to its orderUserId regardless of where it appears in the
        // query result.
        List<OrderUserOptimize> orderUserOptimizes = orderUserOptimizeManager.getByFilter("orderUserId#IN#" + StringUtil.join(keys));
        Map<String, List<OrderUserOptimize>> dataMap = orderUserOptimizes.stream().collect(Collectors.groupingBy(OrderUserOptimize::getOrderUserId));
        return convertResult(keys, dataMap, new ArrayList<>());
    }
}

/*
 * Batch-loads optimize records per external order. OrderOptimizeManager is queried once with an IN
 * filter on externalOrderId over all keys, and the rows are grouped by that id. The base class's
 * convertResult turns the groups into one list per key.
 */
package com.norvalio.main.graphql.loader.external;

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
public class ExternalOrderOptimizesBatchLoader extends GraphQLBatchDataLoader<String, List<OrderOptimize>> {
    @Autowired
    private OrderOptimizeManager orderOptimizeManager;

    @Override
    public List<List<OrderOptimize>> queryData(List<String> keys) {
        List<OrderOptimize> orderOptimizes = orderOptimizeManager.getByFilter("externalOrderId#IN#" + StringUtil.join(keys));
        // Keys with no optimize records are simply missing from dataMap, and the rows of each key
        // keep their returned order.
        Map<String, List<OrderOptimize>> dataMap = orderOptimizes.stream().collect(Collectors.groupingBy(OrderOptimize::getExternalOrderId));
        return convertResult(keys, dataMap, new ArrayList<>());
    }
}

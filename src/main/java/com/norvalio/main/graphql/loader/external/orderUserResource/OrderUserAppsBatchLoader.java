/*
 * Batch-loads the OrderUserApp records for many order-user ids at once. One filtered query fetches
 * every record whose orderUserId is among the keys, and the records are grouped per orderUserId.
 * The inherited convertResult then turns the keys and groups into the returned result.
 */
package com.norvalio.main.graphql.loader.external.orderUserResource;

import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserApp;
import com.norvalio.main.module.external.resDistribution.orderUserResource.OrderUserAppManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class OrderUserAppsBatchLoader extends GraphQLBatchDataLoader<String, List<OrderUserApp>> {


    @Autowired
    private OrderUserAppManager orderUserAppManager;

    @Override
    public List<List<OrderUserApp>> queryData(List<String> keys) {
        List<OrderUserApp> orderUserApps = orderUserAppManager.getByFilter("orderUserId#IN#" + StringUtil.join(keys));
        Map<String, List<OrderUserApp>> dataMap = orderUserApps.stream().collect(Collectors.groupingBy(OrderUserApp::getOrderUserId));
        // A new list is created on each call, so no list instance is shared between batches.
        return convertResult(keys, dataMap, new ArrayList<>());
    }
}

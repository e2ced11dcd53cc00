/*
 * Loads the OrderCaeApp rows of each external order id in one getByFilter query on
 * externalOrderId. The rows are grouped by that id, and convertResult builds the per-order lists,
 * receiving a new empty ArrayList as its third argument.
 */
package com.norvalio.main.graphql.loader.external;

import com.norvalio.main.api.model.external.resource.OrderCaeApp;
import com.norvalio.main.module.external.resource.OrderCaeAppManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class ExternalOrderCaeAppsBatchLoader extends GraphQLBatchDataLoader<String, List<OrderCaeApp>> {

    @Autowired
    private OrderCaeAppManager orderCaeAppManager;

    @Override
    public List<List<OrderCaeApp>> queryData(List<String> keys) {
        List<OrderCaeApp> orderCaeApps = orderCaeAppManager.getByFilter("externalOrderId#IN#" + StringUtil.join(keys));
        // Grouping keeps the manager's order within each order id and adds no entry for an order
        // without rows. A null external order id makes it throw NullPointerException.
        Map<String, List<OrderCaeApp>> dataMap = orderCaeApps.stream().collect(Collectors.groupingBy(OrderCaeApp::getExternalOrderId));
        return convertResult(keys, dataMap, new ArrayList<>());
    }

}

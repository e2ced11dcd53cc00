/*
 * Loads the OrderApp rows of each external order id through one getByFilter query on
 * externalOrderId. The rows are grouped by order id, and convertResult builds the per-order lists
 * with a new empty ArrayList as its third argument.
 */
package com.norvalio.main.graphql.loader.external;

import com.norvalio.main.api.model.external.resource.OrderApp;
import com.norvalio.main.module.external.resource.OrderAppManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class ExternalOrderAppsBatchLoader extends GraphQLBatchDataLoader<String, List<OrderApp>> {

    @Autowired
    private OrderAppManager orderAppManager;

    @Override
    public List<List<OrderApp>> queryData(List<String> keys) {
        List<OrderApp> orderApps = orderAppManager.getByFilter("externalOrderId#IN#" + StringUtil.join(keys));
        // No map entry is made for an order without apps, and groupingBy throws
        // NullPointerException on a null external order id.
        Map<String, List<OrderApp>> dataMap = orderApps.stream().collect(Collectors.groupingBy(OrderApp::getExternalOrderId));
        return convertResult(keys, dataMap, new ArrayList<>());
    }

}

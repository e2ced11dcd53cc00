/*
 * Loads the OrderBind rows of each external order id with one getByFilter query on
 * externalOrderId. The rows are grouped by order id, and convertResult gets the keys, that map and
 * a new empty ArrayList to build the returned lists.
 */
package com.norvalio.main.graphql.loader.external;

import com.norvalio.main.api.model.external.resource.OrderBind;
import com.norvalio.main.module.external.resource.OrderBindManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class ExternalOrderBindsBatchLoader extends GraphQLBatchDataLoader<String, List<OrderBind>> {

    @Autowired
    private OrderBindManager orderBindManager;

    @Override
    public List<List<OrderBind>> queryData(List<String> keys) {
        List<OrderBind> orderBinds = orderBindManager.getByFilter("externalOrderId#IN#" + StringUtil.join(keys));
        // Orders with no binds have no entry in the map, and a bind with a null external order id
        // makes groupingBy throw NullPointerException.
        Map<String, List<OrderBind>> dataMap = orderBinds.stream().collect(Collectors.groupingBy(OrderBind::getExternalOrderId));
        return convertResult(keys, dataMap, new ArrayList<>());
    }

}

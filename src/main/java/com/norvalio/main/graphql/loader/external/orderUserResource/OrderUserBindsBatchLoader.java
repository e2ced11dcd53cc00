/*
 * Fetches OrderUserBind records for a whole batch of order-user ids with a single filtered query.
 * It groups them by orderUserId and returns what the inherited convertResult builds from the keys
 * and those groups.
 */
package com.norvalio.main.graphql.loader.external.orderUserResource;

import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserBind;
import com.norvalio.main.module.external.resDistribution.orderUserResource.OrderUserBindManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class OrderUserBindsBatchLoader extends GraphQLBatchDataLoader<String, List<OrderUserBind>> {


    @Autowired
    private OrderUserBindManager orderUserBindManager;

    @Override
    public List<List<OrderUserBind>> queryData(List<String> keys) {
        // The keys are joined into one IN filter on orderUserId, so the batch costs one manager
        // call however many keys it holds.
        List<OrderUserBind> orderUserBinds = orderUserBindManager.getByFilter("orderUserId#IN#" + StringUtil.join(keys));
        Map<String, List<OrderUserBind>> dataMap = orderUserBinds.stream().collect(Collectors.groupingBy(OrderUserBind::getOrderUserId));
        return convertResult(keys, dataMap, new ArrayList<>());
    }
}

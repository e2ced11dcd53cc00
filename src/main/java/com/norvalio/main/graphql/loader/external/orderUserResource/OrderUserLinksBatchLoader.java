/*
 * Resolves OrderUserLink records for a batch of order-user ids through one filtered manager query.
 * It groups them by orderUserId and leaves the construction of the per-key result to the inherited
 * convertResult.
 */
package com.norvalio.main.graphql.loader.external.orderUserResource;

import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserLink;
import com.norvalio.main.module.external.resDistribution.orderUserResource.OrderUserLinkManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class OrderUserLinksBatchLoader extends GraphQLBatchDataLoader<String, List<OrderUserLink>> {

    @Autowired
    private OrderUserLinkManager orderUserLinkManager;

    @Override
    public List<List<OrderUserLink>> queryData(List<String> keys) {
        List<OrderUserLink> orderLinks = orderUserLinkManager.getByFilter("orderUserId#IN#" + StringUtil.join(keys));
        // Several links for the same order-user id stay together in one list under that id; links
        // L1 and L2 for id a map to a → [L1, L2].
        Map<String, List<OrderUserLink>> dataMap = orderLinks.stream().collect(Collectors.groupingBy(OrderUserLink::getOrderUserId));
        return convertResult(keys, dataMap, new ArrayList<>());
    }
}

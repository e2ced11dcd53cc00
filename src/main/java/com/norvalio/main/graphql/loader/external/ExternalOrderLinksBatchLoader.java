/*
 * Batch loader that maps external order ids to their order links. It makes one filter query for
 * every id in the batch and groups the links by each link's externalOrderId. The base class's
 * convertResult then builds the per-key result.
 */
package com.norvalio.main.graphql.loader.external;

import com.norvalio.main.api.model.external.resource.OrderLink;
import com.norvalio.main.module.external.resource.OrderLinkManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class ExternalOrderLinksBatchLoader extends GraphQLBatchDataLoader<String, List<OrderLink>> {
    @Autowired
    private OrderLinkManager orderLinkManager;

    @Override
    public List<List<OrderLink>> queryData(List<String> keys) {
        // The filter string puts all keys into a single IN condition on externalOrderId, so one
        // manager call covers the whole batch.
        List<OrderLink> orderLinks = orderLinkManager.getByFilter("externalOrderId#IN#" + StringUtil.join(keys));
        Map<String, List<OrderLink>> dataMap = orderLinks.stream().collect(Collectors.groupingBy(OrderLink::getExternalOrderId));
        return convertResult(keys, dataMap, new ArrayList<>());
    }
}

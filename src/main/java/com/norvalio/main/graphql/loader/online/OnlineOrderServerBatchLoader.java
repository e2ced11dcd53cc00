/*
 * Loads the OnlineServer rows of each order id in a batch: a single getByFilter call on orderId
 * fetches them, grouping by orderId keeps every server of an order together, and convertResult
 * assembles the result from the ids and that map.
 */
package com.norvalio.main.graphql.loader.online;

import com.norvalio.main.api.model.online.OnlineServer;
import com.norvalio.main.module.online.OnlineServerManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class OnlineOrderServerBatchLoader extends GraphQLBatchDataLoader<String, List<OnlineServer>> {

    @Autowired
    private OnlineServerManager onlineServerManager;

    @Override
    public List<List<OnlineServer>> queryData(List<String> orderIds) {

        List<OnlineServer> onlineServers = onlineServerManager.getByFilter("orderId#IN#" + StringUtil.join(orderIds));
        // Grouping uses the same orderId field as the filter, so fetched rows land under the
        // requested ids.
        Map<String, List<OnlineServer>> hashMap = onlineServers.stream()
                .collect(Collectors.groupingBy(OnlineServer::getOrderId));
        return convertResult(orderIds, hashMap, new ArrayList<>());
    }
}

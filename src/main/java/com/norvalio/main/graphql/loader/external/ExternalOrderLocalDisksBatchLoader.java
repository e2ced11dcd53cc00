/*
 * Resolves the local disks of many external orders with one lookup. Disks come back from
 * OrderLocalDiskManager filtered by the batch of order ids and are grouped by externalOrderId. The
 * grouped map, the keys and a fresh empty list then go to convertResult from
 * GraphQLBatchDataLoader.
 */
package com.norvalio.main.graphql.loader.external;

import com.norvalio.main.api.model.external.resource.OrderLocalDisk;
import com.norvalio.main.module.external.resource.OrderLocalDiskManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class ExternalOrderLocalDisksBatchLoader extends GraphQLBatchDataLoader<String, List<OrderLocalDisk>> {

    @Autowired
    private OrderLocalDiskManager orderLocalDiskManager;

    @Override
    public List<List<OrderLocalDisk>> queryData(List<String> keys) {
        List<OrderLocalDisk> orderDisks = orderLocalDiskManager.getByFilter("externalOrderId#IN#" + StringUtil.join(keys));
        // groupingBy throws NullPointerException if any disk has a null externalOrderId, so every
        // returned row needs one.
        Map<String, List<OrderLocalDisk>> dataMap = orderDisks.stream().collect(Collectors.groupingBy(OrderLocalDisk::getExternalOrderId));
        return convertResult(keys, dataMap, new ArrayList<>());
    }
}

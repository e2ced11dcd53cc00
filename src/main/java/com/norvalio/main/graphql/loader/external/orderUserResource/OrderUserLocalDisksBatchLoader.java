/*
 * Batch-loads OrderUserLocalDisk records for a set of order-user ids with a single query filtered
 * on orderUserId. It groups them by that id and returns whatever the inherited convertResult
 * builds from the keys, the grouped map and an empty list.
 */
package com.norvalio.main.graphql.loader.external.orderUserResource;

import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserLocalDisk;
import com.norvalio.main.module.external.resDistribution.orderUserResource.OrderUserLocalDiskManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class OrderUserLocalDisksBatchLoader extends GraphQLBatchDataLoader<String, List<OrderUserLocalDisk>> {

    /**
     * Set by Spring field injection, so it stays null if the class is instantiated outside the
     * container.
     */
    @Autowired
    private OrderUserLocalDiskManager orderUserLocalDiskManager;


    @Override
    public List<List<OrderUserLocalDisk>> queryData(List<String> keys) {
        List<OrderUserLocalDisk> orderUserDisks = orderUserLocalDiskManager.getByFilter("orderUserId#IN#" + StringUtil.join(keys));
        Map<String, List<OrderUserLocalDisk>> dataMap = orderUserDisks.stream().collect(Collectors.groupingBy(OrderUserLocalDisk::getOrderUserId));
        return convertResult(keys, dataMap, new ArrayList<>());
    }
}

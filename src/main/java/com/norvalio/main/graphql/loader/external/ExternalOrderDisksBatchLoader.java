/*
 * Loads the OrderDisk rows of each external order id with one getByFilter query on
 * externalOrderId. The rows are grouped by order id, and convertResult builds the per-order lists
 * with a new empty ArrayList as its third argument.
 */
package com.norvalio.main.graphql.loader.external;

import com.norvalio.main.api.model.external.resource.OrderDisk;
import com.norvalio.main.module.external.resource.OrderDiskManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class ExternalOrderDisksBatchLoader extends GraphQLBatchDataLoader<String, List<OrderDisk>> {

    @Autowired
    private OrderDiskManager orderDiskManager;

    @Override
    public List<List<OrderDisk>> queryData(List<String> keys) {
        List<OrderDisk> orderDisks = orderDiskManager.getByFilter("externalOrderId#IN#" + StringUtil.join(keys));
        // Orders without disks get no map entry, and a disk with a null external order id makes
        // groupingBy throw NullPointerException.
        Map<String, List<OrderDisk>> dataMap = orderDisks.stream().collect(Collectors.groupingBy(OrderDisk::getExternalOrderId));
        return convertResult(keys, dataMap, new ArrayList<>());
    }

}

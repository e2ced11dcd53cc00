/*
 * Batch-loads OrderUserDisk records by orderUserId. One query fetches the disks for all keys, and
 * groupingBy splits them into one list per orderUserId. The inherited convertResult then assembles
 * the returned result from the keys, that map and a fresh empty list.
 */
package com.norvalio.main.graphql.loader.external.orderUserResource;

import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserDisk;
import com.norvalio.main.module.external.resDistribution.orderUserResource.OrderUserDiskManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class OrderUserDisksBatchLoader extends GraphQLBatchDataLoader<String, List<OrderUserDisk>> {


    @Autowired
    private OrderUserDiskManager orderUserDiskManager;

    @Override
    public List<List<OrderUserDisk>> queryData(List<String> keys) {
        List<OrderUserDisk> orderUserDisks = orderUserDiskManager.getByFilter("orderUserId#IN#" + StringUtil.join(keys));
        // Within each group the disks keep the order the manager returned them in; a disk whose
        // orderUserId is null makes groupingBy throw a NullPointerException.
        Map<String, List<OrderUserDisk>> dataMap = orderUserDisks.stream().collect(Collectors.groupingBy(OrderUserDisk::getOrderUserId));
        return convertResult(keys, dataMap, new ArrayList<>());
    }
}

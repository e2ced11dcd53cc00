/*
 * Loads OrderLocalDisk rows whose parentResourceId is one of the requested keys in a single filter
 * query. It groups them by that parent id and hands the keys, the groups and a new empty list to
 * the inherited convertResult, which produces one result per key.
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
public class OrderVmLocalDisksBatchLoader extends GraphQLBatchDataLoader<String, List<OrderLocalDisk>> {
    @Autowired
    private OrderLocalDiskManager orderLocalDiskManager;

    @Override
    public List<List<OrderLocalDisk>> queryData(List<String> keys) {
        List<OrderLocalDisk> orderDisks = orderLocalDiskManager.getByFilter("parentResourceId#IN#" + StringUtil.join(keys));
        // A parent may own several local disks, so each value is a list; parents without disks
        // have no entry in the map.
        Map<String, List<OrderLocalDisk>> dataMap = orderDisks.stream().collect(Collectors.groupingBy(OrderLocalDisk::getParentResourceId));

        // The third argument is a fresh empty list on each call, so it is never shared between
        // batches.
        return convertResult(keys, dataMap, new ArrayList<>());
    }
}

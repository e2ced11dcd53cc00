/*
 * Loads OrderLocalDisk rows for a batch of parent resource ids through OrderLocalDiskManager in
 * one getByFilter call, groups them by parentResourceId, and lets the inherited convertResult
 * build the per-key result from the keys and that map.
 */
package com.norvalio.main.graphql.loader.external.orderUserResource;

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
public class UserResVmLocalDisksBatchLoader extends GraphQLBatchDataLoader<String, List<OrderLocalDisk>> {

    @Autowired
    private OrderLocalDiskManager orderLocalDiskManager;

    @Override
    public List<List<OrderLocalDisk>> queryData(List<String> keys) {
        List<OrderLocalDisk> orderDisks = orderLocalDiskManager.getByFilter("parentResourceId#IN#" +  StringUtil.join(keys));
        Map<String, List<OrderLocalDisk>> dataMap = orderDisks.stream().collect(Collectors.groupingBy(OrderLocalDisk::getParentResourceId));
        // The third argument is a fresh empty list on each call, so no list instance is shared
        // between batches.
        return convertResult(keys, dataMap, new ArrayList<>());
    }

}

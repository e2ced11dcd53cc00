/*
 * Fetches OrderLocalDisk rows for a batch of parent resource ids in one getByFilter call through
 * OrderLocalDiskManager, groups them by parentResourceId so one parent can own many disks, and
 * passes the keys and grouped map to the inherited convertResult.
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
public class UserResPhysicsServerModelLocalDisksBatchLoader extends GraphQLBatchDataLoader<String, List<OrderLocalDisk>> {

    @Autowired
    private OrderLocalDiskManager orderLocalDiskManager;

    @Override
    public List<List<OrderLocalDisk>> queryData(List<String> keys) {
        List<OrderLocalDisk> orderUserDisks = orderLocalDiskManager.getByFilter("parentResourceId#IN#" + StringUtil.join(keys));
        // Unlike the id-keyed loaders, every row of a group is kept, so a parent with three disks
        // maps to a three-element list.
        Map<String, List<OrderLocalDisk>> dataMap = orderUserDisks.stream()
                .collect(Collectors.groupingBy(OrderLocalDisk::getParentResourceId));
        return convertResult(keys, dataMap, new ArrayList<>());
    }

}

/*
 * Loads one OrderDisk per key by id with a single filtered query. It returns the disks in the same
 * order as the keys, with null for any key that has no disk.
 */
package com.norvalio.main.graphql.loader.external.orderUserResource;

import com.norvalio.main.api.model.common.IdColumn;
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
public class UserResDiskBatchLoader extends GraphQLBatchDataLoader<String, OrderDisk> {


    @Autowired
    private OrderDiskManager orderDiskManager;

    @Override
    public List<OrderDisk> queryData(List<String> keys) {
        // The filter matches id against all keys joined together, so the batch costs one manager
        // call.
        List<OrderDisk> orderUserDisks = orderDiskManager.getByFilter("id#IN#" + StringUtil.join(keys));
        Map<String, List<OrderDisk>> hashMap = orderUserDisks.stream().collect(Collectors.groupingBy(IdColumn::getId));
        List<OrderDisk> result = new ArrayList<>();
        // A key repeated in the list gets the same disk at each of its positions.
        for (String key : keys) {
            if (hashMap.containsKey(key)) {
                result.add(hashMap.get(key).get(0));
            } else {
                result.add(null);
            }
        }
        return result;
    }
}

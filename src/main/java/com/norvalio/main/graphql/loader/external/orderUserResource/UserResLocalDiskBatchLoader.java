/*
 * Resolves OrderLocalDisk objects by id for a batch of keys through one filtered query. It then
 * walks the keys in order, taking the first disk grouped under each key or null when none was
 * returned.
 */
package com.norvalio.main.graphql.loader.external.orderUserResource;

import com.norvalio.main.api.model.common.IdColumn;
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
public class UserResLocalDiskBatchLoader extends GraphQLBatchDataLoader<String, OrderLocalDisk> {


    @Autowired
    private OrderLocalDiskManager orderLocalDiskManager;

    @Override
    public List<OrderLocalDisk> queryData(List<String> keys) {
        List<OrderLocalDisk> orderLocalDisks = orderLocalDiskManager.getByFilter("id#IN#" + StringUtil.join(keys));
        Map<String, List<OrderLocalDisk>> hashMap = orderLocalDisks.stream().collect(Collectors.groupingBy(IdColumn::getId));
        // Filled in key order so position i holds the answer for keys[i]; keys [d1, d2] with only
        // d2 found give [null, disk d2].
        List<OrderLocalDisk> result = new ArrayList<>();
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

/*
 * Loads OrderUserVm lists for a batch of order-user ids with one query filtered on orderUserId. It
 * groups the VMs by that id and returns what the inherited convertResult produces from the keys
 * and the grouped map.
 */
package com.norvalio.main.graphql.loader.external.orderUserResource;

import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserVm;
import com.norvalio.main.module.external.resDistribution.orderUserResource.OrderUserVmManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class OrderUserVmsBatchLoader extends GraphQLBatchDataLoader<String, List<OrderUserVm>> {

    @Autowired
    private OrderUserVmManager orderUserVmManager;

    @Override
    public List<List<OrderUserVm>> queryData(List<String> keys) {
        List<OrderUserVm> orderUserVms = orderUserVmManager.getByFilter("orderUserId#IN#" + StringUtil.join(keys));
        // For VMs v1 and v2 under id a and v3 under id b, the map holds a → [v1, v2] and b → [v3].
        Map<String, List<OrderUserVm>> dataMap = orderUserVms.stream().collect(Collectors.groupingBy(OrderUserVm::getOrderUserId));
        return convertResult(keys, dataMap, new ArrayList<>());
    }
}

/*
 * Batch loader for the VMs of external orders. It runs one query filtered on externalOrderId over
 * all keys and groups the VMs by each one's externalOrderId. convertResult in the base class then
 * builds the per-key lists from the grouped map.
 */
package com.norvalio.main.graphql.loader.external;

import com.norvalio.main.api.model.external.resource.OrderVm;
import com.norvalio.main.module.external.resource.OrderVmManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class ExternalOrderVmsBatchLoader extends GraphQLBatchDataLoader<String, List<OrderVm>> {

    @Autowired
    private OrderVmManager orderVmManager;

    @Override
    public List<List<OrderVm>> queryData(List<String> keys) {

        List<OrderVm> orderVms = orderVmManager.getByFilter("externalOrderId#IN#" + StringUtil.join(keys));
        // A VM with a null externalOrderId makes groupingBy throw NullPointerException.
        Map<String, List<OrderVm>> dataMap = orderVms.stream().collect(Collectors.groupingBy(OrderVm::getExternalOrderId));
        return convertResult(keys, dataMap, new ArrayList<>());
    }

}

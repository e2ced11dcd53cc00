/*
 * Loads OrderChargeDetail lists for a batch of keys with one filtered query, matching keys against
 * each detail's targetId instead of an orderUserId. Details are grouped by targetId and passed
 * with the keys to the inherited convertResult, whose return value is the loader's result.
 */
package com.norvalio.main.graphql.loader.external.orderUserResource;

import com.norvalio.main.api.model.external.resDistribution.OrderChargeDetail;
import com.norvalio.main.module.external.resDistribution.OrderChargeDetailManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class OrderUserChargeDetailBatchLoader extends GraphQLBatchDataLoader<String, List<OrderChargeDetail>> {

    @Autowired
    private OrderChargeDetailManager orderChargeDetailManager;

    @Override
    public List<List<OrderChargeDetail>> queryData(List<String> keys) {
        List<OrderChargeDetail> orderChargeDetails = orderChargeDetailManager.getByFilter("targetId#IN#" + StringUtil.join(keys));
        // A key with no matching details has no entry in this map.
        Map<String, List<OrderChargeDetail>> dataMap = orderChargeDetails.stream().collect(Collectors.groupingBy(OrderChargeDetail::getTargetId));
        return convertResult(keys, dataMap, new ArrayList<>());
    }
}

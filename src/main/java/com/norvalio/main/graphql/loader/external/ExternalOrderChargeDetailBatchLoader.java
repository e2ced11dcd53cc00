/*
 * Loads the charge details for each key in one getByFilter query and groups them by target id.
 * convertResult then builds the per-key lists with a new empty ArrayList as its third argument.
 */
package com.norvalio.main.graphql.loader.external;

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
public class ExternalOrderChargeDetailBatchLoader extends GraphQLBatchDataLoader<String, List<OrderChargeDetail>> {

    @Autowired
    private OrderChargeDetailManager orderChargeDetailManager;

    @Override
    public List<List<OrderChargeDetail>> queryData(List<String> keys) {
        // Unlike the other order loaders, this one matches on targetId, not externalOrderId, so
        // each key is compared with the target id that a charge detail points at.
        List<OrderChargeDetail> orderChargeDetails = orderChargeDetailManager.getByFilter("targetId#IN#" + StringUtil.join(keys));
        Map<String, List<OrderChargeDetail>> dataMap = orderChargeDetails.stream().collect(Collectors.groupingBy(OrderChargeDetail::getTargetId));
        return convertResult(keys, dataMap, new ArrayList<>());
    }
}

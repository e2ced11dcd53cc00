/*
 * Picks, for each external order id, one business flow whose state is not closed. A single query
 * fetches those flows for all keys, they are grouped by order id, and the result is built in key
 * order with null where an order has no such flow.
 */
package com.norvalio.main.graphql.loader.external;

import com.norvalio.main.api.model.external.flow.BusinessFlow;
import com.norvalio.main.api.model.external.flow.State;
import com.norvalio.main.module.external.flow.BusinessFlowManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 订单表通过订单id获取对应的流程
 */

@GraphQLDataLoader
public class ExternalOrderCurrentFlowBatchLoader extends GraphQLBatchDataLoader<String, BusinessFlow> {

    @Autowired
    private BusinessFlowManager businessFlowManager;

    @Override
    public List<BusinessFlow> queryData(List<String> keys) {
        List<BusinessFlow> result = new ArrayList<>();
        // The filter combines externalOrderId in the joined keys with state not equal to
        // State.CLOSED, joined by _&_. The enum is turned into text through its toString.
        List<BusinessFlow> exists = businessFlowManager.getByFilter("externalOrderId#IN#" + StringUtil.join(keys) + "_&_state#NOT_EQUAL#" + State.CLOSED);
        Map<String, List<BusinessFlow>> hashMap = exists.stream().collect(Collectors.groupingBy(BusinessFlow::getExternalOrderId));
        for (String key : keys) {
            // Only the first flow of each group is used, which is the first that the manager
            // returned for that order. For keys [A, B] and flows [f1 of A, f2 of A], the result is
            // [f1, null].
            if (hashMap.containsKey(key)) {
                result.add(hashMap.get(key).get(0));
            } else {
                result.add(null);
            }
        }
        return result;
    }


}

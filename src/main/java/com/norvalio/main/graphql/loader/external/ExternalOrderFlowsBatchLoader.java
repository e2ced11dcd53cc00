/*
 * Loads, for each external order id, its closed business flows. One getByFilter query covers the
 * whole batch, the flows are grouped by order id, and convertResult builds the per-order lists
 * with a new empty ArrayList as its third argument.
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

@GraphQLDataLoader
public class ExternalOrderFlowsBatchLoader extends GraphQLBatchDataLoader<String, List<BusinessFlow>> {

    @Autowired
    private BusinessFlowManager businessFlowManager;

    @Override
    public List<List<BusinessFlow>> queryData(List<String> keys) {
        // The state condition asks only for flows equal to State.CLOSED, the reverse of
        // ExternalOrderCurrentFlowBatchLoader, which takes flows not in that state. An order whose
        // flows are all open therefore has no entry in the map.
        List<BusinessFlow> businessFlows = businessFlowManager.getByFilter("externalOrderId#IN#" + StringUtil.join(keys) + "_&_state#EQUAL#" + State.CLOSED);
        Map<String, List<BusinessFlow>> dataMap = businessFlows.stream().collect(Collectors.groupingBy(BusinessFlow::getExternalOrderId));
        return convertResult(keys, dataMap, new ArrayList<>());
    }

}

/*
 * Loads OrderBind rows for a batch of parent resource ids: one getByFilter call on
 * parentResourceId fetches every bind for the batch, the rows are grouped by their parent id, and
 * the inherited convertResult builds the per-key result from that map.
 */
package com.norvalio.main.graphql.loader.external.orderUserResource;

import com.norvalio.main.api.model.external.resource.OrderBind;
import com.norvalio.main.module.external.resource.OrderBindManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class UserResPhysicsServerModelBindBatchLoader extends GraphQLBatchDataLoader<String, List<OrderBind>> {

    @Autowired
    private OrderBindManager orderBindManager;

    @Override
    public List<List<OrderBind>> queryData(List<String> keys) {
        List<OrderBind> orderBinds = orderBindManager.getByFilter("parentResourceId#IN#" + StringUtil.join(keys));
        Map<String, List<OrderBind>> dataMap = orderBinds.stream().collect(Collectors.groupingBy(OrderBind::getParentResourceId));
        // The keys, the grouped map and a new empty list are handed to convertResult, whose output
        // is returned unchanged.
        return convertResult(keys, dataMap, new ArrayList<>());
    }
}

/*
 * Batch-loads OrderUserPhysicsServerModel records for many order-user ids. The ids are joined into
 * one IN filter on orderUserId, and the returned models are grouped into one list per orderUserId.
 * The inherited convertResult builds the returned result from the keys, the map and a fresh empty
 * list.
 */
package com.norvalio.main.graphql.loader.external.orderUserResource;

import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserPhysicsServerModel;
import com.norvalio.main.module.external.resDistribution.orderUserResource.OrderUserPhysicsServerModelManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class OrderUserPhysicsServerModelsBatchLoader extends GraphQLBatchDataLoader<String, List<OrderUserPhysicsServerModel>> {

    @Autowired
    private OrderUserPhysicsServerModelManager orderUserPhysicsServerModelManager;

    @Override
    public List<List<OrderUserPhysicsServerModel>> queryData(List<String> keys) {
        List<OrderUserPhysicsServerModel> orderUserPhysicsServerModels = orderUserPhysicsServerModelManager.getByFilter("orderUserId#IN#" + StringUtil.join(keys));
        // An id that occurs in the keys but has no model gets no map entry; a duplicated key still
        // maps to the same single group.
        Map<String, List<OrderUserPhysicsServerModel>> dataMap = orderUserPhysicsServerModels.stream().collect(Collectors.groupingBy(OrderUserPhysicsServerModel::getOrderUserId));
        return convertResult(keys, dataMap, new ArrayList<>());
    }
}

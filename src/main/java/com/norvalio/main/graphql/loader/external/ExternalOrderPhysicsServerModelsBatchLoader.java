/*
 * Loads physical server model entries for a batch of external orders. A single getByFilter call on
 * OrderPhysicsServerModelManager selects entries whose externalOrderId is among the keys. The
 * entries are grouped by that id and handed, with the keys, to the inherited convertResult, whose
 * return type is the List<List<...>> the loader's generics declare.
 */
package com.norvalio.main.graphql.loader.external;

import com.norvalio.main.api.model.external.resource.OrderPhysicsServerModel;
import com.norvalio.main.module.external.resource.OrderPhysicsServerModelManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class ExternalOrderPhysicsServerModelsBatchLoader extends GraphQLBatchDataLoader<String, List<OrderPhysicsServerModel>> {

    @Autowired
    private OrderPhysicsServerModelManager orderPhysicsServerModelManager;

    @Override
    public List<List<OrderPhysicsServerModel>> queryData(List<String> keys) {
        List<OrderPhysicsServerModel> orderPhysicsServerModels = orderPhysicsServerModelManager.getByFilter("externalOrderId#IN#" + StringUtil.join(keys));
        // Several entries of one order end up in the same group, in the order the manager listed
        // them.
        Map<String, List<OrderPhysicsServerModel>> dataMap = orderPhysicsServerModels.stream().collect(Collectors.groupingBy(OrderPhysicsServerModel::getExternalOrderId));
        return convertResult(keys, dataMap, new ArrayList<>());
    }
}

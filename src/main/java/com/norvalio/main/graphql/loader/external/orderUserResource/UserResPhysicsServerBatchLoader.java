/*
 * Looks up OrderPhysicsServerModel records by id for a GraphQL batch loader: queryData loads every
 * requested id through OrderPhysicsServerModelManager in one getByFilter call, then maps the rows
 * back onto the key list so the output has the same length and order as the input.
 */
package com.norvalio.main.graphql.loader.external.orderUserResource;

import com.norvalio.main.api.model.common.IdColumn;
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
public class UserResPhysicsServerBatchLoader extends GraphQLBatchDataLoader<String, OrderPhysicsServerModel> {

    @Autowired
    private OrderPhysicsServerModelManager orderPhysicsServerModelManager;

    @Override
    public List<OrderPhysicsServerModel> queryData(List<String> keys) {
        List<OrderPhysicsServerModel> orderPhysicsServerModels = orderPhysicsServerModelManager.getByFilter("id#IN#" + StringUtil.join(keys));
        Map<String, List<OrderPhysicsServerModel>> hashMap = orderPhysicsServerModels.stream()
                .collect(Collectors.groupingBy(IdColumn::getId));
        List<OrderPhysicsServerModel> result = new ArrayList<>();
        for (String key : keys) {
            // A repeated key is matched again, so keys [a, a] give [rowA, rowA]; extra rows
            // carrying the same id are ignored.
            if (hashMap.containsKey(key)) {
                result.add(hashMap.get(key).get(0));
                continue;
            }
            // An id with no row yields null rather than being skipped, which keeps every later
            // entry at its key's index.
            result.add(null);
        }
        return result;
    }
}

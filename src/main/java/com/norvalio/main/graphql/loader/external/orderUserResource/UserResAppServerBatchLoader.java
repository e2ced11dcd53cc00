/*
 * Resolves OrderAppServerModel objects by id for a batch of keys. One filtered query fetches the
 * models and they are indexed by id. The keys are then walked in order to emit exactly one entry
 * per key.
 */
package com.norvalio.main.graphql.loader.external.orderUserResource;

import com.norvalio.main.api.model.common.IdColumn;
import com.norvalio.main.api.model.external.resource.OrderAppServerModel;
import com.norvalio.main.module.external.resource.OrderAppServerModelManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class UserResAppServerBatchLoader extends GraphQLBatchDataLoader<String, OrderAppServerModel> {


    @Autowired
    private OrderAppServerModelManager orderAppServerModelManager;

    @Override
    public List<OrderAppServerModel> queryData(List<String> keys) {
        List<OrderAppServerModel> appServerModels = orderAppServerModelManager.getByFilter("id#IN#" + StringUtil.join(keys));
        Map<String, List<OrderAppServerModel>> hashMap = appServerModels.stream().collect(Collectors.groupingBy(IdColumn::getId));
        List<OrderAppServerModel> result = new ArrayList<>();
        for (String key : keys) {
            if (hashMap.containsKey(key)) {
                result.add(hashMap.get(key).get(0));
            } else {
                // Missing ids still take a slot, so the result size equals the key count; keys [x,
                // y, z] with models only for x and z give [model x, null, model z].
                result.add(null);
            }
        }
        return result;
    }
}

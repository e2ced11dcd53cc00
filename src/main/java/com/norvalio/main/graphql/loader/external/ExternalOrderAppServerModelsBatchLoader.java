/*
 * Loads the app server models of each external order id in one getByFilter query on
 * externalOrderId. The models are grouped by that id, and the keys, the grouped map and a new
 * empty ArrayList go to convertResult, which builds the returned lists.
 */
package com.norvalio.main.graphql.loader.external;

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
public class ExternalOrderAppServerModelsBatchLoader extends GraphQLBatchDataLoader<String, List<OrderAppServerModel>> {

    @Autowired
    private OrderAppServerModelManager orderAppServerModelManager;

    @Override
    public List<List<OrderAppServerModel>> queryData(List<String> keys) {
        List<OrderAppServerModel> orderAppServerModels = orderAppServerModelManager.getByFilter("externalOrderId#IN#" + StringUtil.join(keys));
        // Within each group the manager's order is kept. Orders with no models get no entry, and a
        // null external order id on a model makes groupingBy throw NullPointerException.
        Map<String, List<OrderAppServerModel>> dataMap = orderAppServerModels.stream().collect(Collectors.groupingBy(OrderAppServerModel::getExternalOrderId));
        return convertResult(keys, dataMap, new ArrayList<>());
    }

}

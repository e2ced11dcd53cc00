/*
 * Batch-loads one OrderApp per key by id with a single filtered query. It returns a list with the
 * same length and order as the keys, holding null where no app has that id.
 */
package com.norvalio.main.graphql.loader.external.orderUserResource;

import com.norvalio.main.api.model.common.IdColumn;
import com.norvalio.main.api.model.external.resource.OrderApp;
import com.norvalio.main.module.external.resource.OrderAppManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class UserResAppBatchLoader extends GraphQLBatchDataLoader<String, OrderApp> {


    @Autowired
    private OrderAppManager orderAppManager;

    @Override
    public List<OrderApp> queryData(List<String> keys) {
        List<OrderApp> result = new ArrayList<>();
        List<OrderApp> rdApps = orderAppManager.getByFilter("id#IN#" + StringUtil.join(keys));
        // Grouping by id gives a direct lookup per key; if the manager returns the same id twice,
        // get(0) below keeps the first.
        Map<String, List<OrderApp>> listMap = rdApps.stream().collect(Collectors.groupingBy(IdColumn::getId));
        // A key repeated in the list receives the same app at each of its positions.
        for (String key : keys) {
            if (listMap.containsKey(key)) {
                result.add(listMap.get(key).get(0));
            } else {
                result.add(null);
            }
        }
        return result;
    }
}

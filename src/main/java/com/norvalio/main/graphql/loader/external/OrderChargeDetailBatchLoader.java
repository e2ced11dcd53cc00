/*
 * Resolves ids to OrderUser records with a single filter query and groups them by id. It returns
 * one entry per requested key, in key order, with null where nothing matched. Unlike the coupon
 * loader, it passes every key into the filter without removing nulls.
 */
package com.norvalio.main.graphql.loader.external;

import com.norvalio.main.api.model.common.IdColumn;
import com.norvalio.main.api.model.external.resDistribution.OrderUser;
import com.norvalio.main.module.external.resDistribution.OrderUserManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class OrderChargeDetailBatchLoader extends GraphQLBatchDataLoader<String, OrderUser> {

    @Autowired
    private OrderUserManager orderUserManager;

    @Override
    public List<OrderUser> queryData(List<String> keys) {
        List<OrderUser> result = new ArrayList<>();
        List<OrderUser> orderUsers = orderUserManager.getByFilter("id#IN#" + StringUtil.join(keys));
        // Grouping decouples the result order from the query order: for example, keys [b, a] give
        // [record b, record a] whatever order the query returned them in.
        Map<String, List<OrderUser>> listMap = orderUsers.stream().collect(Collectors.groupingBy(IdColumn::getId));
        for (String id : keys) {
            // A key with no matching record still takes a slot, holding null, so that positions
            // stay aligned with keys.
            if (listMap.containsKey(id)) {
                result.add(listMap.get(id).get(0));
            } else {
                result.add(null);
            }
        }
        return result;
    }
}

/*
 * Batch-loads single OrderBind records by id with one IN query over all keys and a map from id to
 * matching records. It emits one result per key in key order, with null for ids the query did not
 * return.
 */
package com.norvalio.main.graphql.loader.external.orderUserResource;

import com.norvalio.main.api.model.common.IdColumn;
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
public class UserResBindBatchLoader extends GraphQLBatchDataLoader<String, OrderBind> {


    @Autowired
    private OrderBindManager orderBindManager;

    @Override
    public List<OrderBind> queryData(List<String> keys) {
        List<OrderBind> orderBinds = orderBindManager.getByFilter("id#IN#" + StringUtil.join(keys));
        // A record with a null id makes groupingBy throw a NullPointerException.
        Map<String, List<OrderBind>> hashMap = orderBinds.stream().collect(Collectors.groupingBy(IdColumn::getId));
        List<OrderBind> result = new ArrayList<>();
        for (String key : keys) {
            // Only the first record of each group is used, so extra records sharing an id are
            // dropped.
            if (hashMap.containsKey(key)) {
                result.add(hashMap.get(key).get(0));
            } else {
                result.add(null);
            }
        }
        return result;
    }
}

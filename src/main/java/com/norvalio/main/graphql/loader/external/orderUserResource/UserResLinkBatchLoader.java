/*
 * Batch-loads one OrderLink per key, matching keys against link ids in a single filtered query. It
 * returns a list aligned position by position with the keys, where unmatched keys hold null.
 */
package com.norvalio.main.graphql.loader.external.orderUserResource;

import com.norvalio.main.api.model.common.IdColumn;
import com.norvalio.main.api.model.external.resource.OrderLink;
import com.norvalio.main.module.external.resource.OrderLinkManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class UserResLinkBatchLoader extends GraphQLBatchDataLoader<String, OrderLink> {


    @Autowired
    private OrderLinkManager orderLinkManager;

    @Override
    public List<OrderLink> queryData(List<String> keys) {
        List<OrderLink> linkPackages = orderLinkManager.getByFilter("id#IN#" + StringUtil.join(keys));
        // The map reattaches results to keys, since nothing here makes the query result follow the
        // key order.
        Map<String, List<OrderLink>> hashMap = linkPackages.stream().collect(Collectors.groupingBy(IdColumn::getId));
        List<OrderLink> result = new ArrayList<>();
        for (String key : keys) {
            if (hashMap.containsKey(key)) {
                // With two links returned under one id, the first in query order wins.
                result.add(hashMap.get(key).get(0));
            } else {
                result.add(null);
            }
        }
        return result;
    }
}

/*
 * Loads OrderBind rows whose parentResourceId matches any requested key in one filter query and
 * groups them by parent id. The keys, the groups and a new empty list are then passed to the
 * inherited convertResult to produce the per-key lists.
 */
package com.norvalio.main.graphql.loader.external;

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
public class OrderVmBindBatchLoader extends GraphQLBatchDataLoader<String, List<OrderBind>> {

    @Autowired
    private OrderBindManager orderBindManager;

    @Override
    public List<List<OrderBind>> queryData(List<String> keys) {
        List<OrderBind> orderBinds = orderBindManager.getByFilter("parentResourceId#IN#" + StringUtil.join(keys));
        // One parent id may have many binds, hence list values; a key with no binds never appears
        // in the map.
        Map<String, List<OrderBind>> dataMap = orderBinds.stream().collect(Collectors.groupingBy(OrderBind::getParentResourceId));

        // A new empty list is built on every call, so batches do not share it.
        return convertResult(keys, dataMap, new ArrayList<>());
    }
}

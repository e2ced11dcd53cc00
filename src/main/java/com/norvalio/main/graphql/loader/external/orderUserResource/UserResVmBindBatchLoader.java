/*
 * Collects the OrderBind rows attached to each parent resource id in a batch: one getByFilter call
 * on parentResourceId loads them all, they are grouped by parent id, and convertResult turns the
 * keys and that map into the loader's result.
 */
package com.norvalio.main.graphql.loader.external.orderUserResource;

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
public class UserResVmBindBatchLoader extends GraphQLBatchDataLoader<String, List<OrderBind>> {

    @Autowired
    private OrderBindManager orderBindManager;

    @Override
    public List<List<OrderBind>> queryData(List<String> keys) {
        List<OrderBind> orderBinds = orderBindManager.getByFilter("parentResourceId#IN#" + StringUtil.join(keys));
        // Grouping keeps every bind of a parent, so one key can map to several binds.
        Map<String, List<OrderBind>> dataMap = orderBinds.stream().collect(Collectors.groupingBy(OrderBind::getParentResourceId));
        return convertResult(keys, dataMap, new ArrayList<>());
    }
}

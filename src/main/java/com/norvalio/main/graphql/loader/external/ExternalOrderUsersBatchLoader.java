/*
 * Loads OrderUser rows for a batch of external orders. getByFilter selects rows whose
 * externalOrderId is among the keys, and the rows are grouped by that id. convertResult from the
 * base class then receives the keys, the groups and an empty list.
 */
package com.norvalio.main.graphql.loader.external;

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
public class ExternalOrderUsersBatchLoader extends GraphQLBatchDataLoader<String, List<OrderUser>> {
    @Autowired
    private OrderUserManager orderUserManager;

    @Override
    public List<List<OrderUser>> queryData(List<String> keys) {

        List<OrderUser> orderUsers = orderUserManager.getByFilter("externalOrderId#IN#" + StringUtil.join(keys));
        // An order id with no rows gets no entry in dataMap.
        Map<String, List<OrderUser>> dataMap = orderUsers.stream().collect(Collectors.groupingBy(OrderUser::getExternalOrderId));
        return convertResult(keys, dataMap, new ArrayList<>());
    }
}

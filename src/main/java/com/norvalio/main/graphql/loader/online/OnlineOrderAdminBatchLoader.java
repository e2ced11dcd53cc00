/*
 * Loads every OnlineAdmin for each order id in a batch: one getByFilter call on orderId fetches
 * the admins, grouping by orderId keeps all admins of an order together, and convertResult builds
 * the result from the ids and that map.
 */
package com.norvalio.main.graphql.loader.online;

import com.norvalio.main.api.model.online.OnlineAdmin;
import com.norvalio.main.module.online.OnlineAdminManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class OnlineOrderAdminBatchLoader extends GraphQLBatchDataLoader<String, List<OnlineAdmin>> {

    @Autowired
    private OnlineAdminManager onlineAdminManager;

    @Override
    public List<List<OnlineAdmin>> queryData(List<String> orderIds) {

        List<OnlineAdmin> onlineAdmins = onlineAdminManager.getByFilter("orderId#IN#" + StringUtil.join(orderIds));
        Map<String, List<OnlineAdmin>> hashMap = onlineAdmins.stream()
                .collect(Collectors.groupingBy(OnlineAdmin::getOrderId));
        return convertResult(orderIds, hashMap, new ArrayList<>());
    }
}

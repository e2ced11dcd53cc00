/*
 * Maps each order id in a batch to a single OnlineAdmin: queryData loads all admins whose orderId
 * is in the batch with one getByFilter call, groups them by orderId, and emits one entry per key
 * in key order.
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
public class OnlineAdminBatchLoader extends GraphQLBatchDataLoader<String, OnlineAdmin> {


    @Autowired
    private OnlineAdminManager onlineAdminManager;

    @Override
    public List<OnlineAdmin> queryData(List<String> keys) {

        List<OnlineAdmin> onlineAdmins = onlineAdminManager.getByFilter("orderId#IN#" + StringUtil.join(keys));
        Map<String, List<OnlineAdmin>> hashMap = onlineAdmins.stream()
                .collect(Collectors.groupingBy(OnlineAdmin::getOrderId));
        List<OnlineAdmin> result = new ArrayList<>();

        for (String key : keys) {
            if (hashMap.containsKey(key)) {
                result.add(hashMap.get(key).get(0));
                continue;
            }
            // Orders without an admin get null at their index, so the result stays as long as the
            // key list.
            result.add(null);
        }
        return result;
    }

}

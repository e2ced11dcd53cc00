/*
 * Resolves the Business records of each user through UserBus link rows in two queries. The links
 * for all users in the batch yield a set of distinct business ids, and those businesses are loaded
 * once and indexed by id. Each user's links are then mapped to the found businesses, and
 * convertResult receives the result with the keys and an empty-list third argument.
 */
package com.norvalio.main.graphql.loader.account;

import com.norvalio.main.api.model.account.Business;
import com.norvalio.main.api.model.account.UserBus;
import com.norvalio.main.api.model.common.IdColumn;
import com.norvalio.main.module.account.BusinessManager;
import com.norvalio.main.module.account.UserBusManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class UserBusinessBatchLoader extends GraphQLBatchDataLoader<String, List<Business>> {

    @Autowired
    private UserBusManager userBusManager;

    @Autowired
    private BusinessManager businessManager;

    @Override
    public List<List<Business>> queryData(List<String> keys) {

        List<List<Business>> empty = new ArrayList<>();

        List<UserBus> userBuses = userBusManager.getByFilter("userId#IN#" + StringUtil.join(keys));
        Set<String> busIds = userBuses.stream().map(p -> p.getBusId()).collect(Collectors.toSet());

        // When no user has any link, the business query is skipped and one empty list per key is
        // returned, so the result keeps the same length as keys.
        if(busIds.size() == 0) {
            for (int i = 0; i < keys.size(); i++) empty.add(new ArrayList<>());
            return empty;
        }

        List<Business> busList = businessManager.getByFilter("id#IN#" + StringUtil.join(busIds));
        // Collectors.toMap throws IllegalStateException if two returned businesses share an id.
        Map<String, Business> busMap = busList.stream().collect(Collectors.toMap(IdColumn::getId, u -> u));

        Map<String, List<UserBus>> userBusMap = userBuses.stream().collect(Collectors.groupingBy(UserBus::getUserId));
        Map<String, List<Business>> dataMap = new HashMap<>();

        // Example: links (u1,b1), (u2,b1) and (u2,b9), with b9 not found, give u1 -> [b1] and u2
        // -> [b1], and both lists hold the same Business instance.
        userBusMap.forEach((k, v) -> {
            List<Business> data = new ArrayList<>();
            v.forEach(pu -> {
                if(busMap.containsKey(pu.getBusId())){
                    Business business = busMap.get(pu.getBusId());
                    data.add(business);
                }
            });
            dataMap.put(k, data);
        });

        return convertResult(keys, dataMap, new ArrayList<>());

    }
}

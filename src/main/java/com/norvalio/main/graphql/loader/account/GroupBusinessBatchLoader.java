/*
 * Maps each group id to its Business entities in two queries: first the GroupBus link rows for all
 * groups, then the businesses those rows name. Links are grouped per group, each bus id is swapped
 * for its Business, and the per-group lists go to convertResult with the keys.
 */
package com.norvalio.main.graphql.loader.account;

import com.norvalio.main.api.model.account.Business;
import com.norvalio.main.api.model.account.GroupBus;
import com.norvalio.main.api.model.common.IdColumn;
import com.norvalio.main.module.account.BusinessManager;
import com.norvalio.main.module.account.GroupBusManager;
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
public class GroupBusinessBatchLoader extends GraphQLBatchDataLoader<String, List<Business>> {
    @Autowired
    private GroupBusManager groupBusManager;
    @Autowired
    private BusinessManager businessManager;

    @Override
    public List<List<Business>> queryData(List<String> keys) {
        //groupId作为key，批量进行数据查询,返回一个对应List,要求返回的顺序与key一致
        List<List<Business>> empty = new ArrayList<>();
        List<GroupBus> groupBuses = groupBusManager.getByFilter("groupId#IN#" + StringUtil.join(keys));
        // Collecting into a Set removes repeated business ids, so a business linked to several
        // groups is requested only once.
        Set<String> busIds = groupBuses.stream().map(p -> p.getBusId()).collect(Collectors.toSet());
        // When there are no links at all, it returns one empty list per key in key order and skips
        // the business query. For example, keys [g1, g2] give [[], []].
        if (busIds.size() == 0) {
            for (int i = 0; i < keys.size(); i++) {
                empty.add(new ArrayList<>());
            }
            return empty;
        }

        List<Business> busList = businessManager.getByFilter("id#IN#" + StringUtil.join(busIds));
        // toMap throws IllegalStateException if two Business rows share an id.
        Map<String, Business> busMap = busList.stream().collect(Collectors.toMap(IdColumn::getId, u -> u));
        Map<String, List<GroupBus>> groupBusMap = groupBuses.stream().collect(Collectors.groupingBy(GroupBus::getGroupId));

        Map<String, List<Business>> dataMap = new HashMap<>();
        groupBusMap.forEach((k, v) -> {
            List<Business> data = new ArrayList<>();
            v.forEach(pu -> {
                // Links whose business was not returned are dropped, so a group can end up with
                // fewer entries than it has links.
                if (busMap.containsKey(pu.getBusId())) {
                    Business business = busMap.get(pu.getBusId());
                    data.add(business);
                }
            });
            dataMap.put(k, data);
        });

        return convertResult(keys, dataMap, new ArrayList<>());

    }
}

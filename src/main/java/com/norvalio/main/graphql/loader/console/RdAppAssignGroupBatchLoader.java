/*
 * Resolves the groups assigned to each app id through GroupApp link rows. A first query loads the
 * links for the batch, a second query loads the linked groups, and an in-memory join builds a map
 * from app id to groups. App ids with no links are absent from that map and are left to
 * convertResult, which receives an empty list as the third argument.
 */
package com.norvalio.main.graphql.loader.console;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.resource.GroupApp;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.resource.GroupAppManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

@GraphQLDataLoader
public class RdAppAssignGroupBatchLoader extends GraphQLBatchDataLoader<String, List<Group>> {

    @Autowired
    private GroupAppManager groupAppManager;
    @Lazy
    @Autowired
    private GroupManager groupManager;

    @Override
    public List<List<Group>> queryData(List<String> keys) {
        List<GroupApp> groupApps = this.groupAppManager.getByFilter("appId#IN#" + StringUtil.join(keys));
        Map<String, List<GroupApp>> groupListMap = groupApps.stream().collect(Collectors.groupingBy(GroupApp::getAppId));
        List<Group> groups = this.groupManager.getByFilter("id#IN#" + StringUtil.join(groupApps.stream().map(ua -> ua.getGroupId()).collect(Collectors.toList())));
        // groupingBy, unlike toMap, does not throw on duplicate group ids. The loop below uses
        // only the first group for each id.
        Map<String, List<Group>> userMap = groups.stream().collect(Collectors.groupingBy(Group::getId));
        Map<String, List<Group>> dataMap = new HashMap<>();
        for (String key : groupListMap.keySet()) {
            List<Group> groupArrayList = new ArrayList<>();
            for (GroupApp ua : groupListMap.get(key)) {
                // A link to a group the second query did not return is skipped, so an app's list
                // can be shorter than its number of links.
                if (userMap.containsKey(ua.getGroupId())) {
                    groupArrayList.add(userMap.get(ua.getGroupId()).get(0));
                }
            }
            dataMap.put(key, groupArrayList);
        }
        return convertResult(keys, dataMap, new ArrayList<>());
    }

}

/*
 * Loads GroupCaeApp link rows for a batch of group ids in one query on groupId. It hands them to
 * convertResult, grouped per group, together with the original ids.
 */
package com.norvalio.main.graphql.loader.account;

import com.norvalio.main.api.model.resource.GroupCaeApp;
import com.norvalio.main.module.resource.GroupCaeAppManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class GroupCaeAppBatchLoader extends GraphQLBatchDataLoader<String, List<GroupCaeApp>> {
    @Autowired
    private GroupCaeAppManager groupCaeAppManager;

    @Override
    public List<List<GroupCaeApp>> queryData(List<String> groupIds) {
        List<GroupCaeApp> groupCaeAppList = groupCaeAppManager.getByFilter("groupId#IN#" + StringUtil.join(groupIds));
        // A group id with no rows is absent from the map. A row whose getGroupId returns null
        // makes groupingBy throw NullPointerException.
        Map<String, List<GroupCaeApp>> groupVmMap = groupCaeAppList.stream().collect(Collectors.groupingBy(GroupCaeApp::getGroupId));
        return convertResult(groupIds, groupVmMap, new ArrayList<>());
    }
}

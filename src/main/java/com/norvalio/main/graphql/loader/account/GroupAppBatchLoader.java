/*
 * Resolves group ids to their GroupApp link rows with one query on groupId. It groups the rows per
 * group and passes them, with the original id list, to convertResult.
 */
package com.norvalio.main.graphql.loader.account;

import com.norvalio.main.api.model.resource.GroupApp;
import com.norvalio.main.module.resource.GroupAppManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class GroupAppBatchLoader extends GraphQLBatchDataLoader<String, List<GroupApp>> {
    @Autowired
    private GroupAppManager groupAppManager;

    @Override
    public List<List<GroupApp>> queryData(List<String> groupIds) {
        List<GroupApp> groupVms = groupAppManager.getByFilter("groupId#IN#" + StringUtil.join(groupIds));
        // Rows are bucketed by getGroupId. For example, rows for g1, g1 and g2 give {g1: two rows,
        // g2: one row}, and an id with no rows gets no key.
        Map<String, List<GroupApp>> groupVmMap = groupVms.stream().collect(Collectors.groupingBy(GroupApp::getGroupId));
        return convertResult(groupIds, groupVmMap, new ArrayList<>());
    }
}

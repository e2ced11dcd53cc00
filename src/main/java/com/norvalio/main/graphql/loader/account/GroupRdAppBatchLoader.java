/*
 * Joins group ids to RdApp entities in two queries: GroupApp links filtered by groupId, then RdApp
 * rows by the links' appIds. The result is assembled by hand, one list per entry of userIds, which
 * here holds group ids, in that order.
 */
package com.norvalio.main.graphql.loader.account;

import com.norvalio.main.api.model.common.IdColumn;
import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.api.model.resource.GroupApp;
import com.norvalio.main.module.console.RdAppManager;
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
public class GroupRdAppBatchLoader extends GraphQLBatchDataLoader<String, List<RdApp>> {

    @Autowired
    private RdAppManager rdAppManager;
    @Autowired
    private GroupAppManager groupAppManager;

    @Override
    public List<List<RdApp>> queryData(List<String> userIds) {
        List<GroupApp> userVms = groupAppManager.getByFilter("groupId#IN#" + StringUtil.join(userIds));
        // Every link contributes its appId, including repeats.
        List<RdApp> virtualMachines = rdAppManager.getByFilter("id#IN#" + StringUtil.join(userVms.stream().map(uw1 -> uw1.getAppId()).collect(Collectors.toList())));

        Map<String, List<GroupApp>> userVmMap = userVms.stream().collect(Collectors.groupingBy(GroupApp::getGroupId));
        // Rows are keyed by id, and only the first element of each list is used.
        Map<String, List<RdApp>> vmMap = virtualMachines.stream().collect(Collectors.groupingBy(IdColumn::getId));
        List<List<RdApp>> result = new ArrayList<>();
        for (String key : userIds) {
            // A key without links yields an empty list, and links whose RdApp was not found are
            // skipped. For example, links g1→a1 and g1→a9, with only a1 found, give [a1] for g1.
            if (userVmMap.containsKey(key)) {
                List<GroupApp> groupUserVm = userVmMap.get(key);
                List<RdApp> groupVms = new ArrayList<>();
                for (GroupApp uw : groupUserVm) {
                    if (vmMap.containsKey(uw.getAppId())) {
                        groupVms.add(vmMap.get(uw.getAppId()).get(0));
                    }
                }
                result.add(groupVms);
            } else {
                result.add(new ArrayList<>());
            }

        }

        return result;
    }
}

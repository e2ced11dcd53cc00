/*
 * Resolves the RdApp records each user in a batch is linked to. The user-app link rows for all ids
 * are fetched first, then the RdApps whose ids those links name. Links are grouped by user and
 * apps by id, and the result is assembled in input order with one list per user id.
 */
package com.norvalio.main.graphql.loader.account;

import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.api.model.resource.UserApp;
import com.norvalio.main.module.console.RdAppManager;
import com.norvalio.main.module.resource.UserAppManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class UserRdAppBatchLoader extends GraphQLBatchDataLoader<String, List<RdApp>> {
    @Autowired
    private RdAppManager rdAppManager;
    @Autowired
    private UserAppManager userAppManager;

    /**
     * A user with no link rows gets an empty list. A link whose app id was not returned by the
     * second query is dropped, so an inner list can be shorter than that user's link count.
     */
    @Override
    public List<List<RdApp>> queryData(List<String> userIds) {
        List<UserApp> userVms = userAppManager.getByFilter("userId#IN#" + StringUtil.join(userIds));
        List<RdApp> virtualMachines = rdAppManager.getByFilter("id#IN#" + StringUtil.join(userVms.stream().map(uw -> uw.getAppId()).collect(Collectors.toList())));
        Map<String, List<UserApp>> userVmMap = userVms.stream().collect(Collectors.groupingBy(UserApp::getUserId));
        Map<String, List<RdApp>> vmMap = virtualMachines.stream().collect(Collectors.groupingBy(RdApp::getId));
        List<List<RdApp>> result = new ArrayList<>();
        for (String key : userIds) {
            if (userVmMap.containsKey(key)) {
                List<UserApp> groupUserVm = userVmMap.get(key);
                List<RdApp> groupVms = new ArrayList<>();
                for (UserApp uw : groupUserVm) {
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

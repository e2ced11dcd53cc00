/*
 * Resolves the AppServer records linked to each user through UserAppServer rows. One query loads
 * the links for all users in the batch, and a second loads the servers those links point to. The
 * result is assembled by hand rather than through convertResult: for each user id in input order,
 * the user's links are walked and each found server is appended. Users with no links, and links
 * whose server was not returned, add nothing, so every key still gets a list, possibly empty.
 */
package com.norvalio.main.graphql.loader.account;

import com.norvalio.main.api.model.common.IdColumn;
import com.norvalio.main.api.model.console.AppServer;
import com.norvalio.main.api.model.resource.UserAppServer;
import com.norvalio.main.module.console.AppServerManager;
import com.norvalio.main.module.resource.UserAppServerManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class UserAppServerBatchLoader extends GraphQLBatchDataLoader<String, List<AppServer>> {

    @Autowired
    private AppServerManager appServerManager;

    @Autowired
    private UserAppServerManager userAppServerManager;

    @Override
    public List<List<AppServer>> queryData(List<String> userIds) {

        List<UserAppServer> userVms = userAppServerManager.getByFilter("userId#IN#" + StringUtil.join(userIds));
        List<AppServer> virtualMachines = appServerManager.getByFilter("id#IN#" + StringUtil.join(userVms.stream().map(uw1 -> uw1.getAppServerId()).collect(Collectors.toList())));
        Map<String, List<UserAppServer>> userVmMap = userVms.stream().collect(Collectors.groupingBy(UserAppServer::getUserId));

        // Grouping by id and taking get(0) picks one server per id; with links (u1,s1) and (u1,s2)
        // and only s1 found, u1 gets [s1].
        Map<String, List<AppServer>> vmMap = virtualMachines.stream().collect(Collectors.groupingBy(IdColumn::getId));
        List<List<AppServer>> result = new ArrayList<>();
        for (String key : userIds) {
            if (userVmMap.containsKey(key)) {
                List<UserAppServer> groupUserVm = userVmMap.get(key);
                List<AppServer> groupVms = new ArrayList<>();
                for (UserAppServer uw : groupUserVm) {
                    if (vmMap.containsKey(uw.getAppServerId())) {
                        groupVms.add(vmMap.get(uw.getAppServerId()).get(0));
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

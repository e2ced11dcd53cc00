/*
 * Batch-loads the user-app-server link rows for a batch of user ids with one userId query. It
 * groups them by user id and passes the keys, the map and a fresh empty list to the inherited
 * convertResult.
 */
package com.norvalio.main.graphql.loader.account;

import com.norvalio.main.api.model.resource.UserAppServer;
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
public class UserUseAppServerBatchLoader extends GraphQLBatchDataLoader<String, List<UserAppServer>> {
    @Autowired
    private UserAppServerManager userAppServerManager;

    @Override
    public List<List<UserAppServer>> queryData(List<String> userIds) {
        List<UserAppServer> userVms = userAppServerManager.getByFilter("userId#IN#" + StringUtil.join(userIds));
        // Rows keep their query order inside each group, and ids without rows have no map entry.
        Map<String, List<UserAppServer>> userVmMap = userVms.stream().collect(Collectors.groupingBy(UserAppServer::getUserId));
        return convertResult(userIds, userVmMap, new ArrayList<>());
    }
}

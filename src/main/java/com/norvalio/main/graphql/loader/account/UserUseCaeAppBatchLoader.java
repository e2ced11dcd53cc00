/*
 * Batch-loads the user CAE app link rows for a batch of user ids with one userId query. It groups
 * them by user id and passes the keys, the map and a fresh empty list to the inherited
 * convertResult.
 */
package com.norvalio.main.graphql.loader.account;

import com.norvalio.main.api.model.resource.UserCaeApp;
import com.norvalio.main.module.resource.UserCaeAppManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class UserUseCaeAppBatchLoader extends GraphQLBatchDataLoader<String, List<UserCaeApp>> {
    @Autowired
    private UserCaeAppManager userCaeAppManager;

    @Override
    public List<List<UserCaeApp>> queryData(List<String> userIds) {
        List<UserCaeApp> userVms = userCaeAppManager.getByFilter("userId#IN#" + StringUtil.join(userIds));
        // Rows keep their query order within each group, and ids with no rows have no map entry.
        Map<String, List<UserCaeApp>> userVmMap = userVms.stream().collect(Collectors.groupingBy(UserCaeApp::getUserId));
        return convertResult(userIds, userVmMap, new ArrayList<>());
    }
}

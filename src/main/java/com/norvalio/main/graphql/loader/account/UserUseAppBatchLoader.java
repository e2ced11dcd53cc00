/*
 * Batch-loads the user-app link rows themselves, not the apps, for a batch of user ids. It runs
 * one query on userId, groups the rows by user id, then hands them with the keys to the inherited
 * convertResult.
 */
package com.norvalio.main.graphql.loader.account;

import com.norvalio.main.api.model.resource.UserApp;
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
public class UserUseAppBatchLoader extends GraphQLBatchDataLoader<String, List<UserApp>> {
    @Autowired
    private UserAppManager userAppManager;

    @Override
    public List<List<UserApp>> queryData(List<String> userIds) {
        List<UserApp> userVms = userAppManager.getByFilter("userId#IN#" + StringUtil.join(userIds));
        // Entries exist only for users with at least one link row, and other ids are absent from
        // the map.
        Map<String, List<UserApp>> userVmMap = userVms.stream().collect(Collectors.groupingBy(UserApp::getUserId));
        return convertResult(userIds, userVmMap, new ArrayList<>());
    }
}

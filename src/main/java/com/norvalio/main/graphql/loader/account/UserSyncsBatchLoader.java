/*
 * Batch-loads the sync records of many users with one query on userId. It groups them by user id
 * and passes the keys, the map and an empty list to the inherited convertResult.
 */
package com.norvalio.main.graphql.loader.account;

import com.norvalio.main.api.model.account.UserSync;
import com.norvalio.main.module.account.UserSyncManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class UserSyncsBatchLoader extends GraphQLBatchDataLoader<String, List<UserSync>> {
    @Autowired
    private UserSyncManager userSyncManager;
    @Override
    public List<List<UserSync>> queryData(List<String> keys) {
        List<UserSync> userSyncs = this.userSyncManager.getByFilter("userId#IN#" + StringUtil.join(keys));
        // Only user ids that own at least one sync record appear as keys of this map.
        Map<String, List<UserSync>> dataMap = userSyncs.stream().collect(Collectors.groupingBy(UserSync::getUserId));
        return convertResult(keys, dataMap, new ArrayList<>());

    }
}

/*
 * Batch-loads the user-vm link rows for a batch of user ids with one userId query. It groups them
 * by user id and passes the keys, the map and an empty list to the inherited convertResult.
 */
package com.norvalio.main.graphql.loader.account;

import com.norvalio.main.api.model.resource.UserVm;
import com.norvalio.main.module.resource.UserVmManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class UserUseVmBatchLoader extends GraphQLBatchDataLoader<String, List<UserVm>> {
    @Autowired
    private UserVmManager userVmManager;

    @Override
    public List<List<UserVm>> queryData(List<String> userIds) {
        List<UserVm> userVms = userVmManager.getByFilter("userId#IN#" + StringUtil.join(userIds));
        // Only user ids with at least one link row become keys of this map.
        Map<String, List<UserVm>> userVmMap = userVms.stream().collect(Collectors.groupingBy(UserVm::getUserId));
        return convertResult(userIds, userVmMap, new ArrayList<>());
    }
}

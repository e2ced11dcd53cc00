/*
 * For each key, returns the UserParaCloud link rows whose targetId matches, fetched in one query
 * and grouped per targetId. The ParaCloud entities themselves are not loaded.
 */
package com.norvalio.main.graphql.loader.account;

import com.norvalio.main.api.model.resource.UserParaCloud;
import com.norvalio.main.module.resource.UserParaCloudManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class GroupUseParaCloudBatchLoader extends GraphQLBatchDataLoader<String, List<UserParaCloud>> {
    @Autowired
    private UserParaCloudManager userParaCloudManager;

    @Override
    public List<List<UserParaCloud>> queryData(List<String> keys) {
        List<UserParaCloud> userWiseClouds = userParaCloudManager.getByFilter("targetId#IN#" + StringUtil.join(keys));
        // A key with no rows has no entry in the map. Every row needs a non-null targetId, or
        // groupingBy throws NullPointerException.
        Map<String, List<UserParaCloud>> userWiseCloudsMap = userWiseClouds.stream().collect(Collectors.groupingBy(UserParaCloud::getTargetId));
        return convertResult(keys, userWiseCloudsMap, new ArrayList<>());
    }
}

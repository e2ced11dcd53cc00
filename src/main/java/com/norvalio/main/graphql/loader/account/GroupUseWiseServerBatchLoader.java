/*
 * Runs one query over all keys at once and groups the rows in memory. convertResult then lines
 * them up against the key list.
 */
package com.norvalio.main.graphql.loader.account;

import com.norvalio.main.api.model.resource.UserNorvaLio;
import com.norvalio.main.module.resource.UserNorvaLioManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * For each key, returns the UserNorvaLio link rows whose targetId equals it, without resolving
 * the WiseServer entities.
 */
@GraphQLDataLoader
public class GroupUseWiseServerBatchLoader extends GraphQLBatchDataLoader<String, List<UserNorvaLio>> {
    @Autowired
    private UserNorvaLioManager userNorvaLioManager;

    @Override
    public List<List<UserNorvaLio>> queryData(List<String> keys) {
        List<UserNorvaLio> userWiseClouds = userNorvaLioManager.getByFilter("targetId#IN#" + StringUtil.join(keys));
        // Rows keep their query order within each targetId bucket. Keys with no rows produce no
        // bucket, and a fresh empty list is passed to convertResult next to the map.
        Map<String, List<UserNorvaLio>> userWiseCloudsMap = userWiseClouds.stream().collect(Collectors.groupingBy(UserNorvaLio::getTargetId));
        return convertResult(keys, userWiseCloudsMap, new ArrayList<>());
    }
}

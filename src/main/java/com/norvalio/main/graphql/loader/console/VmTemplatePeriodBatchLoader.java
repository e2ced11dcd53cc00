/*
 * Batch-resolves wise server ids to expire times. One getByFilter call on the UserNorvaLio manager
 * fetches the records for the whole key list, and the records are indexed in a map from wise
 * server id to expire time. convertResult then receives the requested ids, that map and null as
 * its third argument to build the returned list.
 */
package com.norvalio.main.graphql.loader.console;

import com.norvalio.main.api.model.resource.UserNorvaLio;
import com.norvalio.main.module.resource.UserNorvaLioManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Resolves each wise server id to the expire time of its UserNorvaLio record, using one query for
 * the whole batch.
 */
@GraphQLDataLoader
public class VmTemplatePeriodBatchLoader extends GraphQLBatchDataLoader<String, Date> {

    @Autowired
    private UserNorvaLioManager userNorvaLioManager;

    @Override
    public List<Date> queryData(List<String> wiseServerIds) {
        List<UserNorvaLio> userWiseClouds = userNorvaLioManager.getByFilter("wiseServerId#IN#" + StringUtil.join(wiseServerIds));
        Map<String, Date> dataMap = new HashMap<>();
        for (UserNorvaLio userNorvaLio : userWiseClouds) {
            // If two records share a wise server id, HashMap.put keeps the one that comes later in
            // the returned list, so only that expire time is kept.
            dataMap.put(userNorvaLio.getWiseServerId(), userNorvaLio.getExpireTime());
        }
        return convertResult(wiseServerIds, dataMap, null);
    }

}

/*
 * Fetches the QueryCriteria rows of many data permissions in one query. It returns them grouped by
 * data permission id, in the shape the base batch loader expects.
 */
package com.norvalio.main.graphql.loader.account;

import com.norvalio.main.api.model.account.dataperm.QueryCriteria;
import com.norvalio.main.module.account.dataperm.QueryCriteriaManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class DataPermQueryCriteriaBatchLoader extends GraphQLBatchDataLoader<String, List<QueryCriteria>> {
    @Autowired
    private QueryCriteriaManager queryCriteriaManager;

    @Override
    public List<List<QueryCriteria>> queryData(List<String> keys) {
        List<QueryCriteria> queryCriteriaList = queryCriteriaManager.getByFilter("dataPermId#IN#" + StringUtil.join(keys));
        // groupingBy keeps each permission's rows in query order. A permission with no rows gets
        // no map entry at all, and a fresh empty list is passed alongside to convertResult.
        Map<String, List<QueryCriteria>> dataMap = queryCriteriaList.stream().collect(Collectors.groupingBy(QueryCriteria::getDataPermId));
        return convertResult(keys, dataMap, new ArrayList<>());
    }
}

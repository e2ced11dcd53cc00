/*
 * Groups points entries by their account field for a batch of account keys. It runs one query with
 * an IN filter on account and a groupingBy on Points::getAccount. The base class's convertResult
 * then builds one list per key.
 */
package com.norvalio.main.graphql.loader.external;

import com.norvalio.main.api.model.external.points.Points;
import com.norvalio.main.module.external.points.PointsManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class ExternalOrderPointsListBatchLoader extends GraphQLBatchDataLoader<String, List<Points>> {
    @Autowired
    private PointsManager pointsManager;

    @Override
    public List<List<Points>> queryData(List<String> keys) {
        // The filter field here is account, not externalOrderId, so the keys must be account
        // values.
        List<Points> pointsList = pointsManager.getByFilter("account#IN#" + StringUtil.join(keys));
        Map<String, List<Points>> dataMap = pointsList.stream().collect(Collectors.groupingBy(Points::getAccount));
        return convertResult(keys, dataMap, new ArrayList<>());
    }
}

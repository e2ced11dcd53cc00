/*
 * Maps each key to the points value, as text, of the AccountPoints record whose targetId equals
 * it. One filtered query fetches every record for the batch, and a HashMap indexes them by
 * targetId. A pass over the keys then builds the result in request order.
 */
package com.norvalio.main.graphql.loader.external;

import com.norvalio.main.api.model.external.points.AccountPoints;
import com.norvalio.main.module.external.points.AccountPointsManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class ExternalOrderPointsAccountBatchLoader extends GraphQLBatchDataLoader<String, String> {
    @Autowired
    private AccountPointsManager accountPointsManager;

    @Override
    public List<String> queryData(List<String> keys) {
        List<String> result = new ArrayList<>();
        Map<String, String> caches = new HashMap<>();

        List<AccountPoints> accountPointsList = accountPointsManager.getByFilter("targetId#IN#" + StringUtil.join(keys));
        for (AccountPoints accountPoints : accountPointsList) {
            // If two records share a targetId, the later one in the list overwrites the earlier
            // one.
            caches.put(accountPoints.getTargetId(), String.valueOf(accountPoints.getPoints()));
        }

        for (String key : keys) {
            // A key with no record yields null at its position, so the result always has as many
            // entries as there are keys.
            result.add(caches.get(key));
        }

        return result;
    }
}

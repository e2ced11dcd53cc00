/*
 * Resolves ids to AppServerModel records for GraphQL batching. A single filter query fetches all
 * keys, and the rows are grouped by id. The result gives each key, in order, its first matching
 * row or null.
 */
package com.norvalio.main.graphql.loader.external;

import com.norvalio.main.api.model.common.IdColumn;
import com.norvalio.main.api.model.console.AppServerModel;
import com.norvalio.main.module.console.AppServerModelManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class OrderPhysicsServerBatchLoader extends GraphQLBatchDataLoader<String, AppServerModel> {

    @Autowired
    private AppServerModelManager appServerModelManager;

    @Override
    public List<AppServerModel> queryData(List<String> keys) {
        List<AppServerModel> appServerModels = appServerModelManager.getByFilter("id#IN#" + StringUtil.join(keys));
        // Grouping is by id, so when an id has more than one row only the first is used.
        Map<String, List<AppServerModel>> hashMap = appServerModels.stream().collect(Collectors.groupingBy(IdColumn::getId));

        List<AppServerModel> result = new ArrayList<>();
        // The loop iterates the keys rather than the rows, so the output has one slot per key even
        // when the query returns fewer rows or rows no key asked for.
        for (String id : keys) {
            if (hashMap.containsKey(id))
                result.add(hashMap.get(id).get(0));
            else
                result.add(null);
        }
        return result;
    }
}

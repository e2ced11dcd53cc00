/*
 * Resolves OnlineServerModel records by id for a GraphQL batch loader: queryData loads all
 * requested ids through OnlineServerModelManager in one getByFilter call, indexes the rows by id,
 * and returns a list the same length and order as keys, with null for ids that have no row.
 */
package com.norvalio.main.graphql.loader.online;

import com.norvalio.main.api.model.common.IdColumn;
import com.norvalio.main.api.model.online.OnlineServerModel;
import com.norvalio.main.module.online.OnlineServerModelManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class OnlineServerBatchLoader extends GraphQLBatchDataLoader<String, OnlineServerModel> {

    @Autowired
    private OnlineServerModelManager onlineServerModelManager;

    @Override
    public List<OnlineServerModel> queryData(List<String> keys) {
        List<OnlineServerModel> onlineServerModels = onlineServerModelManager.getByFilter("id#IN#" + StringUtil.join(keys));
        // When several rows share an id, the first returned row is the one used.
        Map<String, List<OnlineServerModel>> hashMap = onlineServerModels.stream()
                .collect(Collectors.groupingBy(IdColumn::getId));
        List<OnlineServerModel> result = new ArrayList<>();
        for (String key : keys) {
            // Duplicate keys are each resolved: keys [s1, s2, s1] with rows for s1 only give
            // [rowS1, null, rowS1].
            if (hashMap.containsKey(key)) {
                result.add(hashMap.get(key).get(0));
                continue;
            }
            result.add(null);
        }
        return result;
    }
}

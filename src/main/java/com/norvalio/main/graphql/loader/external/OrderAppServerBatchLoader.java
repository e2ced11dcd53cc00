/*
 * Resolves AppServerModel records by id for a batch of keys. One id-filtered query loads them all,
 * and groupingBy on IdColumn::getId puts them into buckets. The loop emits the first server of
 * each key's bucket, or null, so position i of the result answers keys[i].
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
public class OrderAppServerBatchLoader extends GraphQLBatchDataLoader<String, AppServerModel> {
    @Autowired
    private AppServerModelManager appServerModelManager;

    @Override
    public List<AppServerModel> queryData(List<String> keys) {
        List<AppServerModel> appServerModels = appServerModelManager.getByFilter("id#IN#" + StringUtil.join(keys));

        Map<String, List<AppServerModel>> hashMap = appServerModels.stream().collect(Collectors.groupingBy(IdColumn::getId));

        List<AppServerModel> result = new ArrayList<>();
        // Each repeated key gets its own entry; for example, keys [s1, s1] give [server, server].
        for (String key : keys) {
            if (hashMap.containsKey(key)) {
                result.add(hashMap.get(key).get(0));
            } else {
                // null marks an id with no stored server.
                result.add(null);
            }
        }
        return result;
    }
}

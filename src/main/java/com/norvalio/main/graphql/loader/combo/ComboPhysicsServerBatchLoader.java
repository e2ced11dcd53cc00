/*
 * Fetches AppServerModel records by id for a batch of keys with a single getByFilter query and
 * returns one record or null per key, in key order.
 */
package com.norvalio.main.graphql.loader.combo;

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
public class ComboPhysicsServerBatchLoader extends GraphQLBatchDataLoader<String, AppServerModel> {

    /**
     * Filled by Spring field injection; calling queryData on an instance created with new would
     * dereference this null field.
     */
    @Autowired
    private AppServerModelManager appServerModelManager;

    @Override
    public List<AppServerModel> queryData(List<String> keys) {

        List<AppServerModel> appServerModels = appServerModelManager.getByFilter("id#IN#" + StringUtil.join(keys));
        // Grouping by id gives a map lookup per key; only the first record per id is used below.
        Map<String, List<AppServerModel>> hashMap = appServerModels.stream().collect(Collectors.groupingBy(IdColumn::getId));
        List<AppServerModel> result = new ArrayList<>();
        for (String key : keys) {
            if (hashMap.containsKey(key)) {
                result.add(hashMap.get(key).get(0));
            } else {
                result.add(null);
            }
        }
        return result;
    }
}

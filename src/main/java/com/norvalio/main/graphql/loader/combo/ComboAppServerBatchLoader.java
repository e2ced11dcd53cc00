/*
 * Fetches AppServerModel records for a batch of ids with a single getByFilter query and returns
 * them aligned to the requested keys, one slot per key.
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
public class ComboAppServerBatchLoader extends GraphQLBatchDataLoader<String, AppServerModel> {

    /**
     * Injected by Spring; queryData needs it set, so the loader must be a Spring-managed instance.
     */
    @Autowired
    private AppServerModelManager appServerModelManager;

    @Override
    public List<AppServerModel> queryData(List<String> keys) {

        List<AppServerModel> appServerModels = appServerModelManager.getByFilter("id#IN#" + StringUtil.join(keys));
        Map<String, List<AppServerModel>> hashMap = appServerModels.stream().collect(Collectors.groupingBy(IdColumn::getId));
        List<AppServerModel> result = new ArrayList<>();
        // The output follows key order, not query order, so a repeated key gets the same record
        // again and an empty key list yields an empty result.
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

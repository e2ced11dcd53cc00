/*
 * Fetches the RdAppModel for each requested id. All models for the batch are read with one id
 * filter and grouped by IdColumn::getId. The keys are then walked in order, each taking the first
 * model of its group, or null when the id was not found.
 */
package com.norvalio.main.graphql.loader.external;

import com.norvalio.main.api.model.common.IdColumn;
import com.norvalio.main.api.model.console.RdAppModel;
import com.norvalio.main.module.console.RdAppModelManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class OrderAppBatchLoader extends GraphQLBatchDataLoader<String, RdAppModel> {


    @Autowired
    private RdAppModelManager rdAppModelManager;

    @Override
    public List<RdAppModel> queryData(List<String> keys) {
        List<RdAppModel> result = new ArrayList<>();

        List<RdAppModel> rdApps = rdAppModelManager.getByFilter("id#IN#" + StringUtil.join(keys));

        // Grouping yields a list per id, but only the first element of each list is used below.
        Map<String, List<RdAppModel>> listMap = rdApps.stream().collect(Collectors.groupingBy(IdColumn::getId));

        // Walking the keys rather than the map keeps the result in request order, with one entry
        // per key.
        for (String key : keys) {
            if (listMap.containsKey(key)) {
                result.add(listMap.get(key).get(0));
            } else {
                result.add(null);
            }
        }

        return result;
    }
}

/*
 * Looks up RdAppModel records by id in one getByFilter call and returns them in the order of the
 * requested keys, one entry per key.
 */
package com.norvalio.main.graphql.loader.combo;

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
public class ComboAppBatchLoader extends GraphQLBatchDataLoader<String, RdAppModel> {

    @Autowired
    private RdAppModelManager rdAppModelManager;

    @Override
    public List<RdAppModel> queryData(List<String> keys) {

        List<RdAppModel> result = new ArrayList<>();
        List<RdAppModel> rdApps = rdAppModelManager.getByFilter("id#IN#" + StringUtil.join(keys));
        // Grouping by id allows a lookup per key; when several records share an id, only the first
        // one is used.
        Map<String, List<RdAppModel>> listMap = rdApps.stream().collect(Collectors.groupingBy(IdColumn::getId));
        for (String key : keys) {
            if (listMap.containsKey(key)) {
                result.add(listMap.get(key).get(0));
            } else {
                // Null keeps the slot of an unmatched key: keys [a, b] with only b stored give
                // [null, b's record].
                result.add(null);
            }
        }
        return result;
    }
}

/*
 * Loads every ComboOptimize of a batch of combos in one getByFilter query on comboId and groups
 * the rows so each key maps to a list.
 */
package com.norvalio.main.graphql.loader.combo;

import com.norvalio.main.api.model.billing.combo.resource.ComboOptimize;
import com.norvalio.main.module.billing.combo.resource.ComboOptimizeManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class ComboOptimizesBatchLoader extends GraphQLBatchDataLoader<String, List<ComboOptimize>> {

    @Autowired
    private ComboOptimizeManager comboOptimizeManager;

    @Override
    public List<List<ComboOptimize>> queryData(List<String> keys) {

        List<ComboOptimize> comboOptimizes = comboOptimizeManager.getByFilter("comboId#IN#" + StringUtil.join(keys));
        Map<String, List<ComboOptimize>> dataMap = comboOptimizes.stream().collect(Collectors.groupingBy(ComboOptimize::getComboId));
        // The inherited convertResult turns the grouped map into the returned list, receiving the
        // keys and a new empty list besides.
        return convertResult(keys, dataMap, new ArrayList<>());
    }
}

/*
 * Fetches every ComboApp belonging to a batch of combo ids with one getByFilter query and groups
 * them by comboId, producing a list per key.
 */
package com.norvalio.main.graphql.loader.combo;

import com.norvalio.main.api.model.billing.combo.resource.ComboApp;
import com.norvalio.main.module.billing.combo.resource.ComboAppManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class ComboAppsBatchLoader extends GraphQLBatchDataLoader<String, List<ComboApp>> {

    @Autowired
    private ComboAppManager comboAppManager;

    @Override
    public List<List<ComboApp>> queryData(List<String> keys) {

        List<ComboApp> comboApps = comboAppManager.getByFilter("comboId#IN#" + StringUtil.join(keys));
        Map<String, List<ComboApp>> dataMap = comboApps.stream().collect(Collectors.groupingBy(ComboApp::getComboId));
        // The inherited convertResult receives the keys, the grouped map and a new empty list, and
        // its output is returned unchanged.
        return convertResult(keys, dataMap, new ArrayList<>());
    }
}

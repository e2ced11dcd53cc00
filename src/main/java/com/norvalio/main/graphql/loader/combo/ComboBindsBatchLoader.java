/*
 * Collects all ComboBind rows for a batch of combo ids in one getByFilter query and groups them by
 * comboId so each key maps to its list of binds.
 */
package com.norvalio.main.graphql.loader.combo;

import com.norvalio.main.api.model.billing.combo.resource.ComboBind;
import com.norvalio.main.module.billing.combo.resource.ComboBindManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class ComboBindsBatchLoader extends GraphQLBatchDataLoader<String, List<ComboBind>> {

    @Autowired
    private ComboBindManager comboBindManager;

    @Override
    public List<List<ComboBind>> queryData(List<String> keys) {

        List<ComboBind> comboBinds = comboBindManager.getByFilter("comboId#IN#" + StringUtil.join(keys));
        Map<String, List<ComboBind>> dataMap = comboBinds.stream().collect(Collectors.groupingBy(ComboBind::getComboId));
        // Mapping keys to lists is left to the inherited convertResult, given the grouped map and
        // a fresh empty list.
        return convertResult(keys, dataMap, new ArrayList<>());
    }
}

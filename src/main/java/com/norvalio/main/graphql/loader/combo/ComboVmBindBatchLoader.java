/*
 * Collects the bind records of many parent resources in one query. It groups them by
 * parentResourceId and hands the keys, the grouped map and a new empty list to the inherited
 * convertResult to form the per-key result.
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
public class ComboVmBindBatchLoader extends GraphQLBatchDataLoader<String,List<ComboBind>> {
    @Autowired
    private ComboBindManager comboBindManager;
  
    @Override
    public List<List<ComboBind>> queryData(List<String> keys) {
        List<ComboBind> comboBinds = comboBindManager.getByFilter("parentResourceId#IN#" + StringUtil.join(keys));
        // Collectors.groupingBy throws a NullPointerException if a returned bind has a null parent
        // resource id. Parents with no binds get no map entry.
        Map<String, List<ComboBind>> dataMap = comboBinds.stream()
                .collect(Collectors.groupingBy(ComboBind::getParentResourceId));
        return convertResult(keys, dataMap, new ArrayList<>());
    }
}

/*
 * Gathers all ComboDisk rows of the requested combos with one getByFilter query on comboId,
 * grouping them so each combo id maps to its disks.
 */
package com.norvalio.main.graphql.loader.combo;

import com.norvalio.main.api.model.billing.combo.resource.ComboDisk;
import com.norvalio.main.module.billing.combo.resource.ComboDiskManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class ComboDisksBatchLoader extends GraphQLBatchDataLoader<String, List<ComboDisk>> {

    @Autowired
    private ComboDiskManager comboDiskManager;

    @Override
    public List<List<ComboDisk>> queryData(List<String> keys) {

        List<ComboDisk> comboDisks = comboDiskManager.getByFilter("comboId#IN#" + StringUtil.join(keys));
        // A ComboDisk with a null comboId would make groupingBy throw NullPointerException and
        // fail the whole batch.
        Map<String, List<ComboDisk>> dataMap = comboDisks.stream().collect(Collectors.groupingBy(ComboDisk::getComboId));
        return convertResult(keys, dataMap, new ArrayList<>());
    }
}

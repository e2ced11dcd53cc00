/*
 * Gathers the combo VM records for a batch of combo ids with one comboId IN query. It groups them
 * by comboId and passes keys, groups and a new empty list to the inherited convertResult.
 */
package com.norvalio.main.graphql.loader.combo;

import com.norvalio.main.api.model.billing.combo.resource.ComboVm;
import com.norvalio.main.module.billing.combo.resource.ComboVmManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class ComboVmsBatchLoader extends GraphQLBatchDataLoader<String,List<ComboVm>> {
    @Autowired
    private ComboVmManager comboVmManager;
  
    @Override
    public List<List<ComboVm>> queryData(List<String> keys) {
        List<ComboVm> comboVms = comboVmManager.getByFilter("comboId#IN#" + StringUtil.join(keys));
        // Each list keeps query order, and combos with no VMs get no map entry.
        Map<String, List<ComboVm>> dataMap = comboVms.stream()
                .collect(Collectors.groupingBy(ComboVm::getComboId));
        return convertResult(keys, dataMap, new ArrayList<>());
    }
}

/*
 * Loads one virtual machine model per requested id with a single query. It returns the models in
 * the same order as the keys, with null where no model has that id.
 */
package com.norvalio.main.graphql.loader.combo;

import com.norvalio.main.api.model.common.IdColumn;
import com.norvalio.main.api.model.console.VirtualMachineModel;
import com.norvalio.main.module.console.VirtualMachineModelManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class ComboVmBatchLoader extends GraphQLBatchDataLoader<String,VirtualMachineModel> {
    
    
    @Autowired
    private VirtualMachineModelManager virtualMachineModelManager;
    
    @Override
    public List<VirtualMachineModel> queryData(List<String> keys) {
        List<VirtualMachineModel> vmTemplates = virtualMachineModelManager
                .getByFilter("id#IN#" + StringUtil.join(keys));
        // Grouping by id yields a list per id. When several rows share an id, only the first one
        // returned by the query is used below.
        Map<String, List<VirtualMachineModel>> hashMap = vmTemplates.stream()
                .collect(Collectors.groupingBy(IdColumn::getId));
        List<VirtualMachineModel> result = new ArrayList<>();
        // The output walks the keys rather than the query result, so each key gets exactly one
        // entry at its own position. For example, keys [a, b] with only b found give [null,
        // modelB], and a repeated key gets the same model twice.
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

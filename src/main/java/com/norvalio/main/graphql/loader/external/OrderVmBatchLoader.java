/*
 * Resolves ids to VirtualMachineModel records for GraphQL batching. It fetches every key in one
 * filter query and groups the rows by id. It then returns one entry per key, in key order, holding
 * the first matching row or null when the id was not returned.
 */
package com.norvalio.main.graphql.loader.external;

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
public class OrderVmBatchLoader extends GraphQLBatchDataLoader<String, VirtualMachineModel> {
    @Autowired
    private VirtualMachineModelManager virtualMachineModelManager;

    @Override
    public List<VirtualMachineModel> queryData(List<String> keys) {
        List<VirtualMachineModel> vmTemplates = virtualMachineModelManager.getByFilter(
                "id#IN#" + StringUtil.join(keys));
        // Grouping by id means that duplicate rows for one id collapse, and the first row of each
        // group is the one returned.
        Map<String, List<VirtualMachineModel>> hashMap = vmTemplates.stream().collect(Collectors.groupingBy(IdColumn::getId));

        List<VirtualMachineModel> result = new ArrayList<>();
        // Iterating over the keys keeps the output the same size and order as the input; for
        // example, keys [a, b] with only b found give [null, b-row].
        for (String id : keys) {
            if (hashMap.containsKey(id))
                result.add(hashMap.get(id).get(0));
            else
                result.add(null);
        }

        return result;
    }
}

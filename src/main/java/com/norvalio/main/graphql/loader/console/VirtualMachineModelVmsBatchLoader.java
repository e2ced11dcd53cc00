/*
 * Lists, for each VM model id in a GraphQL batch, the virtual machines whose templateId equals
 * that id. A single query covers the whole batch.
 */
package com.norvalio.main.graphql.loader.console;

import com.norvalio.main.api.model.console.VirtualMachine;
import com.norvalio.main.module.console.VirtualMachineManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class VirtualMachineModelVmsBatchLoader extends GraphQLBatchDataLoader<String, List<VirtualMachine>> {
    @Autowired
    private VirtualMachineManager virtualMachineManager;

    @Override
    public List<List<VirtualMachine>> queryData(List<String> modelIds) {
        // The model id is matched against VirtualMachine.templateId, so the keys must be the
        // values stored in that field.
        List<VirtualMachine> virtualMachines = virtualMachineManager.getByFilter("templateId#IN#" + StringUtil.join(modelIds));
        // Machines are grouped by templateId, so a model with no machines has no map entry.
        Map<String, List<VirtualMachine>> hashMap = virtualMachines.stream().collect(Collectors.groupingBy(VirtualMachine::getTemplateId));
        // Like the other list-valued loaders, this passes a new empty list to convertResult.
        return convertResult(modelIds, hashMap, new ArrayList<>());
    }
}

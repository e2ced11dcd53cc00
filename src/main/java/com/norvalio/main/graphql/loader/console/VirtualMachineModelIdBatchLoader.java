/*
 * Looks up the VirtualMachineModel for each id in a GraphQL batch with one query. It indexes the
 * models by id and lets the base class's convertResult build the per-key result.
 */
package com.norvalio.main.graphql.loader.console;

import com.norvalio.main.api.model.console.VirtualMachineModel;
import com.norvalio.main.module.console.VirtualMachineModelManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class VirtualMachineModelIdBatchLoader extends GraphQLBatchDataLoader<String, VirtualMachineModel> {
    @Autowired
    private VirtualMachineModelManager virtualMachineModelManager;

    @Override
    public List<VirtualMachineModel> queryData(List<String> modelIds) {
        List<VirtualMachineModel> zones = virtualMachineModelManager.getByFilter("id#IN#" + StringUtil.join(modelIds));
        // The models are indexed in a HashMap by id. A later row with a repeated id replaces the
        // earlier one.
        Map<String, VirtualMachineModel> zonesMap = new HashMap<>();
        for (VirtualMachineModel zone : zones) {
            zonesMap.put(zone.getId(), zone);
        }
        // A null third argument matches the other single-entity loaders.
        return convertResult(modelIds, zonesMap, null);
    }
}

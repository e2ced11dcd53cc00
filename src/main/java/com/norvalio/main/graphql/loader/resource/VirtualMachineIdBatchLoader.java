/*
 * Resolves a batch of VirtualMachine ids with one filtered lookup through VirtualMachineManager,
 * indexes the returned rows by id and passes that index with the original keys to convertResult.
 */
package com.norvalio.main.graphql.loader.resource;

import com.norvalio.main.api.model.console.VirtualMachine;
import com.norvalio.main.module.console.VirtualMachineManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Fetches the VirtualMachine for each id in one query; null where none matches.
 */
@GraphQLDataLoader
public class VirtualMachineIdBatchLoader extends GraphQLBatchDataLoader<String, VirtualMachine> {

    @Autowired
    private VirtualMachineManager virtualMachineManager;

    @Override
    public List<VirtualMachine> queryData(List<String> keys) {
        List<VirtualMachine> rows = virtualMachineManager.getByFilter("id#IN#" + StringUtil.join(keys));
        // Matching goes by id rather than position, so the order and number of returned rows do
        // not matter; a repeated id keeps the last row.
        Map<String, VirtualMachine> dataMap = new HashMap<>();
        for (VirtualMachine row : rows) {
            dataMap.put(row.getId(), row);
        }
        return convertResult(keys, dataMap, null);
    }
}

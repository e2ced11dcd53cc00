/*
 * Returns the default-group price of each virtual machine model id in a batch, and saves a new
 * all-zero price for any model without one. One query fetches every matching price, the rows are
 * grouped by model id, and the keys are walked in order. The result therefore has exactly one
 * price per key, at the key's position.
 */
package com.norvalio.main.graphql.loader.console;

import com.norvalio.main.api.model.billing.price.VirtualMachineModelPrice;
import com.norvalio.main.module.billing.price.VirtualMachineModelPriceManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class VirtualMachineModelPriceBatchLoader extends GraphQLBatchDataLoader<String, VirtualMachineModelPrice> {

    @Autowired
    private VirtualMachineModelPriceManager virtualMachineModelPriceManager;

    @Override
    public List<VirtualMachineModelPrice> queryData(List<String> keys) {
        List<VirtualMachineModelPrice> result = new ArrayList<>();
        List<VirtualMachineModelPrice> virtualMachineModelPrices = virtualMachineModelPriceManager.getByFilter("virtualMachineModelId#IN#" + StringUtil.join(keys) + "_&_groupId#EQUAL#default");
        // Grouping keeps all rows per model id, but only the first row the manager returned is
        // used.
        Map<String, List<VirtualMachineModelPrice>> hashMap = virtualMachineModelPrices.stream().collect(Collectors.groupingBy(VirtualMachineModelPrice::getVirtualMachineModelId));
        for (String key : keys) {
            if (hashMap.containsKey(key)) {
                result.add(hashMap.get(key).get(0));
            } else {
                // A missing model gets cpu and gpu prices, and both dprice fields, set to 0.0 in
                // group default. The saved object from saveOrUpdate is what the result receives.
                // For example, keys [m1, m2] with only m1 priced give [m1's row, new zero row for
                // m2].
                VirtualMachineModelPrice rdAppPrice = new VirtualMachineModelPrice();
                rdAppPrice.setCpuPrice(0.0);
                rdAppPrice.setGpuPrice(0.0);
                rdAppPrice.setCpuDprice(0.0);
                rdAppPrice.setGpuDprice(0.0);
                rdAppPrice.setGroupId("default");
                rdAppPrice.setVirtualMachineModelId(key);
                rdAppPrice = virtualMachineModelPriceManager.saveOrUpdate(rdAppPrice);
                result.add(rdAppPrice);
            }
        }
        return result;
    }
}

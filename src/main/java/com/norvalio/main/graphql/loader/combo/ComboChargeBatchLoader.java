/*
 * Finds the ComboCharge of each combo in a batch with one getByFilter query on comboId and returns
 * one charge or null per key, in key order.
 */
package com.norvalio.main.graphql.loader.combo;

import com.norvalio.main.api.model.billing.combo.ComboCharge;
import com.norvalio.main.module.billing.combo.ComboChargeManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class ComboChargeBatchLoader extends GraphQLBatchDataLoader<String, ComboCharge> {

    @Autowired
    private ComboChargeManager comboChargeManager;

    @Override
    public List<ComboCharge> queryData(List<String> keys) {

        List<ComboCharge> comboCharges = comboChargeManager.getByFilter("comboId#IN#" + StringUtil.join(keys));
        // Charges are grouped by comboId, but only the first charge of each group is returned, so
        // any further charges for the same combo do not reach the result.
        Map<String, List<ComboCharge>> hashMap = comboCharges.stream().collect(Collectors.groupingBy(ComboCharge::getComboId));
        List<ComboCharge> result = new ArrayList<>();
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

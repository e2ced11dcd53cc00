/*
 * Returns one "default"-group OptimizePrice per optimize id, in key order. Each id gets its first
 * existing row, or a new record with price, mprice and dprice at zero that is saved before being
 * returned. A call that meets an unpriced id therefore writes to storage as well as reading from
 * it.
 */
package com.norvalio.main.graphql.loader.console;

import com.norvalio.main.api.model.billing.price.OptimizePrice;
import com.norvalio.main.module.billing.price.OptimizePriceManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class OptimizePackagePriceBatchLoader extends GraphQLBatchDataLoader<String, OptimizePrice> {

    @Autowired
    private OptimizePriceManager optimizePriceManager;

    @Override
    public List<OptimizePrice> queryData(List<String> keys) {
        List<OptimizePrice> result = new ArrayList<>();
        // Both conditions go in one filter string joined by "_&_", so only default-group rows for
        // ids in this batch are requested.
        List<OptimizePrice> bindPrices = this.optimizePriceManager.getByFilter("optimizeId#IN#" + StringUtil.join(keys)+"_&_groupId#EQUAL#"+ "default");
        Map<String, List<OptimizePrice>> hashMap = bindPrices.stream().collect(Collectors.groupingBy(OptimizePrice::getOptimizeId));
        for (String key:keys) {
            if (hashMap.containsKey(key)) {
                result.add(hashMap.get(key).get(0));
            } else {
                OptimizePrice bindPrice = new OptimizePrice();
                bindPrice.setPrice(0.0);
                bindPrice.setMprice(0.0);
                bindPrice.setDprice(0.0);
                bindPrice.setOptimizeId(key);
                bindPrice.setGroupId("default");
                // A missing key that appears twice in keys is saved twice, because hashMap is
                // built before the loop and never updated.
                bindPrice = optimizePriceManager.saveOrUpdate(bindPrice);
                result.add(bindPrice);
            }
        }
        return result;
    }

}

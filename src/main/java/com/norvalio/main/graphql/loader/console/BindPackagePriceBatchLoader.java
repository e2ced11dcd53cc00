/*
 * Returns the "default"-group BindPrice for each requested bind id. Any id that has none gets a
 * new zero-priced record, which is saved first, so every key yields a price. One filtered query
 * fetches the existing rows. The loop then walks the keys in their given order, so the result
 * lines up index by index with keys.
 */
package com.norvalio.main.graphql.loader.console;

import com.norvalio.main.api.model.billing.price.BindPrice;
import com.norvalio.main.module.billing.price.BindPriceManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class BindPackagePriceBatchLoader extends GraphQLBatchDataLoader<String, BindPrice> {

    @Autowired
    private BindPriceManager bindPriceManager;

    @Override
    public List<BindPrice> queryData(List<String> keys) {
        List<BindPrice> result = new ArrayList<>();
        // The filter joins two conditions with "_&_": the bind id must be in the batch and the
        // group id must equal "default".
        List<BindPrice> bindPrices = this.bindPriceManager.getByFilter("bindId#IN#" + StringUtil.join(keys)+"_&_groupId#EQUAL#"+ "default");
        Map<String, List<BindPrice>> hashMap = bindPrices.stream().collect(Collectors.groupingBy(BindPrice::getBindId));
        for (String key:keys) {
            if (hashMap.containsKey(key)) {
                // If several default rows share a bind id, only the first one in the query result
                // is used.
                result.add(hashMap.get(key).get(0));
            } else {
                BindPrice bindPrice = new BindPrice();
                bindPrice.setPrice(0.0);
                bindPrice.setMprice(0.0);
                bindPrice.setDprice(0.0);
                bindPrice.setBindId(key);
                bindPrice.setGroupId("default");
                // hashMap is not updated after this save, so a missing bind id that is listed
                // twice in keys reaches saveOrUpdate twice.
                bindPrice = bindPriceManager.saveOrUpdate(bindPrice);
                result.add(bindPrice);
            }
        }
        return result;
    }

}

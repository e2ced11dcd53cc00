/*
 * Returns the "default"-group CaeAppPrice for each app id in the batch and creates and saves a new
 * record for any app id that has none. Results are added in the order of keys, so index i of the
 * result belongs to keys.get(i).
 */
package com.norvalio.main.graphql.loader.console;

import com.norvalio.main.api.model.billing.price.CaeAppPrice;
import com.norvalio.main.module.billing.price.CaeAppPriceManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class CaeAppPriceBatchLoader extends GraphQLBatchDataLoader<String, CaeAppPrice> {

    @Autowired
    private CaeAppPriceManager caeAppPriceManager;

    @Override
    public List<CaeAppPrice> queryData(List<String> keys) {
        List<CaeAppPrice> result = new ArrayList<>();
        List<CaeAppPrice> caeAppPrices = this.caeAppPriceManager.getByFilter("appId#IN#" + StringUtil.join(keys)+"_&_groupId#EQUAL#"+"default");
        Map<String, List<CaeAppPrice>> hashMap = caeAppPrices.stream().collect(Collectors.groupingBy(CaeAppPrice::getAppId));
        for (String key:keys) {
            if (hashMap.containsKey(key)) {
                // When several default rows exist for one app id, the first one in the query
                // result wins.
                result.add(hashMap.get(key).get(0));
            } else {
                CaeAppPrice rdAppPrice = new CaeAppPrice();
                // Only dprice is set to zero here, while the other package-price loaders also zero
                // price and mprice.
                rdAppPrice.setDprice(0D);
                rdAppPrice.setGroupId("default");
                rdAppPrice.setAppId(key);
                rdAppPrice = this.caeAppPriceManager.saveOrUpdate(rdAppPrice);
                result.add(rdAppPrice);
            }
        }
        return result;
    }

}

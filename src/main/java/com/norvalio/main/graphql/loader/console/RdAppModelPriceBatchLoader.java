/*
 * Loads the default-group price for each app-model id in a GraphQL batch, and creates a zero price
 * for any id that has none. queryData fetches every matching price in one manager query and groups
 * the rows by appId. It then walks the keys in order, so the returned list has exactly one entry
 * per key, in the same positions as the keys.
 */
package com.norvalio.main.graphql.loader.console;

import com.norvalio.main.api.model.billing.price.RdAppPrice;
import com.norvalio.main.module.billing.price.RdAppPriceManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class RdAppModelPriceBatchLoader extends GraphQLBatchDataLoader<String, RdAppPrice> {

    @Autowired
    private RdAppPriceManager rdAppPriceManager;

    @Override
    public List<RdAppPrice> queryData(List<String> keys) {
        List<RdAppPrice> result = new ArrayList<>();
        List<RdAppPrice> rdAppPrices = rdAppPriceManager.getByFilter("appId#IN#" + StringUtil.join(keys) + "_&_groupId#EQUAL#" + "default");
        // Grouping keeps every row for an app id, but the loop below uses only the first row in
        // the order the manager returned them.
        Map<String, List<RdAppPrice>> hashMap = rdAppPrices.stream().collect(Collectors.groupingBy(RdAppPrice::getAppId));
        for (String key : keys) {
            if (hashMap.containsKey(key)) {
                result.add(hashMap.get(key).get(0));
            } else {
                // When a key has no stored price, a default-group row with price and dprice of 0.0
                // is saved, and the object returned by saveOrUpdate is added to the result. For
                // example, keys [a, b] with only a priced give [a's stored price, new zero price
                // for b].
                RdAppPrice rdAppPrice = new RdAppPrice();
                rdAppPrice.setPrice(0.0);
                rdAppPrice.setDprice(0.0);
                rdAppPrice.setAppId(key);
                rdAppPrice.setGroupId("default");
                rdAppPrice = rdAppPriceManager.saveOrUpdate(rdAppPrice);
                result.add(rdAppPrice);
            }
        }
        return result;
    }
}

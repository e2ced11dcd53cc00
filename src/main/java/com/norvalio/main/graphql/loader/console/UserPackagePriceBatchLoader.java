/*
 * Returns the default-group UserPrice for each account id in a batch, and creates and saves a
 * zero-valued price for any account that has none. All prices come from a single query and are
 * grouped by accountId. The keys are then walked in order, so the result matches them one-to-one.
 */
package com.norvalio.main.graphql.loader.console;

import com.norvalio.main.api.model.billing.price.UserPrice;
import com.norvalio.main.module.billing.price.UserPriceManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class UserPackagePriceBatchLoader extends GraphQLBatchDataLoader<String, UserPrice> {

    @Autowired
    private UserPriceManager userPriceManager;

    @Override
    public List<UserPrice> queryData(List<String> keys) {
        List<UserPrice> result = new ArrayList<>();
        List<UserPrice> userPrices = userPriceManager.getByFilter(
                "accountId#IN#" + StringUtil.join(keys) +
                        "_&_groupId#EQUAL#" + "default");
        Map<String, List<UserPrice>> hashMap = userPrices.stream().collect(Collectors.groupingBy(UserPrice::getAccountId));
        for (String key : keys) {
            if (hashMap.containsKey(key)) {
                // If an account has several default-group rows, only the first one returned is
                // used.
                result.add(hashMap.get(key).get(0));
            } else {
                // For a missing account, price, mprice and dprice all start at 0.0 in group
                // default, and the object returned by saveOrUpdate is added. For example, keys
                // [u1, u2] with only u1 priced give [u1's stored price, new zero price for u2].
                UserPrice bindPrice = new UserPrice();
                bindPrice.setPrice(0.0);
                bindPrice.setMprice(0.0);
                bindPrice.setDprice(0.0);
                bindPrice.setAccountId(key);
                bindPrice.setGroupId("default");
                bindPrice = userPriceManager.saveOrUpdate(bindPrice);
                result.add(bindPrice);
            }
        }
        return result;
    }
}

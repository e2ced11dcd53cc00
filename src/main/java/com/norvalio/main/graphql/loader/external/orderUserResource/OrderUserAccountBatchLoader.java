/*
 * Batch-loads one Account per key in a single filtered manager query that matches every key
 * against account targetId values. The accounts come back in a list aligned with the incoming key
 * order, with null in the slot of any key that has no match.
 */
package com.norvalio.main.graphql.loader.external.orderUserResource;

import com.norvalio.main.api.model.billing.account.Account;
import com.norvalio.main.module.billing.AccountManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class OrderUserAccountBatchLoader extends GraphQLBatchDataLoader<String, Account> {


    @Autowired
    private AccountManager accountManager;

    @Override
    public List<Account> queryData(List<String> keys) {
        List<Account> result = new ArrayList<>();
        List<Account> accounts = accountManager.getByFilter("targetId#IN#" + StringUtil.join(keys));
        // Grouping keeps accounts in the manager's returned order, so get(0) below picks the first
        // account when several share a targetId.
        Map<String, List<Account>> listMap = accounts.stream().collect(Collectors.groupingBy(Account::getTargetId));
        for (String key : keys) {
            if (listMap.containsKey(key)) {
                result.add(listMap.get(key).get(0));
            } else {
                // Adding null keeps positions aligned; for keys [a, b] with accounts only for b,
                // the result is [null, b's account].
                result.add(null);
            }
        }
        return result;
    }
}

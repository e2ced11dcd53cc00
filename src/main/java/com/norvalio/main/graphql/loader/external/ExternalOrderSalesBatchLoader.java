/*
 * Resolves users by id for a batch of keys, returning one User or null per key in key order. Users
 * are fetched in one id-filtered query, indexed by id in a HashMap, and then read back key by key.
 */
package com.norvalio.main.graphql.loader.external;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

@GraphQLDataLoader
public class ExternalOrderSalesBatchLoader extends GraphQLBatchDataLoader<String, User> {
    @Lazy
    @Autowired
    private UserManager userManager;

    @Override
    public List<User> queryData(List<String> keys) {
        List<User> result = new ArrayList<>();

        List<User> users = userManager.getByFilter("id#IN#" + StringUtil.join(keys));

        Map<String, User> caches = new HashMap<>();
        for (User user : users) {
            caches.put(user.getId(), user);
        }

        for (String key : keys) {
            // A key with no matching user adds null, and a repeated key gets the same User each
            // time.
            result.add(caches.get(key));
        }

        return result;
    }
}

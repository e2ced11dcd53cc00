/*
 * Looks up users by id for each key in a batch and returns them aligned with the keys, with null
 * where none matches. The steps match ExternalOrderSalesBatchLoader: one getByFilter call on id, a
 * HashMap keyed by user id, then one read per key.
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
public class ExternalOrderServicesBatchLoader extends GraphQLBatchDataLoader<String, User> {
    @Lazy
    @Autowired
    private UserManager userManager;

    @Override
    public List<User> queryData(List<String> keys) {
        List<User> result = new ArrayList<>();

        List<User> users = userManager.getByFilter("id#IN#" + StringUtil.join(keys));

        Map<String, User> caches = new HashMap<>();
        for (User user : users) {
            // If the returned users contain duplicate ids, only the last one put remains in the
            // map.
            caches.put(user.getId(), user);
        }

        for (String key : keys) {
            result.add(caches.get(key));
        }

        return result;
    }
}

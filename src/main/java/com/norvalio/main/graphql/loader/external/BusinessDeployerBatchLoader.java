/*
 * Turns deployer user ids into User objects with one getByFilter query on id. It indexes the users
 * by id and then builds the result itself by walking the keys, without using convertResult.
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

/**
 * 订单表通过部署人的id获取部署人的对象
 */
@GraphQLDataLoader
public class BusinessDeployerBatchLoader extends GraphQLBatchDataLoader<String, User> {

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
        // Iterating the keys, not the users, keeps the result the same length and order as keys.
        // For keys [u1, u9] where only u1 exists, the result is [User u1, null], and a repeated
        // key gets the same User twice.
        for (String key : keys) {
            result.add(caches.get(key));
        }
        return result;

    }
}

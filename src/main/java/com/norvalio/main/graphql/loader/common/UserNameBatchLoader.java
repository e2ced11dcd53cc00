/*
 * Maps a batch of user ids to usernames with one manager lookup, keeping only the username of each
 * matched user.
 */
package com.norvalio.main.graphql.loader.common;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

/**
 * Resolves the user name of each user id with one query; null where no user matches.
 */
@GraphQLDataLoader
public class UserNameBatchLoader extends GraphQLBatchDataLoader<String, String> {

    /**
     * A lazy proxy, so the UserManager bean is looked up on first call rather than when this
     * loader is created.
     */
    @Lazy
    @Autowired
    private UserManager userManager;

    @Override
    public List<String> queryData(List<String> keys) {
        List<User> users = userManager.getByFilter("id#IN#" + StringUtil.join(keys));
        Map<String, String> dataMap = new HashMap<>();
        for (User user : users) {
            // Keyed by id so convertResult can match each name to its key; a repeated id keeps the
            // last row's name, and null is passed for keys with no user.
            dataMap.put(user.getId(), user.getUsername());
        }
        return convertResult(keys, dataMap, null);
    }
}

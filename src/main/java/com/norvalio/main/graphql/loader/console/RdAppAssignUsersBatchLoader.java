/*
 * Does the same two-query join as the group loader, but for users. The UserApp links for the batch
 * of app ids are loaded first, then the users they name. Each app id is mapped to the users found
 * for its links, in link order, and the map goes to convertResult with an empty list as the third
 * argument.
 */
package com.norvalio.main.graphql.loader.console;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.resource.UserApp;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.resource.UserAppManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

@GraphQLDataLoader
public class RdAppAssignUsersBatchLoader extends GraphQLBatchDataLoader<String, List<User>> {

    @Autowired
    private UserAppManager userAppManager;
    @Lazy
    @Autowired
    private UserManager userManager;

    @Override
    public List<List<User>> queryData(List<String> keys) {
        List<UserApp> userApps = this.userAppManager.getByFilter("appId#IN#" + StringUtil.join(keys));
        Map<String, List<UserApp>> userAppMap = userApps.stream().collect(Collectors.groupingBy(UserApp::getAppId));
        // No de-duplication happens here, so a user assigned to several apps in the batch is
        // listed once per link in this filter.
        List<User> users = this.userManager.getByFilter("id#IN#" + StringUtil.join(userApps.stream().map(ua -> ua.getUserId()).collect(Collectors.toList())));
        Map<String, List<User>> userMap = users.stream().collect(Collectors.groupingBy(User::getId));
        Map<String, List<User>> dataMap = new HashMap<>();
        for (String key : userAppMap.keySet()) {
            List<User> usersArry = new ArrayList<>();
            for (UserApp ua : userAppMap.get(key)) {
                // A link to a user the second query did not return is skipped. For example, links
                // to u1 and u2 with only u1 found give the list [u1].
                if (userMap.containsKey(ua.getUserId())) {
                    usersArry.add(userMap.get(ua.getUserId()).get(0));
                }
            }
            dataMap.put(key, usersArry);
        }
        return convertResult(keys, dataMap, new ArrayList<>());
    }
}

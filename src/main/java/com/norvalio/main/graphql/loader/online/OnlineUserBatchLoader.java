/*
 * Loads the OnlineUser rows of each online server id in a batch: one getByFilter call on
 * onlineServerId fetches them, they are grouped by that id, and the keys are walked in order to
 * return each server's full user list.
 */
package com.norvalio.main.graphql.loader.online;

import com.norvalio.main.api.model.online.OnlineUser;
import com.norvalio.main.module.online.OnlineUserManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class OnlineUserBatchLoader extends GraphQLBatchDataLoader<String, List<OnlineUser>> {

    @Autowired
    private OnlineUserManager onlineUserManager;

    @Override
    public List<List<OnlineUser>> queryData(List<String> keys) {
        List<OnlineUser> onlineUsers = onlineUserManager.getByFilter("onlineServerId#IN#" + StringUtil.join(keys));
        Map<String, List<OnlineUser>> hashMap = onlineUsers.stream()
                .collect(Collectors.groupingBy(OnlineUser::getOnlineServerId));
        List<List<OnlineUser>> result = new ArrayList<>();
        for (String key : keys) {
            if (hashMap.containsKey(key)) {
                // The whole group is returned, not just its first element, so a server with two
                // users gets both.
                result.add(hashMap.get(key));
                continue;
            }
            // A server with no users gets a new empty list instead of null, e.g. keys [s1, s2]
            // with users only on s1 give [[u1, u2], []].
            result.add(new ArrayList<>());
        }
        return result;
    }
}

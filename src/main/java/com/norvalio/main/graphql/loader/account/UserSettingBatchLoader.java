/*
 * Batch-loads user settings for the requested user ids in one query. The settings are grouped by
 * user id, and the inherited convertResult receives the keys, the grouped map and a fresh empty
 * list.
 */
package com.norvalio.main.graphql.loader.account;

import com.norvalio.main.api.model.account.UserSetting;
import com.norvalio.main.module.account.UserSettingManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class UserSettingBatchLoader extends GraphQLBatchDataLoader<String, List<UserSetting>> {
    @Autowired
    private UserSettingManager userSettingManager;


    @Override
    public List<List<UserSetting>> queryData(List<String> keys) {
        List<UserSetting> userSettings = this.userSettingManager.getByFilter("userId#IN#" + StringUtil.join(keys));
        // A user with no settings has no entry in this map, and groupingBy keeps each user's
        // settings in query order.
        Map<String, List<UserSetting>> userSettingMap = userSettings.stream().collect(Collectors.groupingBy(UserSetting::getUserId));
        return convertResult(keys, userSettingMap, new ArrayList<>());
    }
}

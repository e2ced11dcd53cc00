/*
 * Returns the active users of each group id, found by one query that combines the groupId list
 * with active equal to true, then grouped by getGroupId.
 */
package com.norvalio.main.graphql.loader.account;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.SpringContextHelper;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@GraphQLDataLoader
public class GroupUsersBatchLoader extends GraphQLBatchDataLoader<String, List<User>> {

    /**
     * UserManager is looked up from the Spring context on each call instead of being injected into
     * a field.
     */
    @Override
    public List<List<User>> queryData(List<String> keys) {
        //groupId作为key，批量进行数据查询,返回一个对应List,要求返回的顺序与key一致
        UserManager userManager = SpringContextHelper.getBean(UserManager.class);

        // The query filters out inactive users, so a group whose users are all inactive gets no
        // map entry.
        List<User> users = userManager.getByFilter("groupId#IN#" + StringUtil.join(keys) + "_&_active#EQUAL#true");
        Map<String, List<User>> userMap = users.stream().collect(Collectors.groupingBy(User::getGroupId));
        return convertResult(keys, userMap, new ArrayList<>());
    }
}

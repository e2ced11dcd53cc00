/*
 * Groups the users of each org in a batch. The UserManager, looked up from the Spring context on
 * each call, returns all users whose orgId is among the keys. These users are grouped by orgId and
 * passed to convertResult with an empty-list third argument.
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
public class OrgUsersBatchLoader extends GraphQLBatchDataLoader<String, List<User>> {

    @Override
    public List<List<User>> queryData(List<String> keys) {

        UserManager userManager = SpringContextHelper.getBean(UserManager.class);
        List<User> userList = userManager.getByFilter("orgId#IN#" + StringUtil.join(keys));
        // The map is keyed by org id, and each value lists that org's users in the order the query
        // returned them.
        Map<String, List<User>> roleUserMap = userList.stream().collect(Collectors.groupingBy(User::getOrgId));
        return convertResult(keys, roleUserMap, new ArrayList<>());

    }
}

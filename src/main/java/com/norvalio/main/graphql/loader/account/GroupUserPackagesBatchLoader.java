/*
 * Resolves group ids to UserPackage entities via GroupAccount rows. One query fetches the accounts
 * of all groups, a second fetches the packages those accounts point to, and a loop joins them per
 * key. The output has exactly one entry per key, in key order.
 */
package com.norvalio.main.graphql.loader.account;

import com.norvalio.main.api.model.common.IdColumn;
import com.norvalio.main.api.model.console.UserPackage;
import com.norvalio.main.api.model.resource.GroupAccount;
import com.norvalio.main.module.console.UserPackageManager;
import com.norvalio.main.module.resource.GroupAccountManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class GroupUserPackagesBatchLoader extends GraphQLBatchDataLoader<String, List<UserPackage>> {
    @Autowired
    private GroupAccountManager groupAccountManager;
    @Autowired
    private UserPackageManager userPackageManager;

    @Override
    public List<List<UserPackage>> queryData(List<String> keys) {
        List<GroupAccount> groupAccounts = groupAccountManager.getByFilter("groupId#IN#" + StringUtil.join(keys));
        // Package ids come from every account, repeats included, so one query covers all groups.
        List<UserPackage> userPackages = userPackageManager.getByFilter("id#IN#" + StringUtil.join(groupAccounts.stream().map(g -> g.getUserPackageId()).collect(Collectors.toList())));

        Map<String, List<GroupAccount>> groupAccountsMap = groupAccounts.stream().collect(Collectors.groupingBy(GroupAccount::getGroupId));
        // Each id maps to a list, and only element 0 is read below.
        Map<String, List<UserPackage>> userPackagesMap = userPackages.stream().collect(Collectors.groupingBy(IdColumn::getId));
        List<List<UserPackage>> result = new ArrayList<>();
        for (String key : keys) {
            // A group without accounts gets an empty list, and accounts whose package was not
            // found are skipped. For example, with keys [g1, g2] where g2 has two accounts both
            // pointing to p1, and p1 is found, the result is [[], [p1, p1]].
            if (groupAccountsMap.containsKey(key)) {
                List<GroupAccount> groupGroupAccount = groupAccountsMap.get(key);
                List<UserPackage> groupUserPackages = new ArrayList<>();
                for (GroupAccount ga : groupGroupAccount) {
                    if (userPackagesMap.containsKey(ga.getUserPackageId())) {
                        groupUserPackages.add(userPackagesMap.get(ga.getUserPackageId()).get(0));
                    }
                }
                result.add(groupUserPackages);
            } else {
                result.add(new ArrayList<>());
            }

        }

        return result;
    }
}

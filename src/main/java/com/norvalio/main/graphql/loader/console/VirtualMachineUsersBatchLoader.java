/*
 * Resolves the users linked to each VM id in a batch through UserVm join rows. queryData loads the
 * join rows for every VM id, then loads the users they name in a second query and indexes those
 * users by id. It groups the join rows by vmId and turns each group into its users before passing
 * the map to convertResult with an empty list.
 */
package com.norvalio.main.graphql.loader.console;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.resource.UserVm;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.resource.UserVmManager;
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
public class VirtualMachineUsersBatchLoader extends GraphQLBatchDataLoader<String, List<User>> {
    @Autowired
    private UserVmManager userVmManager;
    @Autowired
    @Lazy
    private UserManager userManager;

    @Override
    public List<List<User>> queryData(List<String> keys) {
        List<UserVm> userVms = userVmManager.getByFilter("vmId#IN#" + StringUtil.join(keys));
        // The user ids come straight from the join rows, so an id repeated across several VMs
        // appears repeatedly in this filter.
        List<User> users = userManager.getByFilter("id#IN#" + StringUtil.join(userVms.stream().map(up -> up.getUserId()).collect(Collectors.toList())));
        Map<String, User> userMap = new HashMap<>();
        for (User user : users) {
            userMap.put(user.getId(), user);
        }
        Map<String, List<UserVm>> upMap = userVms.stream().collect(Collectors.groupingBy(UserVm::getVmId));
        Map<String, List<User>> dataMap = new HashMap<>();
        // Only VMs that have at least one join row get a map entry.
        for (String key : upMap.keySet()) {
            // Each join row becomes zero or one user. A row whose userId matched no loaded user is
            // skipped, so a VM's list can be shorter than its join rows. For example, VM v with
            // rows for u1 and u9, where only u1 is found, maps to [u1].
            dataMap.put(key, upMap.get(key).stream().flatMap(up -> {
                List<User> result = new ArrayList<>();
                if (userMap.containsKey(up.getUserId())) {
                    result.add(userMap.get(up.getUserId()));
                }
                return result.stream();
            }).collect(Collectors.toList()));
        }
        return convertResult(keys, dataMap, new ArrayList<>());
    }
}

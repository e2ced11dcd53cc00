/*
 * Resolves the virtual machines each user in a batch is linked to, using the user-vm link rows.
 * The links for all ids are read first, then the machines whose ids those links carry. Links are
 * grouped by user and machines by id, and the result is assembled in the order of the input ids,
 * one list per id.
 */
package com.norvalio.main.graphql.loader.account;

import com.norvalio.main.api.model.console.VirtualMachine;
import com.norvalio.main.api.model.resource.UserVm;
import com.norvalio.main.module.console.VirtualMachineManager;
import com.norvalio.main.module.resource.UserVmManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class UserVirtualMachineBatchLoader extends GraphQLBatchDataLoader<String, List<VirtualMachine>> {
    @Autowired
    private VirtualMachineManager virtualMachineManager;
    @Autowired
    private UserVmManager userVmManager;

    @Override
    public List<List<VirtualMachine>> queryData(List<String> userIds) {
        List<UserVm> userVms = userVmManager.getByFilter("userId#IN#" + StringUtil.join(userIds));
        // The id list is built from every link's vmId, so the whole batch costs two queries
        // however many users it holds.
        List<VirtualMachine> virtualMachines = virtualMachineManager.getByFilter("id#IN#" + StringUtil.join(userVms.stream().map(uw -> uw.getVmId()).collect(Collectors.toList())));
        Map<String, List<UserVm>> userVmMap = userVms.stream().collect(Collectors.groupingBy(UserVm::getUserId));
        Map<String, List<VirtualMachine>> vmMap = virtualMachines.stream().collect(Collectors.groupingBy(VirtualMachine::getId));
        List<List<VirtualMachine>> result = new ArrayList<>();
        for (String key : userIds) {
            if (userVmMap.containsKey(key)) {
                List<UserVm> groupUserVm = userVmMap.get(key);
                List<VirtualMachine> groupVms = new ArrayList<>();
                for (UserVm uw : groupUserVm) {
                    if (vmMap.containsKey(uw.getVmId())) {
                        // Only the first machine with that id is used. A link whose machine was
                        // not returned is skipped, and a user with no links gets an empty list.
                        groupVms.add(vmMap.get(uw.getVmId()).get(0));
                    }
                }
                result.add(groupVms);
            } else {
                result.add(new ArrayList<>());
            }
        }
        return result;
    }
}

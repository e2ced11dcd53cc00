/*
 * Resolves the physics servers each user in a batch is linked to, using two queries. The first
 * reads the user-server link rows for all ids, and the second reads the servers named by those
 * links' app server ids. Both results are grouped in memory and walked in the order of the input
 * ids, so the returned list has one entry per id in the same position.
 */
package com.norvalio.main.graphql.loader.account;

import com.norvalio.main.api.model.console.PhysicsServer;
import com.norvalio.main.api.model.resource.UserPhysicsServer;
import com.norvalio.main.module.console.PhysicsServerManager;
import com.norvalio.main.module.resource.UserPhysicsServerManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class UserPhysicsServerBatchLoader extends GraphQLBatchDataLoader<String, List<PhysicsServer>> {
    @Autowired
    private PhysicsServerManager physicsServerManager;
    @Autowired
    private UserPhysicsServerManager userPhysicsServerManager;

    /**
     * A user with no links gets an empty list, and a link whose server was not returned is
     * skipped. For ids [u1,u2], with links u1->s1 and u1->s9 where only s1 exists, the result is
     * [[s1],[]].
     */
    @Override
    public List<List<PhysicsServer>> queryData(List<String> userIds) {
        List<UserPhysicsServer> userVms = userPhysicsServerManager.getByFilter("userId#IN#" + StringUtil.join(userIds));
        List<PhysicsServer> virtualMachines = physicsServerManager.getByFilter("id#IN#" + StringUtil.join(userVms.stream().map(uw -> uw.getAppServerId()).collect(Collectors.toList())));
        Map<String, List<UserPhysicsServer>> userVmMap = userVms.stream().collect(Collectors.groupingBy(UserPhysicsServer::getUserId));
        Map<String, List<PhysicsServer>> vmMap = virtualMachines.stream().collect(Collectors.groupingBy(PhysicsServer::getId));
        List<List<PhysicsServer>> result = new ArrayList<>();
        for (String key : userIds) {
            if (userVmMap.containsKey(key)) {
                List<UserPhysicsServer> groupUserVm = userVmMap.get(key);
                List<PhysicsServer> groupVms = new ArrayList<>();
                for (UserPhysicsServer uw : groupUserVm) {
                    if (vmMap.containsKey(uw.getAppServerId())) {
                        // Only the first server in each id group is taken. A user linked twice to
                        // the same server gets that server twice.
                        groupVms.add(vmMap.get(uw.getAppServerId()).get(0));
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

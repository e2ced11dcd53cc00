/*
 * Works in two queries and an in-memory join: first the link rows for all keys, then the
 * WiseServer rows named by their wiseServerIds. The loop builds one list per key in key order, so
 * the result size always equals keys.size(), without using convertResult.
 */
package com.norvalio.main.graphql.loader.account;

import com.norvalio.main.api.model.common.IdColumn;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.resource.UserNorvaLio;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.resource.UserNorvaLioManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Resolves group ids to WiseServer entities through UserNorvaLio rows whose targetId is the group
 * id.
 */
@GraphQLDataLoader
public class GroupWiseServerBatchLoader extends GraphQLBatchDataLoader<String, List<WiseServer>> {
    @Autowired
    private WiseServerManager wiseServerManager;
    @Autowired
    private UserNorvaLioManager userNorvaLioManager;

    @Override
    public List<List<WiseServer>> queryData(List<String> keys) {
        List<UserNorvaLio> userWiseClouds = userNorvaLioManager.getByFilter("targetId#IN#" + StringUtil.join(keys));
        // Ids are taken from every link row, duplicates included.
        List<WiseServer> wiseServers = wiseServerManager.getByFilter("id#IN#" + StringUtil.join(userWiseClouds.stream().map(uw1 -> uw1.getWiseServerId()).collect(Collectors.toList())));

        Map<String, List<UserNorvaLio>> userWiseCloudsMap = userWiseClouds.stream().collect(Collectors.groupingBy(UserNorvaLio::getTargetId));
        // Grouping by id yields lists, and only the first element of each is used when joining.
        Map<String, List<WiseServer>> wiseServersMap = wiseServers.stream().collect(Collectors.groupingBy(IdColumn::getId));
        List<List<WiseServer>> result = new ArrayList<>();
        for (String key : keys) {
            // A key with no link rows gets an empty list, so positions match keys.
            if (userWiseCloudsMap.containsKey(key)) {
                List<UserNorvaLio> groupUserNorvaLio = userWiseCloudsMap.get(key);
                List<WiseServer> groupWiseServers = new ArrayList<>();
                for (UserNorvaLio uw : groupUserNorvaLio) {
                    // Links that point to a server that was not returned are skipped. For example,
                    // with keys [g1, g2], links g1→s1, g2→s2 and g2→s1, and only s1 found, the
                    // result is [[s1], [s1]].
                    if (wiseServersMap.containsKey(uw.getWiseServerId())) {
                        groupWiseServers.add(wiseServersMap.get(uw.getWiseServerId()).get(0));
                    }
                }
                result.add(groupWiseServers);
            } else {
                result.add(new ArrayList<>());
            }

        }

        return result;
    }
}

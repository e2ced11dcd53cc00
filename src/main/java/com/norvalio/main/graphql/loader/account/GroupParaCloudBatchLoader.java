/*
 * Resolves group ids to ParaCloud entities through UserParaCloud link rows whose targetId is the
 * key. It runs one query for the links and one for the ParaCloud rows they reference, then joins
 * them in memory. It builds the result list itself, with one entry per key in key order.
 */
package com.norvalio.main.graphql.loader.account;

import com.norvalio.main.api.model.common.IdColumn;
import com.norvalio.main.api.model.paracloud.ParaCloud;
import com.norvalio.main.api.model.resource.UserParaCloud;
import com.norvalio.main.module.paracloud.ParaCloudManager;
import com.norvalio.main.module.resource.UserParaCloudManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class GroupParaCloudBatchLoader extends GraphQLBatchDataLoader<String, List<ParaCloud>> {

    @Autowired
    private ParaCloudManager paraCloudManager;
    @Autowired
    private UserParaCloudManager userParaCloudManager;

    @Override
    public List<List<ParaCloud>> queryData(List<String> keys) {
        List<UserParaCloud> userWiseClouds = userParaCloudManager.getByFilter("targetId#IN#" + StringUtil.join(keys));
        // The id list is built from every link's paraCloudId, repeats included.
        List<ParaCloud> wiseServers = paraCloudManager.getByFilter("id#IN#" + StringUtil.join(userWiseClouds.stream().map(uw1 -> uw1.getParaCloudId()).collect(Collectors.toList())));

        Map<String, List<UserParaCloud>> userWiseCloudsMap = userWiseClouds.stream().collect(Collectors.groupingBy(UserParaCloud::getTargetId));
        // Grouping by id gives a list per id, and the loop reads only its first element.
        Map<String, List<ParaCloud>> wiseServersMap = wiseServers.stream().collect(Collectors.groupingBy(IdColumn::getId));
        List<List<ParaCloud>> result = new ArrayList<>();
        for (String key : keys) {
            // A key with no link rows gets an empty list, so the result stays aligned with keys.
            // For example, with keys [g1, g2] and links g1→c1 and g1→c2 where c2 is not found, the
            // result is [[c1], []].
            if (userWiseCloudsMap.containsKey(key)) {
                List<UserParaCloud> groupUserNorvaLio = userWiseCloudsMap.get(key);
                List<ParaCloud> groupWiseServers = new ArrayList<>();
                for (UserParaCloud uw : groupUserNorvaLio) {
                    if (wiseServersMap.containsKey(uw.getParaCloudId())) {
                        groupWiseServers.add(wiseServersMap.get(uw.getParaCloudId()).get(0));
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

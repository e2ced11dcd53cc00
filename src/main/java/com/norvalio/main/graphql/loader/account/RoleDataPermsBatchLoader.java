/*
 * Loads the DataPerm records of each role in a batch. One query fetches every record whose roleId
 * is among the keys, and groupingBy splits them per role in query order. convertResult then
 * receives the keys, the groups and an empty-list third argument.
 */
package com.norvalio.main.graphql.loader.account;

import com.norvalio.main.api.model.account.dataperm.DataPerm;
import com.norvalio.main.module.account.dataperm.DataPermManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class RoleDataPermsBatchLoader extends GraphQLBatchDataLoader<String, List<DataPerm>> {

    @Autowired
    private DataPermManager dataPermManager;

    @Override
    public List<List<DataPerm>> queryData(List<String> keys) {

        List<DataPerm> dataPermList = dataPermManager.getByFilter("roleId#IN#" + StringUtil.join(keys));
        // A role with no data perms gets no map entry here, so what it receives is left to
        // convertResult and its third argument.
        Map<String, List<DataPerm>> dataMap = dataPermList.stream().collect(Collectors.groupingBy(DataPerm::getRoleId));
        return convertResult(keys, dataMap, new ArrayList<>());
    }
}

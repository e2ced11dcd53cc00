/*
 * Collects the child orgs of each org in a batch. One query returns every org whose parent is
 * among the keys, the results are grouped by parent id, and convertResult gets the keys, the
 * groups and an empty-list third argument.
 */
package com.norvalio.main.graphql.loader.account;

import com.norvalio.main.api.model.account.Org;
import com.norvalio.main.module.account.OrgManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class OrgSubOrgsBatchLoader extends GraphQLBatchDataLoader<String, List<Org> > {

    @Autowired
    private OrgManager orgManager;

    @Override
    public List<List<Org>> queryData(List<String> keys) {

        List<Org> dataList = orgManager.getByFilter("parent#IN#" + StringUtil.join(keys));
        // Collectors.groupingBy rejects a null classification key with a NullPointerException, so
        // every returned org must carry a non-null parent.
        Map<String, List<Org>> dataMap = dataList.stream().collect(Collectors.groupingBy(Org::getParent));
        return convertResult(keys, dataMap, new ArrayList<>());

    }
}

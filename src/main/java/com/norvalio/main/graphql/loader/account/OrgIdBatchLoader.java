/*
 * Resolves a batch of org ids to single Org records with one id#IN# query. The results are indexed
 * by id in a HashMap, and the keys, that map and a null third argument go to convertResult.
 */
package com.norvalio.main.graphql.loader.account;

import com.norvalio.main.api.model.account.Org;
import com.norvalio.main.module.account.OrgManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class OrgIdBatchLoader extends GraphQLBatchDataLoader<String, Org> {

    @Autowired
    private OrgManager orgManager;

    @Override
    public List<Org> queryData(List<String> orgIds) {
        List<Org> orgs = orgManager.getByFilter("id#IN#" + StringUtil.join(orgIds));
        Map<String, Org> dataMap = new HashMap<>();
        for (Org org : orgs) {
            dataMap.put(org.getId(), org);
        }

        // Each key stands for one Org, so null is passed as the third argument, where the list
        // loaders pass an empty list.
        return convertResult(orgIds, dataMap, null);
    }
}

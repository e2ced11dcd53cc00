/*
 * Resolves parent org ids to their Org records. One query fetches every org whose id is among the
 * keys, the results are indexed by id, and convertResult receives the keys, that map and a null
 * third argument.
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
public class OrgParentBatchLoader extends GraphQLBatchDataLoader<String, Org> {

    @Autowired
    private OrgManager orgManager;

    @Override
    public List<Org> queryData(List<String> parentIds) {
        List<Org> orgs = orgManager.getByFilter("id#IN#" + StringUtil.join(parentIds));
        Map<String, Org> dataMap = new HashMap<>();
        for (Org org : orgs) {
            // A parent id with no matching org gets no map entry, and an org returned twice keeps
            // its later copy.
            dataMap.put(org.getId(), org);
        }

        return convertResult(parentIds, dataMap, null);
    }
}

/*
 * Resolves a batch of business ids to single Business records with one id#IN# query on
 * BusinessManager. The results are indexed by id, and the keys, the map and a null third argument
 * go to convertResult.
 */
package com.norvalio.main.graphql.loader.account;

import com.norvalio.main.api.model.account.Business;
import com.norvalio.main.module.account.BusinessManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class PermBussBatchLoader extends GraphQLBatchDataLoader<String, Business> {

    @Autowired
    private BusinessManager businessManager;

    @Override
    public List<Business> queryData(List<String> bussIds) {
        List<Business> businesses = businessManager.getByFilter("id#IN#" + StringUtil.join(bussIds));
        Map<String, Business> dataMap = new HashMap<>();
        for (Business b : businesses) {
            // A business id missing from the query result gets no entry, and the same id returned
            // twice keeps the later record.
            dataMap.put(b.getId(), b);
        }

        return convertResult(bussIds, dataMap, null);
    }
}

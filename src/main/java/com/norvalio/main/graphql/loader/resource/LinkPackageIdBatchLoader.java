/*
 * Resolves a batch of LinkPackage ids in one manager call and indexes the rows by id so
 * convertResult can match them to the keys.
 */
package com.norvalio.main.graphql.loader.resource;

import com.norvalio.main.api.model.console.LinkPackage;
import com.norvalio.main.module.console.LinkPackageManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Fetches the LinkPackage for each id in one query; null where none matches.
 */
@GraphQLDataLoader
public class LinkPackageIdBatchLoader extends GraphQLBatchDataLoader<String, LinkPackage> {

    @Autowired
    private LinkPackageManager linkPackageManager;

    @Override
    public List<LinkPackage> queryData(List<String> keys) {
        // One filter carries every key, so the manager is queried once per batch.
        List<LinkPackage> rows = linkPackageManager.getByFilter("id#IN#" + StringUtil.join(keys));
        Map<String, LinkPackage> dataMap = new HashMap<>();
        for (LinkPackage row : rows) {
            // A duplicate id leaves only the last row; ids without a row take the null passed
            // below.
            dataMap.put(row.getId(), row);
        }
        return convertResult(keys, dataMap, null);
    }
}

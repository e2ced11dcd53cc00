/*
 * Resolves a batch of UserPackage ids with one filtered lookup through UserPackageManager, indexes
 * the returned rows by id and passes that index with the original keys to convertResult.
 */
package com.norvalio.main.graphql.loader.resource;

import com.norvalio.main.api.model.console.UserPackage;
import com.norvalio.main.module.console.UserPackageManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Fetches the UserPackage for each id in one query; null where none matches.
 */
@GraphQLDataLoader
public class UserPackageIdBatchLoader extends GraphQLBatchDataLoader<String, UserPackage> {

    @Autowired
    private UserPackageManager userPackageManager;

    @Override
    public List<UserPackage> queryData(List<String> keys) {
        List<UserPackage> rows = userPackageManager.getByFilter("id#IN#" + StringUtil.join(keys));
        // Keyed by row id, so rows are matched to keys whatever order they come back in; if two
        // rows share an id, the later one overwrites the earlier.
        Map<String, UserPackage> dataMap = new HashMap<>();
        for (UserPackage row : rows) {
            dataMap.put(row.getId(), row);
        }
        return convertResult(keys, dataMap, null);
    }
}

/*
 * Resolves ids to LinkPackage records in one filter query. It indexes the records by id and
 * returns a list that follows the requested keys, with null for a key that has no record. The
 * output has the same size and order as the input keys.
 */
package com.norvalio.main.graphql.loader.external;

import com.norvalio.main.api.model.common.IdColumn;
import com.norvalio.main.api.model.console.LinkPackage;
import com.norvalio.main.module.console.LinkPackageManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class OrderLinkBatchLoader extends GraphQLBatchDataLoader<String, LinkPackage> {

    @Autowired
    private LinkPackageManager linkPackageManager;

    @Override
    public List<LinkPackage> queryData(List<String> keys) {
        List<LinkPackage> linkPackages = linkPackageManager.getByFilter("id#IN#" + StringUtil.join(keys));
        // If several records share an id, they land in one group and only the first of them is
        // returned.
        Map<String, List<LinkPackage>> hashMap = linkPackages.stream().collect(Collectors.groupingBy(IdColumn::getId));

        List<LinkPackage> result = new ArrayList<>();
        // The loop walks the keys, not the query result, so records that match no key are dropped
        // and unmatched keys become null.
        for (String id : keys) {
            if (hashMap.containsKey(id)) {
                result.add(hashMap.get(id).get(0));
            } else {
                result.add(null);
            }
        }
        return result;
    }
}

/*
 * Resolves LinkPackage records for a batch of ids in one getByFilter query and returns them in the
 * same order as the keys, null where none exists.
 */
package com.norvalio.main.graphql.loader.combo;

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
public class ComboLinkBatchLoader extends GraphQLBatchDataLoader<String, LinkPackage> {

    @Autowired
    private LinkPackageManager linkPackageManager;

    @Override
    public List<LinkPackage> queryData(List<String> keys) {

        List<LinkPackage> linkPackages = linkPackageManager.getByFilter("id#IN#" + StringUtil.join(keys));
        // Keying by id turns the per-key search into a map lookup; duplicate ids in the query
        // result collapse to their first record.
        Map<String, List<LinkPackage>> hashMap = linkPackages.stream().collect(Collectors.groupingBy(IdColumn::getId));
        List<LinkPackage> result = new ArrayList<>();
        // Each key adds exactly one element, keeping positions aligned with the input.
        for (String key : keys) {
            if (hashMap.containsKey(key)) {
                result.add(hashMap.get(key).get(0));
            } else {
                result.add(null);
            }
        }
        return result;
    }
}

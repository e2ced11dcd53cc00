/*
 * Resolves BindPackage records by id for a batch of keys through one getByFilter query, returning
 * exactly one entry per key in key order.
 */
package com.norvalio.main.graphql.loader.combo;

import com.norvalio.main.api.model.common.IdColumn;
import com.norvalio.main.api.model.console.BindPackage;
import com.norvalio.main.module.console.BindPackageManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class ComboBindBatchLoader extends GraphQLBatchDataLoader<String, BindPackage> {

    @Autowired
    private BindPackageManager BindPackageManager;

    @Override
    public List<BindPackage> queryData(List<String> keys) {

        List<BindPackage> BindPackages = BindPackageManager.getByFilter("id#IN#" + StringUtil.join(keys));
        // Records are keyed by id via IdColumn::getId; only the first record for an id is used
        // later.
        Map<String, List<BindPackage>> hashMap = BindPackages.stream().collect(Collectors.groupingBy(IdColumn::getId));
        List<BindPackage> result = new ArrayList<>();
        for (String key : keys) {
            if (hashMap.containsKey(key)) {
                result.add(hashMap.get(key).get(0));
            } else {
                // A key with no stored record gets null, so the result size always equals the
                // number of keys.
                result.add(null);
            }
        }
        return result;
    }
}

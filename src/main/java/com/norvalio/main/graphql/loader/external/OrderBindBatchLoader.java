/*
 * Loads BindPackage records by id for a batch of keys in one query. The packages are grouped by
 * IdColumn::getId, and the keys are walked in order. Each key takes the first package in its
 * group, or null, so the result lines up one to one with the keys.
 */
package com.norvalio.main.graphql.loader.external;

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
public class OrderBindBatchLoader extends GraphQLBatchDataLoader<String, BindPackage> {
    /**
     * This field has the same name as its type. In queryData, BindPackageManager.getByFilter
     * resolves to the field, because Java reads a simple name as a variable in preference to a
     * type.
     */
    @Autowired
    private BindPackageManager BindPackageManager;

    @Override
    public List<BindPackage> queryData(List<String> keys) {
        List<BindPackage> BindPackages = BindPackageManager.getByFilter("id#IN#" + StringUtil.join(keys));

        Map<String, List<BindPackage>> hashMap = BindPackages.stream().collect(Collectors.groupingBy(IdColumn::getId));

        List<BindPackage> result = new ArrayList<>();
        for (String key : keys) {
            if (hashMap.containsKey(key)) {
                // When several packages share an id, the first one returned is used.
                result.add(hashMap.get(key).get(0));
            } else {
                // null stands for a key whose id matched no package.
                result.add(null);
            }
        }
        return result;
    }
}

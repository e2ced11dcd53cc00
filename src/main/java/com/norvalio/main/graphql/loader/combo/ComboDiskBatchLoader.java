/*
 * Matches DiskPackage records to a batch of ids using a single getByFilter query, returning a list
 * aligned with the keys.
 */
package com.norvalio.main.graphql.loader.combo;

import com.norvalio.main.api.model.common.IdColumn;
import com.norvalio.main.api.model.console.DiskPackage;
import com.norvalio.main.module.console.DiskPackageManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class ComboDiskBatchLoader extends GraphQLBatchDataLoader<String, DiskPackage> {

    /**
     * Set by Spring's field injection before queryData can be used.
     */
    @Autowired
    private DiskPackageManager DiskPackageManager;

    @Override
    public List<DiskPackage> queryData(List<String> keys) {

        List<DiskPackage> DiskPackages = DiskPackageManager.getByFilter("id#IN#" + StringUtil.join(keys));
        Map<String, List<DiskPackage>> hashMap = DiskPackages.stream().collect(Collectors.groupingBy(IdColumn::getId));
        List<DiskPackage> result = new ArrayList<>();
        for (String key : keys) {
            // Every key, duplicates included, gets its own slot: for keys [x, y, x] where x exists
            // and y does not, the result is [x's package, null, x's package].
            if (hashMap.containsKey(key)) {
                result.add(hashMap.get(key).get(0));
            } else {
                result.add(null);
            }
        }
        return result;
    }
}

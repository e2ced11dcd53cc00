/*
 * Loads AppLicenseModel records by id for a batch of keys and returns them in key order. The
 * lookup is one getByFilter call with an IN condition on id. Results are grouped by
 * IdColumn::getId, and each key takes the first record of its group, or null.
 */
package com.norvalio.main.graphql.loader.external;

import com.norvalio.main.api.model.common.IdColumn;
import com.norvalio.main.api.model.console.AppLicenseModel;
import com.norvalio.main.module.console.AppLicenseModelManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class OrderAppLicenseBatchLoader extends GraphQLBatchDataLoader<String, AppLicenseModel> {

    @Autowired
    private AppLicenseModelManager appLicenseModelManager;

    @Override
    public List<AppLicenseModel> queryData(List<String> keys) {
        List<AppLicenseModel> result = new ArrayList<>();

        List<AppLicenseModel> appLicenseModels = appLicenseModelManager.getByFilter("id#IN#" + StringUtil.join(keys));

        // getId is declared on IdColumn, and the method reference is applied to each
        // AppLicenseModel.
        Map<String, List<AppLicenseModel>> listMap = appLicenseModels.stream().collect(Collectors.groupingBy(IdColumn::getId));

        for (String key : keys) {
            if (listMap.containsKey(key)) {
                // If the manager returns two licenses with the same id, the one listed first is
                // used.
                result.add(listMap.get(key).get(0));
            } else {
                // null keeps the output aligned; for keys [a, b] with only b found, the result is
                // [null, license b].
                result.add(null);
            }
        }

        return result;
    }
}

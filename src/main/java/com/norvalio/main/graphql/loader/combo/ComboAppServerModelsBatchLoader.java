/*
 * Loads all ComboAppServerModel rows for a batch of combo ids in one getByFilter query, then
 * groups them per combo so each key can map to a list of rows.
 */
package com.norvalio.main.graphql.loader.combo;

import com.norvalio.main.api.model.billing.combo.resource.ComboAppServerModel;
import com.norvalio.main.module.billing.combo.resource.ComboAppServerModelManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class ComboAppServerModelsBatchLoader extends GraphQLBatchDataLoader<String, List<ComboAppServerModel>> {

    @Autowired
    private ComboAppServerModelManager comboAppServerModelManager;

    @Override
    public List<List<ComboAppServerModel>> queryData(List<String> keys) {
        List<ComboAppServerModel> orderAppServerModels = comboAppServerModelManager.getByFilter("comboId#IN#" + StringUtil.join(keys));
        // Grouping by comboId keeps every row of a combo together; a row with a null comboId would
        // make groupingBy throw a NullPointerException.
        Map<String, List<ComboAppServerModel>> dataMap = orderAppServerModels.stream().collect(Collectors.groupingBy(ComboAppServerModel::getComboId));
        return convertResult(keys, dataMap, new ArrayList<>());
    }
}

/*
 * Retrieves all ComboLocalDisk rows for the requested combo ids with a single getByFilter query
 * and groups them by comboId, giving each combo its list of local disks.
 */
package com.norvalio.main.graphql.loader.combo;

import com.norvalio.main.api.model.billing.combo.resource.ComboLocalDisk;
import com.norvalio.main.module.billing.combo.resource.ComboLocalDiskManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class ComboLocalDisksBatchLoader extends GraphQLBatchDataLoader<String, List<ComboLocalDisk>> {

    @Autowired
    private ComboLocalDiskManager comboLocalDiskManager;

    @Override
    public List<List<ComboLocalDisk>> queryData(List<String> keys) {

        List<ComboLocalDisk> comboLocalDisks = comboLocalDiskManager.getByFilter("comboId#IN#" + StringUtil.join(keys));
        // Every row of a combo stays in its group rather than just the first; a null comboId would
        // make groupingBy throw NullPointerException.
        Map<String, List<ComboLocalDisk>> dataMap = comboLocalDisks.stream().collect(Collectors.groupingBy(ComboLocalDisk::getComboId));
        return convertResult(keys, dataMap, new ArrayList<>());
    }
}

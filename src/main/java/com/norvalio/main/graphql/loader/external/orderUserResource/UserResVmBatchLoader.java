/*
 * Resolves OrderVm records by id for a GraphQL batch loader: queryData fetches every requested id
 * through OrderVmManager in one getByFilter call, indexes the rows by id, and walks the keys in
 * order to emit one entry per key.
 */
package com.norvalio.main.graphql.loader.external.orderUserResource;

import com.norvalio.main.api.model.common.IdColumn;
import com.norvalio.main.api.model.external.resource.OrderVm;
import com.norvalio.main.module.external.resource.OrderVmManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class UserResVmBatchLoader extends GraphQLBatchDataLoader<String, OrderVm> {


    @Autowired
    private OrderVmManager orderVmManager;

    @Override
    public List<OrderVm> queryData(List<String> keys) {
        List<OrderVm> vmTemplates = orderVmManager.getByFilter("id#IN#" + StringUtil.join(keys));
        // If the manager returns more than one row for an id, only the first in the returned order
        // is used.
        Map<String, List<OrderVm>> hashMap = vmTemplates.stream()
                .collect(Collectors.groupingBy(IdColumn::getId));
        List<OrderVm> result = new ArrayList<>();
        for (String key : keys) {
            if (hashMap.containsKey(key)) {
                result.add(hashMap.get(key).get(0));
                continue;
            }
            // A key with no row contributes null, e.g. keys [v1, v2] with only v2 found give
            // [null, rowV2].
            result.add(null);
        }
        return result;
    }
}

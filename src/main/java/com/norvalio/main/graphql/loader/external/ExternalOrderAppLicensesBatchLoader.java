/*
 * Loads the app licenses of each external order id with one getByFilter query on externalOrderId.
 * The licenses are grouped by order id, and convertResult builds the per-order lists with a new
 * empty ArrayList as its third argument.
 */
package com.norvalio.main.graphql.loader.external;

import com.norvalio.main.api.model.external.resource.OrderAppLicense;
import com.norvalio.main.module.external.resource.OrderAppLicenseManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class ExternalOrderAppLicensesBatchLoader extends GraphQLBatchDataLoader<String, List<OrderAppLicense>> {

    @Autowired
    private OrderAppLicenseManager orderAppLicenseManager;

    @Override
    public List<List<OrderAppLicense>> queryData(List<String> keys) {
        List<OrderAppLicense> orderAppLicenses = orderAppLicenseManager.getByFilter("externalOrderId#IN#" + StringUtil.join(keys));
        // An order without licenses gets no map entry, and a license whose external order id is
        // null makes groupingBy throw NullPointerException.
        Map<String, List<OrderAppLicense>> dataMap = orderAppLicenses.stream().collect(Collectors.groupingBy(OrderAppLicense::getExternalOrderId));
        return convertResult(keys, dataMap, new ArrayList<>());
    }

}

/*
 * Binds the shared resource-to-external-order chain to OrderVm rows, supplying the detail lookup
 * and the order id reader that the base class's queryData calls between its link and order
 * lookups.
 */
package com.norvalio.main.graphql.loader.resource;

import com.norvalio.main.api.model.external.resource.OrderVm;
import com.norvalio.main.module.external.resource.OrderVmManager;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/** External order of each user resource id, through the OrderVm detail that connectOrderVm links. */
@GraphQLDataLoader
public class UserVmExternalOrderBatchLoader extends UserResourceExternalOrderBatchLoader<OrderVm> {

    @Autowired
    private OrderVmManager orderVmManager;

    @Override
    protected List<OrderVm> details(String filter) {
        // Gets the id#IN# filter over the detail ids taken from the link rows.
        return orderVmManager.getByFilter(filter);
    }

    @Override
    protected String externalOrderId(OrderVm detail) {
        return detail.getExternalOrderId();
    }
}

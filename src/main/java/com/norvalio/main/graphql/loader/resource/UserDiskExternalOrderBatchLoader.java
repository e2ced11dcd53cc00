/*
 * Specializes the generic user-resource external-order loader for OrderDisk details: one override
 * fetches rows by filter text, and the other reads each row's external order id.
 */
package com.norvalio.main.graphql.loader.resource;

import com.norvalio.main.api.model.external.resource.OrderDisk;
import com.norvalio.main.module.external.resource.OrderDiskManager;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/** External order of each user resource id, through the OrderDisk detail that connectOrderDisk/connectGroupOrderDisk links. */
@GraphQLDataLoader
public class UserDiskExternalOrderBatchLoader extends UserResourceExternalOrderBatchLoader<OrderDisk> {

    @Autowired
    private OrderDiskManager orderDiskManager;

    @Override
    protected List<OrderDisk> details(String filter) {
        // The filter is forwarded untouched, and the manager's result list is returned as is.
        return orderDiskManager.getByFilter(filter);
    }

    @Override
    protected String externalOrderId(OrderDisk detail) {
        return detail.getExternalOrderId();
    }
}

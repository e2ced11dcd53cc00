/*
 * Specializes the generic user-resource external-order loader for OrderCaeApp details by supplying
 * a fetch by filter text and the field that holds the external order id.
 */
package com.norvalio.main.graphql.loader.resource;

import com.norvalio.main.api.model.external.resource.OrderCaeApp;
import com.norvalio.main.module.external.resource.OrderCaeAppManager;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/** External order of each user resource id, through the OrderCaeApp detail that connectOrderCaeApp links. */
@GraphQLDataLoader
public class UserCaeAppExternalOrderBatchLoader extends UserResourceExternalOrderBatchLoader<OrderCaeApp> {

    @Autowired
    private OrderCaeAppManager orderCaeAppManager;

    @Override
    protected List<OrderCaeApp> details(String filter) {
        // Hands the filter straight to the manager and returns whatever rows it yields.
        return orderCaeAppManager.getByFilter(filter);
    }

    @Override
    protected String externalOrderId(OrderCaeApp detail) {
        return detail.getExternalOrderId();
    }
}

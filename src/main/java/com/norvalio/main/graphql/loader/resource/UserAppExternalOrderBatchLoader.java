/*
 * Adapts the generic user-resource external-order loader to OrderApp details through two
 * overrides: one fetches details matching a filter text, and the other reads the external order id
 * from a detail.
 */
package com.norvalio.main.graphql.loader.resource;

import com.norvalio.main.api.model.external.resource.OrderApp;
import com.norvalio.main.module.external.resource.OrderAppManager;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/** External order of each user resource id, through the OrderApp detail that connectOrderApp links. */
@GraphQLDataLoader
public class UserAppExternalOrderBatchLoader extends UserResourceExternalOrderBatchLoader<OrderApp> {

    @Autowired
    private OrderAppManager orderAppManager;

    @Override
    protected List<OrderApp> details(String filter) {
        // Passes the filter text to the manager unchanged and returns its rows.
        return orderAppManager.getByFilter(filter);
    }

    @Override
    protected String externalOrderId(OrderApp detail) {
        return detail.getExternalOrderId();
    }
}

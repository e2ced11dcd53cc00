/*
 * Fits OrderAppServerModel rows into the generic user-resource external-order loader: details
 * fetches the rows that match the filter text it is given, and externalOrderId takes the order
 * reference from each row.
 */
package com.norvalio.main.graphql.loader.resource;

import com.norvalio.main.api.model.external.resource.OrderAppServerModel;
import com.norvalio.main.module.external.resource.OrderAppServerModelManager;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/** External order of each user resource id, through the OrderAppServerModel detail that connectOrderAppServer links. */
@GraphQLDataLoader
public class UserAppServerExternalOrderBatchLoader extends UserResourceExternalOrderBatchLoader<OrderAppServerModel> {

    @Autowired
    private OrderAppServerModelManager orderAppServerModelManager;

    @Override
    protected List<OrderAppServerModel> details(String filter) {
        // The filter text goes to the manager as received, and the manager's rows are returned as
        // they are.
        return orderAppServerModelManager.getByFilter(filter);
    }

    @Override
    protected String externalOrderId(OrderAppServerModel detail) {
        return detail.getExternalOrderId();
    }
}

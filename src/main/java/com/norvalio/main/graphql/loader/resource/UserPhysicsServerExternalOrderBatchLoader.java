/*
 * Binds the shared resource-to-external-order chain to OrderPhysicsServerModel rows: the base
 * class's queryData calls details with an id filter and reads each row's order id through
 * externalOrderId.
 */
package com.norvalio.main.graphql.loader.resource;

import com.norvalio.main.api.model.external.resource.OrderPhysicsServerModel;
import com.norvalio.main.module.external.resource.OrderPhysicsServerModelManager;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/** External order of each user resource id, through the OrderPhysicsServerModel detail that connectOrderPhysicsServer links. */
@GraphQLDataLoader
public class UserPhysicsServerExternalOrderBatchLoader extends UserResourceExternalOrderBatchLoader<OrderPhysicsServerModel> {

    @Autowired
    private OrderPhysicsServerModelManager orderPhysicsServerModelManager;

    @Override
    protected List<OrderPhysicsServerModel> details(String filter) {
        // Receives the id#IN# filter built from the detail ids of the link rows; an empty result
        // leaves every key without an order.
        return orderPhysicsServerModelManager.getByFilter(filter);
    }

    @Override
    protected String externalOrderId(OrderPhysicsServerModel detail) {
        return detail.getExternalOrderId();
    }
}

/*
 * Resolves the bindPackage field of an OrderBind to a BindPackage by handing the order's bind id
 * and the request environment to the injected loader.
 */
package com.norvalio.main.graphql.resolver.external.resource;

import com.norvalio.main.api.model.console.BindPackage;
import com.norvalio.main.api.model.external.resource.OrderBind;
import com.norvalio.main.graphql.loader.external.OrderBindBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OrderBindResolver implements GraphQLResolver<OrderBind> {

    @Autowired
    private OrderBindBatchLoader orderBindBatchLoader;

    /**
     * Kickstart tools binds this method to the schema field by name and passes the parent
     * OrderBind first.
     */
    public CompletableFuture<BindPackage> bindPackage(OrderBind order, DataFetchingEnvironment environment) {
        return orderBindBatchLoader.loadData(order.getBindId(), environment);
    }

}

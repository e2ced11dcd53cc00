/*
 * Resolves the appServerModel field of an OrderAppServerModel to an AppServerModel. The order's
 * app server model id and the request environment are passed to the injected loader.
 */
package com.norvalio.main.graphql.resolver.external.resource;

import com.norvalio.main.api.model.console.AppServerModel;
import com.norvalio.main.api.model.external.resource.OrderAppServerModel;
import com.norvalio.main.graphql.loader.external.OrderAppServerBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OrderAppServerModelResolver implements GraphQLResolver<OrderAppServerModel> {

    @Autowired
    private OrderAppServerBatchLoader appServerBatchLoader;

    /**
     * The future comes straight from the loader. Nothing here waits on it or alters the value.
     */
    public CompletableFuture<AppServerModel> appServerModel(OrderAppServerModel order, DataFetchingEnvironment environment) {
        return appServerBatchLoader.loadData(order.getAppServerModelId(), environment);
    }

}

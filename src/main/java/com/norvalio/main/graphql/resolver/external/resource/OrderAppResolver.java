/*
 * Resolves the app field of an OrderApp to an RdAppModel by passing the order's app id and the
 * request environment to the injected loader.
 */
package com.norvalio.main.graphql.resolver.external.resource;

import com.norvalio.main.api.model.console.RdAppModel;
import com.norvalio.main.api.model.external.resource.OrderApp;
import com.norvalio.main.graphql.loader.external.OrderAppBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OrderAppResolver implements GraphQLResolver<OrderApp> {

    @Autowired
    private OrderAppBatchLoader orderAppBatchLoader;

    /**
     * Returns the loader's future unchanged, so the engine finishes this field asynchronously
     * alongside other fields.
     */
    public CompletableFuture<RdAppModel> app(OrderApp order, DataFetchingEnvironment environment) {
        return orderAppBatchLoader.loadData(order.getAppId(), environment);
    }

}

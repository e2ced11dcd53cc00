/*
 * Resolves the caeapp field of an OrderCaeApp to a CaeApp. It is looked up through the injected
 * loader by the order's app id, with the request environment passed along.
 */
package com.norvalio.main.graphql.resolver.external.resource;

import com.norvalio.main.api.model.external.resource.OrderCaeApp;
import com.norvalio.main.api.model.paracloud.CaeApp;
import com.norvalio.main.graphql.loader.external.OrderCaeAppBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OrderCaeAppResolver implements GraphQLResolver<OrderCaeApp> {

    @Autowired
    private OrderCaeAppBatchLoader orderCaeAppBatchLoader;

    /**
     * The library binds this method to the schema field with the same name. The loader's future is
     * returned as is.
     */
    public CompletableFuture<CaeApp> caeapp(OrderCaeApp order, DataFetchingEnvironment environment) {

        return orderCaeAppBatchLoader.loadData(order.getAppId(), environment);
    }

}

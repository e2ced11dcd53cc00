/*
 * Resolves the OrderApp field of an OrderUserApp by handing the parent's resource id and the
 * request environment to the injected loader. The loader's future is returned as is, so the field
 * completes asynchronously.
 */
package com.norvalio.main.graphql.resolver.external.orderUserResource;

import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserApp;
import com.norvalio.main.api.model.external.resource.OrderApp;
import com.norvalio.main.graphql.loader.external.orderUserResource.UserResAppBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OrderUserAppResolver implements GraphQLResolver<OrderUserApp> {

    @Autowired
    private UserResAppBatchLoader userResAppBatchLoader;

    /**
     * The kickstart tools library binds this method to the schema field of the same name and
     * passes the parent first.
     */
    public CompletableFuture<OrderApp> orderApps(OrderUserApp order, DataFetchingEnvironment environment) {
        return userResAppBatchLoader.loadData(order.getResourceId(), environment);
    }
}

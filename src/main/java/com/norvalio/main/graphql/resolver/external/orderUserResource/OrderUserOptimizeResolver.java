/*
 * Resolves the OrderOptimize field of an OrderUserOptimize by passing the parent's resource id and
 * the request environment to the injected loader. Its future goes straight back to the GraphQL
 * engine.
 */
package com.norvalio.main.graphql.resolver.external.orderUserResource;

import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserOptimize;
import com.norvalio.main.api.model.external.resource.OrderOptimize;
import com.norvalio.main.graphql.loader.external.orderUserResource.UserResOptimizeBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OrderUserOptimizeResolver implements GraphQLResolver<OrderUserOptimize> {

    @Autowired
    private UserResOptimizeBatchLoader userResOptimizeBatchLoader;

    /**
     * Returns the loader's future without waiting on it, so this field can resolve alongside other
     * fields of the same query.
     */
    public CompletableFuture<OrderOptimize> orderOptimizes(OrderUserOptimize order, DataFetchingEnvironment environment) {
        return userResOptimizeBatchLoader.loadData(order.getResourceId(), environment);
    }

}

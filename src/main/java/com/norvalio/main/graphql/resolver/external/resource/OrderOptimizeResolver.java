/*
 * Resolves the optimizePackage field of an OrderOptimize to an OptimizePackage by passing the
 * order's optimize id and the request environment to the injected loader.
 */
package com.norvalio.main.graphql.resolver.external.resource;

import com.norvalio.main.api.model.console.OptimizePackage;
import com.norvalio.main.api.model.external.resource.OrderOptimize;
import com.norvalio.main.graphql.loader.external.OrderOptimizeBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OrderOptimizeResolver implements GraphQLResolver<OrderOptimize> {

    @Autowired
    private OrderOptimizeBatchLoader orderOptimizeBatchLoader;

    /**
     * Returns the loader's future directly, so this field can complete asynchronously with the
     * rest of the query.
     */
    public CompletableFuture<OptimizePackage> optimizePackage(OrderOptimize order, DataFetchingEnvironment environment) {
        return orderOptimizeBatchLoader.loadData(order.getOptimizeId(), environment);
    }

}

/*
 * Resolves the diskPackage field of an OrderDisk to a DiskPackage, keyed by the order's disk id
 * through the injected loader with the request environment.
 */
package com.norvalio.main.graphql.resolver.external.resource;

import com.norvalio.main.api.model.console.DiskPackage;
import com.norvalio.main.api.model.external.resource.OrderDisk;
import com.norvalio.main.graphql.loader.external.OrderDiskBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OrderDiskResolver implements GraphQLResolver<OrderDisk> {

    @Autowired
    private OrderDiskBatchLoader orderDiskBatchLoader;

    /**
     * Returns the loader's future as is, so the engine resolves this field asynchronously without
     * blocking.
     */
    public CompletableFuture<DiskPackage> diskPackage(OrderDisk order, DataFetchingEnvironment environment) {
        return orderDiskBatchLoader.loadData(order.getDiskId(), environment);
    }

}

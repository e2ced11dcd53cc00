/*
 * Resolves the localDiskPackage field of an OrderLocalDisk to a LocalDiskPackage. It is looked up
 * through the injected loader by the order's disk id, with the request environment.
 */
package com.norvalio.main.graphql.resolver.external.resource;

import com.norvalio.main.api.model.console.LocalDiskPackage;
import com.norvalio.main.api.model.external.resource.OrderLocalDisk;
import com.norvalio.main.graphql.loader.external.OrderLocalDiskBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OrderLocalDiskResolver implements GraphQLResolver<OrderLocalDisk> {

    @Autowired
    private OrderLocalDiskBatchLoader orderLocalDiskBatchLoader;

    /**
     * The disk id goes to the local disk loader, not the one OrderDiskResolver uses, so the two
     * disk kinds are fetched separately.
     */
    public CompletableFuture<LocalDiskPackage> localDiskPackage(OrderLocalDisk order, DataFetchingEnvironment environment) {
        return orderLocalDiskBatchLoader.loadData(order.getDiskId(), environment);
    }

}

/*
 * Resolves the OrderLocalDisk field of an OrderUserLocalDisk by passing the parent's resource id
 * and the request environment to the injected loader. The loader's future is returned, so the
 * engine completes the field asynchronously.
 */
package com.norvalio.main.graphql.resolver.external.orderUserResource;

import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserLocalDisk;
import com.norvalio.main.api.model.external.resource.OrderLocalDisk;
import com.norvalio.main.graphql.loader.external.orderUserResource.UserResLocalDiskBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OrderUserLocalDiskResolver implements GraphQLResolver<OrderUserLocalDisk> {

    @Autowired
    private UserResLocalDiskBatchLoader userResLocalDiskBatchLoader;

    /**
     * The key is the resource id, not a disk id. The library binds this method to the schema field
     * of the same name on OrderUserLocalDisk.
     */
    public CompletableFuture<OrderLocalDisk> orderLocalDisks(OrderUserLocalDisk order, DataFetchingEnvironment environment) {

        return userResLocalDiskBatchLoader.loadData(order.getResourceId(), environment);
    }
}

/*
 * Resolves the OrderDisk field of an OrderUserDisk by passing the parent's resource id and the
 * request environment to the injected loader. Its future is returned, so the engine finishes the
 * field asynchronously.
 */
package com.norvalio.main.graphql.resolver.external.orderUserResource;

import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserDisk;
import com.norvalio.main.api.model.external.resource.OrderDisk;
import com.norvalio.main.graphql.loader.external.orderUserResource.UserResDiskBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OrderUserDiskResolver implements GraphQLResolver<OrderUserDisk> {

    @Autowired
    private UserResDiskBatchLoader userResDiskBatchLoader;

    /**
     * The library matches this method to the schema field by name and supplies the parent
     * OrderUserDisk as the first argument.
     */
    public CompletableFuture<OrderDisk> orderDisks(OrderUserDisk order, DataFetchingEnvironment environment) {
        return userResDiskBatchLoader.loadData(order.getResourceId(), environment);
    }
}

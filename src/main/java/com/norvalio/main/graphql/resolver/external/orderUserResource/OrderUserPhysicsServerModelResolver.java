/*
 * Resolves three fields of an OrderUserPhysicsServerModel, each through its own injected loader:
 * the server model order, its binds as a list and its local disks as a list. Every method keys its
 * loader by the parent's resource id, forwards the request environment unchanged and returns the
 * loader's future. The three fields are independent of each other. The engine calls only the ones
 * a query selects, in no order this class depends on.
 */
package com.norvalio.main.graphql.resolver.external.orderUserResource;

import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserPhysicsServerModel;
import com.norvalio.main.api.model.external.resource.OrderBind;
import com.norvalio.main.api.model.external.resource.OrderLocalDisk;
import com.norvalio.main.api.model.external.resource.OrderPhysicsServerModel;
import com.norvalio.main.graphql.loader.external.orderUserResource.UserResPhysicsServerBatchLoader;
import com.norvalio.main.graphql.loader.external.orderUserResource.UserResPhysicsServerModelBindBatchLoader;
import com.norvalio.main.graphql.loader.external.orderUserResource.UserResPhysicsServerModelLocalDisksBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OrderUserPhysicsServerModelResolver implements GraphQLResolver<OrderUserPhysicsServerModel> {

    @Autowired
    private UserResPhysicsServerBatchLoader userResPhysicsServerBatchLoader;

    public CompletableFuture<OrderPhysicsServerModel> orderPhysicsServerModels(OrderUserPhysicsServerModel order, DataFetchingEnvironment environment) {
        return userResPhysicsServerBatchLoader.loadData(order.getResourceId(), environment);
    }


    @Autowired
    private UserResPhysicsServerModelBindBatchLoader userResPhysicsServerModelBindBatchLoader;

    /**
     * Uses the same resource id as the other two fields. The result is a list, so one parent can
     * yield several OrderBind entries.
     */
    public CompletableFuture<List<OrderBind>> orderBinds(OrderUserPhysicsServerModel order, DataFetchingEnvironment environment) {
        return userResPhysicsServerModelBindBatchLoader.loadData(order.getResourceId(), environment);
    }

    @Autowired
    private UserResPhysicsServerModelLocalDisksBatchLoader userResPhysicsServerModelLocalDisksBatchLoader;

    /**
     * Like orderBinds, this returns a list for a single resource id, but it comes from a separate
     * loader.
     */
    public CompletableFuture<List<OrderLocalDisk>> orderLocalDisks(OrderUserPhysicsServerModel order, DataFetchingEnvironment environment) {

        return userResPhysicsServerModelLocalDisksBatchLoader.loadData(order.getResourceId(), environment);
    }
}

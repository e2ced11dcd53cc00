/*
 * Resolves three fields of an OrderPhysicsServerModel through separate injected loaders: its
 * AppServerModel, its binds and its local disks. The model lookup is keyed by the order's app
 * server model id. Both list fields are keyed by the order's own id, so binds and disks are found
 * by the order they belong to. Each method forwards the request environment and returns the
 * loader's future.
 */
package com.norvalio.main.graphql.resolver.external.resource;

import com.norvalio.main.api.model.console.AppServerModel;
import com.norvalio.main.api.model.external.resource.OrderBind;
import com.norvalio.main.api.model.external.resource.OrderLocalDisk;
import com.norvalio.main.api.model.external.resource.OrderPhysicsServerModel;
import com.norvalio.main.graphql.loader.external.OrderPhysicsServerBatchLoader;
import com.norvalio.main.graphql.loader.external.OrderPhysicsServerModelBindBatchLoader;
import com.norvalio.main.graphql.loader.external.OrderPhysicsServerModelLocalDisksBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OrderPhysicsServerModelResolver implements GraphQLResolver<OrderPhysicsServerModel> {

    @Autowired
    private OrderPhysicsServerBatchLoader physicsServerBatchLoader;

    public CompletableFuture<AppServerModel> appServerModel(OrderPhysicsServerModel order, DataFetchingEnvironment environment) {
        return physicsServerBatchLoader.loadData(order.getAppServerModelId(), environment);
    }


    /**
     * This loader fetches binds keyed by this order's own id rather than by any model id.
     */
    @Autowired
    private OrderPhysicsServerModelBindBatchLoader orderVmBindBatchLoader;

    public CompletableFuture<List<OrderBind>> orderBinds(OrderPhysicsServerModel order, DataFetchingEnvironment environment) {
        return orderVmBindBatchLoader.loadData(order.getId(), environment);
    }

    @Autowired
    private OrderPhysicsServerModelLocalDisksBatchLoader orderVmLocalDisksBatchLoader;

    /**
     * Keyed by getId like orderBinds, so one order can yield several local disks in the returned
     * list.
     */
    public CompletableFuture<List<OrderLocalDisk>> orderLocalDisks(OrderPhysicsServerModel order, DataFetchingEnvironment environment) {

        return orderVmLocalDisksBatchLoader.loadData(order.getId(), environment);
    }

}

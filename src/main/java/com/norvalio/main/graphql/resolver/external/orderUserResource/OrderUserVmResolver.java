/*
 * Resolves three fields of an OrderUserVm through separate injected loaders: the VM order itself,
 * its binds and its local disks. All three key their loader by the parent's resource id and
 * forward the request environment, returning the loader's future. Only the fields a query selects
 * are invoked.
 */
package com.norvalio.main.graphql.resolver.external.orderUserResource;

import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserVm;
import com.norvalio.main.api.model.external.resource.OrderBind;
import com.norvalio.main.api.model.external.resource.OrderLocalDisk;
import com.norvalio.main.api.model.external.resource.OrderVm;
import com.norvalio.main.graphql.loader.external.orderUserResource.UserResVmBatchLoader;
import com.norvalio.main.graphql.loader.external.orderUserResource.UserResVmBindBatchLoader;
import com.norvalio.main.graphql.loader.external.orderUserResource.UserResVmLocalDisksBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OrderUserVmResolver implements GraphQLResolver<OrderUserVm> {

    @Autowired
    private UserResVmBatchLoader userResVmBatchLoader;

    public CompletableFuture<OrderVm> orderVms(OrderUserVm order, DataFetchingEnvironment environment) {
        return userResVmBatchLoader.loadData(order.getResourceId(), environment);
    }

    /**
     * This loader serves the list-valued binds field. It is separate from the VM loader because
     * its result type differs.
     */
    @Autowired
    private UserResVmBindBatchLoader orderVmBindBatchLoader;

    public CompletableFuture<List<OrderBind>> orderBinds(OrderUserVm order, DataFetchingEnvironment environment) {
        return orderVmBindBatchLoader.loadData(order.getResourceId(), environment);
    }

    @Autowired
    private UserResVmLocalDisksBatchLoader orderVmLocalDisksBatchLoader;

    /**
     * The key and environment are the same as in orderVms. Only the loader and the list result
     * differ.
     */
    public CompletableFuture<List<OrderLocalDisk>> orderLocalDisks(OrderUserVm order, DataFetchingEnvironment environment) {

        return orderVmLocalDisksBatchLoader.loadData(order.getResourceId(), environment);
    }
}

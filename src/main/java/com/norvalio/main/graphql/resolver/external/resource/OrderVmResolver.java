/*
 * Resolves three fields of an OrderVm through separate injected loaders: the VM template as a
 * VirtualMachineModel, its binds and its local disks. The template is keyed by the order's
 * template id, while the two list fields are keyed by the order's own id. Each method forwards the
 * request environment and returns the loader's future.
 */
package com.norvalio.main.graphql.resolver.external.resource;

import com.norvalio.main.api.model.console.VirtualMachineModel;
import com.norvalio.main.api.model.external.resource.OrderBind;
import com.norvalio.main.api.model.external.resource.OrderLocalDisk;
import com.norvalio.main.api.model.external.resource.OrderVm;
import com.norvalio.main.graphql.loader.external.OrderVmBatchLoader;
import com.norvalio.main.graphql.loader.external.OrderVmBindBatchLoader;
import com.norvalio.main.graphql.loader.external.OrderVmLocalDisksBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OrderVmResolver implements GraphQLResolver<OrderVm> {

    @Autowired
    private OrderVmBatchLoader orderVmBatchLoader;

    /**
     * The template id, not the order id, selects the VirtualMachineModel for this field.
     */
    public CompletableFuture<VirtualMachineModel> vmTemplate(OrderVm order, DataFetchingEnvironment environment) {
        return orderVmBatchLoader.loadData(order.getTemplateId(), environment);
    }

    @Autowired
    private OrderVmBindBatchLoader orderVmBindBatchLoader;

    public CompletableFuture<List<OrderBind>> orderBinds(OrderVm order, DataFetchingEnvironment environment) {
        return orderVmBindBatchLoader.loadData(order.getId(), environment);
    }

    @Autowired
    private OrderVmLocalDisksBatchLoader orderVmLocalDisksBatchLoader;

    /**
     * Uses the same key as orderBinds and also returns a list.
     */
    public CompletableFuture<List<OrderLocalDisk>> orderLocalDisks(OrderVm order, DataFetchingEnvironment environment) {

        return orderVmLocalDisksBatchLoader.loadData(order.getId(), environment);
    }
}

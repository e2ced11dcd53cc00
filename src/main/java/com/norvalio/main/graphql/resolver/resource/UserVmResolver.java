/*
 * Supplies two GraphQL fields of a UserVm. Each one passes a single id taken from the UserVm,
 * together with the current fetching environment, to its own injected loader and returns that
 * loader's future unchanged.
 */
package com.norvalio.main.graphql.resolver.resource;

import com.norvalio.main.api.model.console.VirtualMachine;
import com.norvalio.main.api.model.external.ExternalOrder;
import com.norvalio.main.api.model.resource.UserVm;
import com.norvalio.main.graphql.loader.resource.UserVmExternalOrderBatchLoader;
import com.norvalio.main.graphql.loader.resource.VirtualMachineIdBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserVmResolver implements GraphQLResolver<UserVm> {



    @Autowired
    private VirtualMachineIdBatchLoader virtualMachineIdBatchLoader;
    @Autowired
    private UserVmExternalOrderBatchLoader userVmExternalOrderBatchLoader;



    public CompletableFuture<VirtualMachine> vm(UserVm userVm, DataFetchingEnvironment environment)
    {
        // Keyed by vmId, the id of the linked virtual machine, not by the record's own id.
        return virtualMachineIdBatchLoader.loadData(userVm.getVmId(),environment);
    }

    public CompletableFuture<ExternalOrder> externalOrder(UserVm userVm, DataFetchingEnvironment environment)
    {
        // Unlike vm, this lookup uses the UserVm's own id, so the order is found from the user-VM
        // record itself rather than from the machine it points to.
        return userVmExternalOrderBatchLoader.loadData(userVm.getId(),environment);
    }


}

/*
 * Resolves the linked objects of a VirtualMachine: zone, region, wise server, model and users.
 * Each method reads one key from the virtual machine and passes it, with the environment, to a
 * loader bean, then returns that loader's future. Zone, region and wise server go through the
 * generic id loader types that WiseServerResolver also injects. The users field alone is keyed by
 * the VM's own id.
 */
package com.norvalio.main.graphql.resolver.console;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.console.AvaliableZone;
import com.norvalio.main.api.model.console.Region;
import com.norvalio.main.api.model.console.VirtualMachine;
import com.norvalio.main.api.model.console.VirtualMachineModel;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.graphql.loader.console.RegionIdBatchLoader;
import com.norvalio.main.graphql.loader.console.VirtualMachineModelIdBatchLoader;
import com.norvalio.main.graphql.loader.console.VirtualMachineUsersBatchLoader;
import com.norvalio.main.graphql.loader.console.WiseServerIdBatchLoader;
import com.norvalio.main.graphql.loader.console.ZoneIdBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VirtualMachineResolver implements GraphQLResolver<VirtualMachine> {
  /**
   * These id-keyed loaders take a foreign key stored on the VM, not the VM's id.
   */
  @Autowired
  private ZoneIdBatchLoader zoneIdBatchLoader;
  @Autowired
  private RegionIdBatchLoader regionIdBatchLoader;
  @Autowired
  private WiseServerIdBatchLoader wiseServerIdBatchLoader;
  @Autowired
  private VirtualMachineModelIdBatchLoader virtualMachineModelIdBatchLoader;
  @Autowired
  private VirtualMachineUsersBatchLoader virtualMachineUsersBatchLoader;

  public CompletableFuture<AvaliableZone> zone(VirtualMachine vm, DataFetchingEnvironment env) {
    return zoneIdBatchLoader.loadData(vm.getZoneId(), env);
  }

  public CompletableFuture<Region> region(VirtualMachine vm, DataFetchingEnvironment env) {
    return regionIdBatchLoader.loadData(vm.getRegionId(), env);
  }

  public CompletableFuture<WiseServer> wiseServer(VirtualMachine vm, DataFetchingEnvironment env) {
    return wiseServerIdBatchLoader.loadData(vm.getWiseServerId(), env);
  }

  /**
   * Serves the vmTemplate field with a VirtualMachineModel, found by passing the VM's template id
   * to the model id loader.
   */
  public CompletableFuture<VirtualMachineModel> vmTemplate(VirtualMachine vm, DataFetchingEnvironment env) {
    return virtualMachineModelIdBatchLoader.loadData(vm.getTemplateId(), env);
  }

  /**
   * Keyed by the VM's own id; the loader yields a list of users for it.
   */
  public CompletableFuture<List<User>> users(VirtualMachine vm, DataFetchingEnvironment env) {
    return virtualMachineUsersBatchLoader.loadData(vm.getId(), env);
  }
}

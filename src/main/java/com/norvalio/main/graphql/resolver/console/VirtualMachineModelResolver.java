/*
 * Resolves three fields of a VirtualMachineModel: its virtual machines, its price and its VM
 * template. The first two use the model's own id as the loader key. The template is looked up by
 * the template id stored on the model. Each method only forwards a key and the environment to its
 * loader and returns the loader's future, so no method depends on another.
 */
package com.norvalio.main.graphql.resolver.console;

import com.norvalio.main.api.model.billing.price.VirtualMachineModelPrice;
import com.norvalio.main.api.model.console.VirtualMachine;
import com.norvalio.main.api.model.console.VirtualMachineModel;
import com.norvalio.main.api.model.console.VmTemplate;
import com.norvalio.main.graphql.loader.console.VirtualMachineModelPriceBatchLoader;
import com.norvalio.main.graphql.loader.console.VirtualMachineModelVmsBatchLoader;
import com.norvalio.main.graphql.loader.console.VmTemplateIdBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VirtualMachineModelResolver implements GraphQLResolver<VirtualMachineModel> {
  @Autowired
  private VirtualMachineModelVmsBatchLoader virtualMachineModelVmsBatchLoader;
  @Autowired
  private VirtualMachineModelPriceBatchLoader virtualMachineModelPriceBatchLoader;
  @Autowired
  private VmTemplateIdBatchLoader vmTemplateIdBatchLoader;

  /**
   * One model maps to a list of virtual machines, delivered through a single loader call keyed by
   * the model id.
   */
  public CompletableFuture<List<VirtualMachine>> virtualMachines(VirtualMachineModel vmModel, DataFetchingEnvironment env) {
    return virtualMachineModelVmsBatchLoader.loadData(vmModel.getId(), env);
  }

  public CompletableFuture<VirtualMachineModelPrice> price(VirtualMachineModel vmModel, DataFetchingEnvironment env) {
    return virtualMachineModelPriceBatchLoader.loadData(vmModel.getId(), env);
  }

  /**
   * Uses getTemplateId rather than getId, so the template loader receives a template id and not
   * the model's id.
   */
  public CompletableFuture<VmTemplate> vmTemplate(VirtualMachineModel vmModel, DataFetchingEnvironment env) {
    return vmTemplateIdBatchLoader.loadData(vmModel.getTemplateId(), env);
  }
}

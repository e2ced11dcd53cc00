/*
 * Resolves three fields of a ComboVm row. The vmTemplate field is a VirtualMachineModel found by
 * the row's template id, and the ComboBind and ComboLocalDisk lists are found by the row's own id.
 * Each field goes through a dedicated loader, and that loader's future is returned directly.
 */
package com.norvalio.main.graphql.resolver.combo.resource;

import com.norvalio.main.api.model.billing.combo.resource.ComboBind;
import com.norvalio.main.api.model.billing.combo.resource.ComboLocalDisk;
import com.norvalio.main.api.model.billing.combo.resource.ComboVm;
import com.norvalio.main.api.model.console.VirtualMachineModel;
import com.norvalio.main.graphql.loader.combo.ComboVmBatchLoader;
import com.norvalio.main.graphql.loader.combo.ComboVmBindBatchLoader;
import com.norvalio.main.graphql.loader.combo.ComboVmLocalDisksBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ComboVmResolver implements GraphQLResolver<ComboVm> {

    @Autowired
    private ComboVmBatchLoader comboVmBatchLoader;
    @Autowired
    private ComboVmBindBatchLoader comboVmBindBatchLoader;
    @Autowired
    private ComboVmLocalDisksBatchLoader comboVmLocalDisksBatchLoader;

    /**
     * The schema field is vmTemplate, so the method must keep that name even though the loader
     * returns a VirtualMachineModel.
     */
    public CompletableFuture<VirtualMachineModel> vmTemplate(ComboVm combo, DataFetchingEnvironment dataFetchingEnvironment) {
        return comboVmBatchLoader.loadData(combo.getTemplateId(),dataFetchingEnvironment);
    }

    /**
     * Uses a loader separate from the physics server model one, so binds keyed by a vm id and by a
     * physics server model id are looked up apart.
     */
    public CompletableFuture<List<ComboBind>> comboBinds(ComboVm combo,DataFetchingEnvironment dataFetchingEnvironment){
        return comboVmBindBatchLoader.loadData(combo.getId(),dataFetchingEnvironment);
    }

    public CompletableFuture<List<ComboLocalDisk>> comboLocalDisks(ComboVm combo,DataFetchingEnvironment dataFetchingEnvironment){
        return comboVmLocalDisksBatchLoader.loadData(combo.getId(),dataFetchingEnvironment);
    }

}

/*
 * Resolves three fields of a ComboPhysicsServerModel row, each through its own loader. A single
 * AppServerModel is found by the row's app server model id, while the ComboBind and ComboLocalDisk
 * lists are found by the row's own id. Every method returns the loader's future unchanged, and the
 * methods share nothing beyond the injected loaders.
 */
package com.norvalio.main.graphql.resolver.combo.resource;

import com.norvalio.main.api.model.billing.combo.resource.ComboBind;
import com.norvalio.main.api.model.billing.combo.resource.ComboLocalDisk;
import com.norvalio.main.api.model.billing.combo.resource.ComboPhysicsServerModel;
import com.norvalio.main.api.model.console.AppServerModel;
import com.norvalio.main.graphql.loader.combo.ComboPhysicsServerBatchLoader;
import com.norvalio.main.graphql.loader.combo.ComboPhysicsServerModelBindBatchLoader;
import com.norvalio.main.graphql.loader.combo.ComboPhysicsServerModelLocalDisksBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ComboPhysicsServerModelResolver implements GraphQLResolver<ComboPhysicsServerModel> {

    /**
     * This loader is separate from the one ComboAppServerModelResolver uses for its appServerModel
     * field, although both yield an AppServerModel.
     */
    @Autowired
    private ComboPhysicsServerBatchLoader comboPhysicsServerBatchLoader;
    @Autowired
    private ComboPhysicsServerModelBindBatchLoader comboPhysicsServerModelBindBatchLoader;
    @Autowired
    private ComboPhysicsServerModelLocalDisksBatchLoader comboPhysicsServerModelLocalDisksBatchLoader;

    public CompletableFuture<AppServerModel> appServerModel(ComboPhysicsServerModel combo, DataFetchingEnvironment dataFetchingEnvironment) {
        return comboPhysicsServerBatchLoader.loadData(combo.getAppServerModelId(),dataFetchingEnvironment);
    }

    /**
     * The returned ComboBind rows are resolved further by ComboBindResolver when a query asks for
     * their bindPackage.
     */
    public CompletableFuture<List<ComboBind>> comboBinds(ComboPhysicsServerModel combo, DataFetchingEnvironment dataFetchingEnvironment){
        return comboPhysicsServerModelBindBatchLoader.loadData(combo.getId(),dataFetchingEnvironment);
    }

    /**
     * Keyed by the physics server model row's own id, so these local disks belong to this server
     * row rather than directly to the combo.
     */
    public CompletableFuture<List<ComboLocalDisk>> comboLocalDisks(ComboPhysicsServerModel combo, DataFetchingEnvironment dataFetchingEnvironment){
        return comboPhysicsServerModelLocalDisksBatchLoader.loadData(combo.getId(),dataFetchingEnvironment);
    }

}

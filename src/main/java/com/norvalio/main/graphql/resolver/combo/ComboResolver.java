/*
 * Resolves the child fields of a Combo GraphQL object. Each method takes the parent Combo that
 * graphql-java-kickstart passes in, reads its id, and forwards that id with the
 * DataFetchingEnvironment to a dedicated loader. It returns the loader's CompletableFuture
 * unchanged. Nine fields yield lists of resource rows and one yields a single ComboCharge. Every
 * lookup here is keyed by the Combo's own id, and the resolvers in the resource package then
 * follow each returned row's references. The methods share no state beyond the injected loaders.
 */
package com.norvalio.main.graphql.resolver.combo;

import com.norvalio.main.api.model.billing.combo.Combo;
import com.norvalio.main.api.model.billing.combo.ComboCharge;
import com.norvalio.main.api.model.billing.combo.resource.ComboApp;
import com.norvalio.main.api.model.billing.combo.resource.ComboAppServerModel;
import com.norvalio.main.api.model.billing.combo.resource.ComboBind;
import com.norvalio.main.api.model.billing.combo.resource.ComboDisk;
import com.norvalio.main.api.model.billing.combo.resource.ComboLink;
import com.norvalio.main.api.model.billing.combo.resource.ComboLocalDisk;
import com.norvalio.main.api.model.billing.combo.resource.ComboOptimize;
import com.norvalio.main.api.model.billing.combo.resource.ComboPhysicsServerModel;
import com.norvalio.main.api.model.billing.combo.resource.ComboVm;
import com.norvalio.main.graphql.loader.combo.ComboAppServerModelsBatchLoader;
import com.norvalio.main.graphql.loader.combo.ComboAppsBatchLoader;
import com.norvalio.main.graphql.loader.combo.ComboBindsBatchLoader;
import com.norvalio.main.graphql.loader.combo.ComboChargeBatchLoader;
import com.norvalio.main.graphql.loader.combo.ComboDisksBatchLoader;
import com.norvalio.main.graphql.loader.combo.ComboLinksBatchLoader;
import com.norvalio.main.graphql.loader.combo.ComboLocalDisksBatchLoader;
import com.norvalio.main.graphql.loader.combo.ComboOptimizesBatchLoader;
import com.norvalio.main.graphql.loader.combo.ComboPhysicsServerModelsBatchLoader;
import com.norvalio.main.graphql.loader.combo.ComboVmsBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean so kickstart can find it as the resolver for Combo; the
 * GraphQLResolver type argument ties these methods to that schema type.
 */
@Component
public class ComboResolver implements GraphQLResolver<Combo> {
    /**
     * Spring injects the loaders into these fields after construction, so an instance made with
     * new outside Spring keeps them null and any resolver method would throw NullPointerException.
     */
    @Autowired
    private ComboAppsBatchLoader comboAppsBatchLoader;
    @Autowired
    private ComboAppServerModelsBatchLoader comboAppServerModelsBatchLoader;
    @Autowired
    private ComboPhysicsServerModelsBatchLoader comboPhysicsServerModelsBatchLoader;
    @Autowired
    private ComboDisksBatchLoader comboDisksBatchLoader;
    @Autowired
    private ComboLocalDisksBatchLoader comboLocalDisksBatchLoader;
    @Autowired
    private ComboBindsBatchLoader comboBindsBatchLoader;
    @Autowired
    private ComboLinksBatchLoader comboLinksBatchLoader;
    @Autowired
    private ComboOptimizesBatchLoader comboOptimizesBatchLoader;
    @Autowired
    private ComboVmsBatchLoader comboVmsBatchLoader;
    @Autowired
    private ComboChargeBatchLoader comboChargeBatchLoader;

    /**
     * Kickstart binds each method to the Combo field of the same name, so renaming a method
     * unbinds its field. The first parameter is the parent object and the environment comes last.
     * Returning the future lets graphql-java carry on with other fields while the apps load.
     */
    public CompletableFuture<List<ComboApp>> comboApps(Combo combo,DataFetchingEnvironment dataFetchingEnvironment) {
        return comboAppsBatchLoader.loadData(combo.getId(),dataFetchingEnvironment);
    }

    /**
     * The remaining list methods follow the same shape and differ only in loader and element type,
     * so adding a resource kind takes a loader field, a method and a matching schema field.
     */
    public CompletableFuture<List<ComboAppServerModel>> comboAppServerModels(Combo combo,DataFetchingEnvironment dataFetchingEnvironment) {
        return comboAppServerModelsBatchLoader.loadData(combo.getId(),dataFetchingEnvironment);
    }

    public CompletableFuture<List<ComboPhysicsServerModel>> comboPhysicsServerModels(Combo combo,DataFetchingEnvironment dataFetchingEnvironment) {
        return comboPhysicsServerModelsBatchLoader.loadData(combo.getId(),dataFetchingEnvironment);
    }

    public CompletableFuture<List<ComboDisk>> comboDisks(Combo combo,DataFetchingEnvironment dataFetchingEnvironment){
        return comboDisksBatchLoader.loadData(combo.getId(),dataFetchingEnvironment);
    }

    public CompletableFuture<List<ComboLocalDisk>> comboLocalDisks(Combo combo,DataFetchingEnvironment dataFetchingEnvironment){
        return comboLocalDisksBatchLoader.loadData(combo.getId(),dataFetchingEnvironment);
    }

    public CompletableFuture<List<ComboBind>> comboBinds(Combo combo,DataFetchingEnvironment dataFetchingEnvironment){
        return comboBindsBatchLoader.loadData(combo.getId(),dataFetchingEnvironment);
    }

    public CompletableFuture<List<ComboLink>> comboLinks(Combo combo,DataFetchingEnvironment dataFetchingEnvironment){
        return comboLinksBatchLoader.loadData(combo.getId(),dataFetchingEnvironment);
    }

    public CompletableFuture<List<ComboOptimize>> comboOptimizes(Combo combo,DataFetchingEnvironment dataFetchingEnvironment){
        return comboOptimizesBatchLoader.loadData(combo.getId(),dataFetchingEnvironment);
    }

    public CompletableFuture<List<ComboVm>> comboVms(Combo combo,DataFetchingEnvironment dataFetchingEnvironment){
        return comboVmsBatchLoader.loadData(combo.getId(),dataFetchingEnvironment);
    }

    /**
     * The only single-valued field here: the future completes with one ComboCharge for the combo
     * id rather than a list.
     */
    public CompletableFuture<ComboCharge> comboCharge(Combo combo,DataFetchingEnvironment dataFetchingEnvironment){
        return comboChargeBatchLoader.loadData(combo.getId(),dataFetchingEnvironment);
    }

}

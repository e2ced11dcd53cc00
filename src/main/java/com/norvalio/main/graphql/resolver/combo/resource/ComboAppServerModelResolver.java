/*
 * Resolves the appServerModel field of a ComboAppServerModel row. The row's app server model id is
 * handed with the environment to its loader, and the loader's future of an AppServerModel is
 * returned unchanged.
 */
package com.norvalio.main.graphql.resolver.combo.resource;

import com.norvalio.main.api.model.billing.combo.resource.ComboAppServerModel;
import com.norvalio.main.api.model.console.AppServerModel;
import com.norvalio.main.graphql.loader.combo.ComboAppServerBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ComboAppServerModelResolver implements GraphQLResolver<ComboAppServerModel> {

    @Autowired
    private ComboAppServerBatchLoader comboAppServerBatchLoader;

    /**
     * This method does no checks of its own, so a null or unknown id is left to the loader to
     * handle.
     */
    public CompletableFuture<AppServerModel> appServerModel(ComboAppServerModel combo, DataFetchingEnvironment dataFetchingEnvironment) {
        return comboAppServerBatchLoader.loadData(combo.getAppServerModelId(),dataFetchingEnvironment);
    }

}

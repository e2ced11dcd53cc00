/*
 * Resolves the app field of a ComboApp row. It passes the row's app id, not the row's own id, with
 * the environment to the loader and returns the loader's future of an RdAppModel.
 */
package com.norvalio.main.graphql.resolver.combo.resource;

import com.norvalio.main.api.model.billing.combo.resource.ComboApp;
import com.norvalio.main.api.model.console.RdAppModel;
import com.norvalio.main.graphql.loader.combo.ComboAppBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ComboAppResolver implements GraphQLResolver<ComboApp> {

    /**
     * Injected by Spring after construction.
     */
    @Autowired
    private ComboAppBatchLoader comboAppBatchLoader;

    public CompletableFuture<RdAppModel> app(ComboApp combo, DataFetchingEnvironment dataFetchingEnvironment) {
        return comboAppBatchLoader.loadData(combo.getAppId(),dataFetchingEnvironment);
    }

}

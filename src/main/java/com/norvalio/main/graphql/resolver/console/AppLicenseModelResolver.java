/*
 * Adds two fields to AppLicenseModel in GraphQL, each a one-line delegation to a Spring-injected
 * loader that returns a CompletableFuture. wiseServer is looked up by the wise server id the model
 * stores, while price is looked up by the model's own id. The two lookups are independent and
 * share no state.
 */
package com.norvalio.main.graphql.resolver.console;

import com.norvalio.main.api.model.billing.price.AppLicensePrice;
import com.norvalio.main.api.model.console.AppLicenseModel;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.graphql.loader.console.AppLicensePriceBatchLoader;
import com.norvalio.main.graphql.loader.console.WiseServerIdBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AppLicenseModelResolver implements GraphQLResolver<AppLicenseModel> {

    @Autowired
    private WiseServerIdBatchLoader wiseServerIdBatchLoader;

    @Autowired
    private AppLicensePriceBatchLoader appLicensePriceBatchLoader;

    public CompletableFuture<WiseServer> wiseServer(AppLicenseModel appLicenseModel, DataFetchingEnvironment env) {
        return this.wiseServerIdBatchLoader.loadData(appLicenseModel.getWiseServerId(), env);
    }

    /**
     * Keyed on getId rather than a foreign key, so the price loader receives license model ids and
     * maps each one to an AppLicensePrice.
     */
    public CompletableFuture<AppLicensePrice> price(AppLicenseModel appLicenseModel, DataFetchingEnvironment env) {
        return this.appLicensePriceBatchLoader.loadData(appLicenseModel.getId(), env);
    }

}

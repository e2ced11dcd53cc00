/*
 * Resolves wiseServer and price for an RdAppModel. The first passes the model's wise server id to
 * WiseServerIdBatchLoader, and the second passes the model's own id to RdAppModelPriceBatchLoader.
 * Each returns the loader's future unchanged.
 */
package com.norvalio.main.graphql.resolver.console;

import com.norvalio.main.api.model.billing.price.RdAppPrice;
import com.norvalio.main.api.model.console.RdAppModel;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.graphql.loader.console.RdAppModelPriceBatchLoader;
import com.norvalio.main.graphql.loader.console.WiseServerIdBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RdAppModelResolver implements GraphQLResolver<RdAppModel> {

    @Autowired
    private WiseServerIdBatchLoader wiseServerIdBatchLoader;

    /**
     * The field is named rdAppPriceBatchLoader but holds an RdAppModelPriceBatchLoader; Spring
     * injects it by type, not by name.
     */
    @Autowired
    private RdAppModelPriceBatchLoader rdAppPriceBatchLoader;

    public CompletableFuture<WiseServer> wiseServer(RdAppModel rdAppModel, DataFetchingEnvironment env) {
        return wiseServerIdBatchLoader.loadData(rdAppModel.getWiseServerId(), env);
    }

    /**
     * Keyed on the model id, so the loader receives RdAppModel ids and returns one RdAppPrice
     * each.
     */
    public CompletableFuture<RdAppPrice> price(RdAppModel rdAppModel, DataFetchingEnvironment env) {
        return this.rdAppPriceBatchLoader.loadData(rdAppModel.getId(), env);
    }

}

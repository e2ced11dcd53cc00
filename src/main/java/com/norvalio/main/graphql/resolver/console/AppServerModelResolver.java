/*
 * Resolves the price field of an AppServerModel by passing the model's own id and the environment
 * to AppServerModelPriceBatchLoader and returning its future.
 */
package com.norvalio.main.graphql.resolver.console;

import com.norvalio.main.api.model.billing.price.AppServerModelPrice;
import com.norvalio.main.api.model.console.AppServerModel;
import com.norvalio.main.graphql.loader.console.AppServerModelPriceBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AppServerModelResolver implements GraphQLResolver<AppServerModel> {

    @Autowired
    private AppServerModelPriceBatchLoader appServerModelPriceBatchLoader;

    /**
     * The model here may come from AppServerResolver.model or PhysicsServerResolver.model, both of
     * which return AppServerModel.
     */
    public CompletableFuture<AppServerModelPrice> price(AppServerModel appServerModel, DataFetchingEnvironment env) {
        return this.appServerModelPriceBatchLoader.loadData(appServerModel.getId(), env);
    }

}

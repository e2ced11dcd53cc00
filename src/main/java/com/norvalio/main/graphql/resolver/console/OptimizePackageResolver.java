/*
 * Resolves the price field of an OptimizePackage by passing the package's own id and the
 * environment to OptimizePackagePriceBatchLoader, and returns that loader's future.
 */
package com.norvalio.main.graphql.resolver.console;

import com.norvalio.main.api.model.billing.price.OptimizePrice;
import com.norvalio.main.api.model.console.OptimizePackage;
import com.norvalio.main.graphql.loader.console.OptimizePackagePriceBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OptimizePackageResolver implements GraphQLResolver<OptimizePackage> {

    @Autowired
    private OptimizePackagePriceBatchLoader optimizePackagePriceBatchLoader;

    /**
     * The result type is OptimizePrice, so the loader maps each optimize package id to one price
     * object.
     */
    public CompletableFuture<OptimizePrice> price(OptimizePackage optimizePackage, DataFetchingEnvironment env) {
        return this.optimizePackagePriceBatchLoader.loadData(optimizePackage.getId(), env);
    }

}

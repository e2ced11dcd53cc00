/*
 * Resolves the price field of a BindPackage by passing the package's own id and the environment to
 * BindPackagePriceBatchLoader, and returns that loader's future.
 */
package com.norvalio.main.graphql.resolver.console;

import com.norvalio.main.api.model.billing.price.BindPrice;
import com.norvalio.main.api.model.console.BindPackage;
import com.norvalio.main.graphql.loader.console.BindPackagePriceBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BindPackageResolver implements GraphQLResolver<BindPackage> {

    @Autowired
    private BindPackagePriceBatchLoader bindPackagePriceBatchLoader;

    /**
     * The result type is BindPrice, so the loader maps each bind package id to a single price
     * object.
     */
    public CompletableFuture<BindPrice> price(BindPackage bindPackage, DataFetchingEnvironment env) {
        return this.bindPackagePriceBatchLoader.loadData(bindPackage.getId(), env);
    }

}

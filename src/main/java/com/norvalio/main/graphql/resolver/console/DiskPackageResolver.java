/*
 * Resolves the price field of a DiskPackage by passing the package's own id and the environment to
 * DiskPackagePriceBatchLoader, and returns that loader's future.
 */
package com.norvalio.main.graphql.resolver.console;

import com.norvalio.main.api.model.billing.price.DiskPrice;
import com.norvalio.main.api.model.console.DiskPackage;
import com.norvalio.main.graphql.loader.console.DiskPackagePriceBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DiskPackageResolver implements GraphQLResolver<DiskPackage> {

    @Autowired
    private DiskPackagePriceBatchLoader diskPackagePriceBatchLoader;

    /**
     * The result type is DiskPrice, so the loader maps each disk package id to a single price
     * object.
     */
    public CompletableFuture<DiskPrice> price(DiskPackage diskPackage, DataFetchingEnvironment env) {
        return this.diskPackagePriceBatchLoader.loadData(diskPackage.getId(), env);
    }

}

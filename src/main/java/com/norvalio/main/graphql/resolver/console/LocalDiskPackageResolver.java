/*
 * Resolves the price field of a LocalDiskPackage by passing the package's own id and the
 * environment to LocalDiskPackagePriceBatchLoader, and returns that loader's future.
 */
package com.norvalio.main.graphql.resolver.console;

import com.norvalio.main.api.model.billing.price.LocalDiskPrice;
import com.norvalio.main.api.model.console.LocalDiskPackage;
import com.norvalio.main.graphql.loader.console.LocalDiskPackagePriceBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LocalDiskPackageResolver implements GraphQLResolver<LocalDiskPackage> {

    @Autowired
    private LocalDiskPackagePriceBatchLoader localDiskPackagePriceBatchLoader;

    /**
     * The result type is LocalDiskPrice, kept distinct from the DiskPrice used by
     * DiskPackageResolver, so the two package kinds are priced by different loaders.
     */
    public CompletableFuture<LocalDiskPrice> price(LocalDiskPackage localDiskPackage, DataFetchingEnvironment env) {
        return this.localDiskPackagePriceBatchLoader.loadData(localDiskPackage.getId(), env);
    }
}

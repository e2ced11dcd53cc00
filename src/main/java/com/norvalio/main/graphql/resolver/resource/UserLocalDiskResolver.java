/*
 * Resolves the localDiskPackage field of a UserLocalDisk by forwarding the record's local disk
 * package id, with the environment, to a loader.
 */
package com.norvalio.main.graphql.resolver.resource;

import com.norvalio.main.api.model.console.LocalDiskPackage;
import com.norvalio.main.api.model.resource.UserLocalDisk;
import com.norvalio.main.graphql.loader.resource.LocalDiskPackageIdBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserLocalDiskResolver implements GraphQLResolver<UserLocalDisk> {

    @Autowired
    private LocalDiskPackageIdBatchLoader localDiskPackageIdBatchLoader;

    /**
     * Returns the loader's future directly; kickstart-tools completes the field from it, so
     * nothing here blocks.
     */
    public CompletableFuture<LocalDiskPackage> localDiskPackage(UserLocalDisk userLocalDisk, DataFetchingEnvironment dfe) {
        return localDiskPackageIdBatchLoader.loadData(userLocalDisk.getLocalDiskPackageId(), dfe);
    }
}

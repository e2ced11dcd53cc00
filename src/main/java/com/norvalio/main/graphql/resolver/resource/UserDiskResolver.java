/*
 * Supplies the external order and disk package of a UserDisk, with the same two loaders and key
 * choices as GroupDiskResolver: the order by the disk's own id and the package by the disk package
 * id stored on the disk.
 */
package com.norvalio.main.graphql.resolver.resource;

import com.norvalio.main.api.model.console.DiskPackage;
import com.norvalio.main.api.model.external.ExternalOrder;
import com.norvalio.main.api.model.resource.UserDisk;
import com.norvalio.main.graphql.loader.resource.DiskPackageIdBatchLoader;
import com.norvalio.main.graphql.loader.resource.UserDiskExternalOrderBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserDiskResolver implements GraphQLResolver<UserDisk> {

    /**
     * GroupDiskResolver calls this same loader with GroupDisk ids; here it gets UserDisk ids.
     */
    @Autowired
    private UserDiskExternalOrderBatchLoader userDiskExternalOrderBatchLoader;

    @Autowired
    private DiskPackageIdBatchLoader diskPackageIdBatchLoader;

    public CompletableFuture<ExternalOrder> externalOrder(UserDisk userDisk, DataFetchingEnvironment dfe) {
        return userDiskExternalOrderBatchLoader.loadData(userDisk.getId(), dfe);
    }

    /**
     * Many disks that name one package id lead to the same package key.
     */
    public CompletableFuture<DiskPackage> diskPackage(UserDisk userDisk, DataFetchingEnvironment dfe) {
        return diskPackageIdBatchLoader.loadData(userDisk.getDiskPackageId(), dfe);
    }
}

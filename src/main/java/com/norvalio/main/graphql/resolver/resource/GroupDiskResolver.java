/*
 * Fills the external order and disk package of a GroupDisk. The order lookup uses the disk's own
 * id through the same loader UserDiskResolver uses. The package lookup uses the disk package id
 * stored on the disk.
 */
package com.norvalio.main.graphql.resolver.resource;

import com.norvalio.main.api.model.console.DiskPackage;
import com.norvalio.main.api.model.external.ExternalOrder;
import com.norvalio.main.api.model.resource.GroupDisk;
import com.norvalio.main.graphql.loader.resource.DiskPackageIdBatchLoader;
import com.norvalio.main.graphql.loader.resource.UserDiskExternalOrderBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GroupDiskResolver implements GraphQLResolver<GroupDisk> {

    /**
     * UserDiskResolver uses this same loader; here it receives GroupDisk ids, so both kinds of
     * disk id go to the one loader.
     */
    @Autowired
    private UserDiskExternalOrderBatchLoader userDiskExternalOrderBatchLoader;

    @Autowired
    private DiskPackageIdBatchLoader diskPackageIdBatchLoader;

    public CompletableFuture<ExternalOrder> externalOrder(GroupDisk groupDisk, DataFetchingEnvironment dfe) {
        return userDiskExternalOrderBatchLoader.loadData(groupDisk.getId(), dfe);
    }

    /**
     * Uses the same package loader and the same key field as UserDiskResolver.diskPackage.
     */
    public CompletableFuture<DiskPackage> diskPackage(GroupDisk groupDisk, DataFetchingEnvironment dfe) {
        return diskPackageIdBatchLoader.loadData(groupDisk.getDiskPackageId(), dfe);
    }
}

/*
 * Answers the optimizePackage field of a GroupOptimize by forwarding the optimize package id held
 * on the record to a loader and returning that loader's future for kickstart-tools to complete.
 */
package com.norvalio.main.graphql.resolver.resource;

import com.norvalio.main.api.model.console.OptimizePackage;
import com.norvalio.main.api.model.resource.GroupOptimize;
import com.norvalio.main.graphql.loader.resource.OptimizePackageIdBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GroupOptimizeResolver implements GraphQLResolver<GroupOptimize> {

    @Autowired
    private OptimizePackageIdBatchLoader optimizePackageIdBatchLoader;

    /**
     * Keys on a reference stored on the record, not on the record's own id, so records that point
     * at one package resolve to the same package.
     */
    public CompletableFuture<OptimizePackage> optimizePackage(GroupOptimize groupOptimize, DataFetchingEnvironment dfe) {
        return optimizePackageIdBatchLoader.loadData(groupOptimize.getOptimizePackageId(), dfe);
    }
}

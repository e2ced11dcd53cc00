/*
 * Answers the linkPackage field of a GroupLink. kickstart-tools calls the method with the link as
 * the source, and the link package id goes to a loader whose future becomes the field value.
 */
package com.norvalio.main.graphql.resolver.resource;

import com.norvalio.main.api.model.console.LinkPackage;
import com.norvalio.main.api.model.resource.GroupLink;
import com.norvalio.main.graphql.loader.resource.LinkPackageIdBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GroupLinkResolver implements GraphQLResolver<GroupLink> {

    @Autowired
    private LinkPackageIdBatchLoader linkPackageIdBatchLoader;

    /**
     * Reads only getLinkPackageId; the link's own id plays no part.
     */
    public CompletableFuture<LinkPackage> linkPackage(GroupLink groupLink, DataFetchingEnvironment dfe) {
        return linkPackageIdBatchLoader.loadData(groupLink.getLinkPackageId(), dfe);
    }
}

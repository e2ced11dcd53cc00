/*
 * Resolves the userPackage field of a GroupAccount by passing the account's user package id to a
 * loader and returning that loader's future.
 */
package com.norvalio.main.graphql.resolver.resource;

import com.norvalio.main.api.model.console.UserPackage;
import com.norvalio.main.api.model.resource.GroupAccount;
import com.norvalio.main.graphql.loader.resource.UserPackageIdBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GroupAccountResolver implements GraphQLResolver<GroupAccount> {

    @Autowired
    private UserPackageIdBatchLoader userPackageIdBatchLoader;

    /**
     * Keys on a foreign id held on the account, so many accounts can share one package result; the
     * environment is forwarded unchanged.
     */
    public CompletableFuture<UserPackage> userPackage(GroupAccount groupAccount, DataFetchingEnvironment dfe) {
        return userPackageIdBatchLoader.loadData(groupAccount.getUserPackageId(), dfe);
    }
}

/*
 * Resolves the bindPackage field of a UserBind by sending the record's bind package id to a
 * loader.
 */
package com.norvalio.main.graphql.resolver.resource;

import com.norvalio.main.api.model.console.BindPackage;
import com.norvalio.main.api.model.resource.UserBind;
import com.norvalio.main.graphql.loader.resource.BindPackageIdBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserBindResolver implements GraphQLResolver<UserBind> {

    @Autowired
    private BindPackageIdBatchLoader bindPackageIdBatchLoader;

    /**
     * The DataFetchingEnvironment goes to the loader unchanged, and the loader's future is
     * returned without waiting, so kickstart-tools fills the field when the future completes.
     */
    public CompletableFuture<BindPackage> bindPackage(UserBind userBind, DataFetchingEnvironment dfe) {
        return bindPackageIdBatchLoader.loadData(userBind.getBindPackageId(), dfe);
    }
}

/*
 * Resolves the price field of a LinkPackage by passing the package's own id and the environment to
 * LinkPackagePriceBatchLoader, and returns that loader's future.
 */
package com.norvalio.main.graphql.resolver.console;

import com.norvalio.main.api.model.billing.price.LinkPrice;
import com.norvalio.main.api.model.console.LinkPackage;
import com.norvalio.main.graphql.loader.console.LinkPackagePriceBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LinkPackageResolver implements GraphQLResolver<LinkPackage> {

    @Autowired
    private LinkPackagePriceBatchLoader linkPackagePriceBatchLoader;

    /**
     * The result type is LinkPrice, so the loader maps each link package id to a single price
     * object.
     */
    public CompletableFuture<LinkPrice> price(LinkPackage linkPackage, DataFetchingEnvironment env) {
        return this.linkPackagePriceBatchLoader.loadData(linkPackage.getId(), env);
    }

}

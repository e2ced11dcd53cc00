/*
 * Resolves the price field of a UserPackage by giving the package's id to a price loader and
 * returning its future UserPrice.
 */
package com.norvalio.main.graphql.resolver.console;

import com.norvalio.main.api.model.billing.price.UserPrice;
import com.norvalio.main.api.model.console.UserPackage;
import com.norvalio.main.graphql.loader.console.UserPackagePriceBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A Spring component, so the tools runtime can find it as the resolver for UserPackage fields.
 */
@Component
public class UserPackageResolver implements GraphQLResolver<UserPackage> {
  @Autowired
  private UserPackagePriceBatchLoader userPackagePriceBatchLoader;

  public CompletableFuture<UserPrice> price(UserPackage userPackage, DataFetchingEnvironment env) {
    return userPackagePriceBatchLoader.loadData(userPackage.getId(), env);
  }
}

/*
 * Resolves the extendProps field of the GraphQL Business type: graphql-java-kickstart tools
 * matches the method name to the schema field and passes the parent Business, whose id keys a
 * Spring-injected loader.
 */
package com.norvalio.main.graphql.resolver.account;

import com.norvalio.main.api.model.account.Business;
import com.norvalio.main.api.model.common.Property;
import com.norvalio.main.graphql.loader.account.BusinessPropertiesBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BusinessResolver implements GraphQLResolver<Business> {

    @Autowired
    private BusinessPropertiesBatchLoader businessPropertiesBatchLoader;

    public CompletableFuture<List<Property>> extendProps(Business business, DataFetchingEnvironment environment) {
        // The loader's future is returned as is, and graphql-java completes the field when that
        // future completes.
        return businessPropertiesBatchLoader.loadData(business.getId(), environment);
    }

}

/*
 * Resolves the business field of the GraphQL Perm type by passing the permission's businessId to a
 * Spring-injected loader and returning its future single Business.
 */
package com.norvalio.main.graphql.resolver.account;

import com.norvalio.main.api.model.account.Business;
import com.norvalio.main.api.model.account.Perm;
import com.norvalio.main.graphql.loader.account.PermBussBatchLoader;
import com.norvalio.main.module.account.BusinessManager;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PermResolver implements GraphQLResolver<Perm> {

    @Autowired
    private BusinessManager businessManager;

    @Autowired
    private PermBussBatchLoader permBussBatchLoader;

    /**
     * RoleResolver.business uses the same PermBussBatchLoader type, so permissions and roles both
     * look up their business by businessId.
     */
    public CompletableFuture<Business> business(Perm perm, DataFetchingEnvironment environment) {
        return permBussBatchLoader.loadData(perm.getBusinessId(), environment);
    }

}

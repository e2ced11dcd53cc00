/*
 * Resolves the user field of a CloudOrder by passing the order's stored user id to
 * UserIdBatchLoader, the same loader type that the audit and message resolvers use.
 */
package com.norvalio.main.graphql.resolver.console;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.CloudOrder;
import com.norvalio.main.graphql.loader.common.UserIdBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CloudOrderResolver implements GraphQLResolver<CloudOrder> {

    @Autowired
    private UserIdBatchLoader userIdBatchLoader;

    /**
     * Returns the loader's future unchanged; a null order would throw before the loader is called.
     */
    public CompletableFuture<User> user(CloudOrder cloudOrder, DataFetchingEnvironment env) {
        return this.userIdBatchLoader.loadData(cloudOrder.getUserId(), env);
    }


}

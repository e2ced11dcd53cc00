/*
 * Resolves the user field of an Audit for GraphQL by handing the audit's stored user id, together
 * with the request environment, to UserIdBatchLoader and returning the future it gives back.
 */
package com.norvalio.main.graphql.resolver.common;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.common.Audit;
import com.norvalio.main.graphql.loader.common.UserIdBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AuditResolver implements GraphQLResolver<Audit> {

    @Autowired
    private UserIdBatchLoader userIdBatchLoader;

    /**
     * Kickstart tools binds this method to the user field by its name; a null audit would throw
     * before the loader is reached.
     */
    public CompletableFuture<User> user(Audit audit, DataFetchingEnvironment env) {
        return this.userIdBatchLoader.loadData(audit.getUserId(), env);
    }

}

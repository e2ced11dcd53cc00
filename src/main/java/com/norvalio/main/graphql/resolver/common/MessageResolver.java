/*
 * Resolves the user field of a Message for GraphQL by passing the message's user id and the
 * environment to UserIdBatchLoader, the same loader type that AuditResolver and CloudOrderResolver
 * use.
 */
package com.norvalio.main.graphql.resolver.common;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.common.Message;
import com.norvalio.main.graphql.loader.common.UserIdBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MessageResolver implements GraphQLResolver<Message> {

    @Autowired
    private UserIdBatchLoader userIdBatchLoader;

    /**
     * Returns the loader's future as is; nothing is awaited or transformed here.
     */
    public CompletableFuture<User> user(Message message, DataFetchingEnvironment env) {
        return this.userIdBatchLoader.loadData(message.getUserId(), env);
    }

}

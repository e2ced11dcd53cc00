/*
 * Supplies the appServer and externalOrder fields of a UserAppServer, in the same shape as
 * UserAppResolver: one lookup follows a reference stored on the record and one uses the record's
 * own id. kickstart-tools calls each method with the record as the source and completes the field
 * from the returned future.
 */
package com.norvalio.main.graphql.resolver.resource;

import com.norvalio.main.api.model.console.AppServer;
import com.norvalio.main.api.model.external.ExternalOrder;
import com.norvalio.main.api.model.resource.UserAppServer;
import com.norvalio.main.graphql.loader.resource.AppServerIdBatchLoader;
import com.norvalio.main.graphql.loader.resource.UserAppServerExternalOrderBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserAppServerResolver implements GraphQLResolver<UserAppServer> {

    @Autowired
    private AppServerIdBatchLoader appServerIdBatchLoader;

    @Autowired
    private UserAppServerExternalOrderBatchLoader userAppServerExternalOrderBatchLoader;

    /**
     * Keyed by the app server id held on the record.
     */
    public CompletableFuture<AppServer> appServer(UserAppServer userAppServer, DataFetchingEnvironment dfe) {
        return appServerIdBatchLoader.loadData(userAppServer.getAppServerId(), dfe);
    }

    /**
     * Keyed by the record's own id, through an order loader separate from the other resolvers'
     * external order loaders.
     */
    public CompletableFuture<ExternalOrder> externalOrder(UserAppServer userAppServer, DataFetchingEnvironment dfe) {
        return userAppServerExternalOrderBatchLoader.loadData(userAppServer.getId(), dfe);
    }
}

/*
 * Resolves the app and externalOrder fields of a UserApp. The app comes from the RdApp loader,
 * keyed by the app id stored on the record. The order comes from a loader keyed by the record's
 * own id, and both futures are returned as given.
 */
package com.norvalio.main.graphql.resolver.resource;

import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.api.model.external.ExternalOrder;
import com.norvalio.main.api.model.resource.UserApp;
import com.norvalio.main.graphql.loader.resource.RdAppIdBatchLoader;
import com.norvalio.main.graphql.loader.resource.UserAppExternalOrderBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserAppResolver implements GraphQLResolver<UserApp> {

    @Autowired
    private RdAppIdBatchLoader rdAppIdBatchLoader;

    @Autowired
    private UserAppExternalOrderBatchLoader userAppExternalOrderBatchLoader;

    /**
     * The method name app sets the schema field, while the type it loads is RdApp.
     */
    public CompletableFuture<RdApp> app(UserApp userApp, DataFetchingEnvironment dfe) {
        return rdAppIdBatchLoader.loadData(userApp.getAppId(), dfe);
    }

    /**
     * Uses getId, so the order loader maps a UserApp id to its order.
     */
    public CompletableFuture<ExternalOrder> externalOrder(UserApp userApp, DataFetchingEnvironment dfe) {
        return userAppExternalOrderBatchLoader.loadData(userApp.getId(), dfe);
    }
}

/*
 * Fills the caeApp and externalOrder fields of a UserCaeApp. The CaeApp comes from a loader keyed
 * by the app id on the record, and CaeAppResolver expands it when the query asks for its nested
 * fields. The order comes from a loader keyed by the record's own id.
 */
package com.norvalio.main.graphql.resolver.resource;

import com.norvalio.main.api.model.external.ExternalOrder;
import com.norvalio.main.api.model.paracloud.CaeApp;
import com.norvalio.main.api.model.resource.UserCaeApp;
import com.norvalio.main.graphql.loader.resource.CaeAppIdBatchLoader;
import com.norvalio.main.graphql.loader.resource.UserCaeAppExternalOrderBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserCaeAppResolver implements GraphQLResolver<UserCaeApp> {

    @Autowired
    private CaeAppIdBatchLoader caeAppIdBatchLoader;

    @Autowired
    private UserCaeAppExternalOrderBatchLoader userCaeAppExternalOrderBatchLoader;

    /**
     * Reads getAppId, not getId, so the lookup follows the record's reference to the app.
     */
    public CompletableFuture<CaeApp> caeApp(UserCaeApp userCaeApp, DataFetchingEnvironment dfe) {
        return caeAppIdBatchLoader.loadData(userCaeApp.getAppId(), dfe);
    }

    public CompletableFuture<ExternalOrder> externalOrder(UserCaeApp userCaeApp, DataFetchingEnvironment dfe) {
        return userCaeAppExternalOrderBatchLoader.loadData(userCaeApp.getId(), dfe);
    }
}

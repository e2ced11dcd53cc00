/*
 * Resolves the admin and server lists of an OnlineOrder for the GraphQL layer. kickstart-tools
 * calls each public method whose name matches a field of the order type and passes the order as
 * the source. Each method forwards the order's own id and the environment to a loader, then
 * returns that loader's future unchanged.
 */
package com.norvalio.main.graphql.resolver.online;

import com.norvalio.main.api.model.online.OnlineAdmin;
import com.norvalio.main.api.model.online.OnlineOrder;
import com.norvalio.main.api.model.online.OnlineServer;
import com.norvalio.main.graphql.loader.online.OnlineOrderAdminBatchLoader;
import com.norvalio.main.graphql.loader.online.OnlineOrderServerBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OnlineResolver implements GraphQLResolver<OnlineOrder> {

    @Autowired
    private OnlineOrderAdminBatchLoader onlineOrderAdminBatchLoader;

    @Autowired
    private OnlineOrderServerBatchLoader onlineOrderServerBatchLoader;

    /**
     * Keys on the order's own id, not on any field that names an admin, so a single order id can
     * yield a whole list.
     */
    public CompletableFuture<List<OnlineAdmin>> onlineAdmins(OnlineOrder onlineOrder, DataFetchingEnvironment dfe) {
        return onlineOrderAdminBatchLoader.loadData(onlineOrder.getId(), dfe);
    }

    public CompletableFuture<List<OnlineServer>> onlineServers(OnlineOrder onlineOrder, DataFetchingEnvironment dfe) {
        return onlineOrderServerBatchLoader.loadData(onlineOrder.getId(), dfe);
    }
}

/*
 * Supplies the physicsServer and externalOrder fields of a UserPhysicsServer. The server is loaded
 * through the physics server loader, keyed by the value of getAppServerId on the record. The order
 * comes through a separate loader keyed by the record's own id, and both futures go back to
 * kickstart-tools unchanged.
 */
package com.norvalio.main.graphql.resolver.resource;

import com.norvalio.main.api.model.console.PhysicsServer;
import com.norvalio.main.api.model.external.ExternalOrder;
import com.norvalio.main.api.model.resource.UserPhysicsServer;
import com.norvalio.main.graphql.loader.resource.PhysicsServerIdBatchLoader;
import com.norvalio.main.graphql.loader.resource.UserPhysicsServerExternalOrderBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserPhysicsServerResolver implements GraphQLResolver<UserPhysicsServer> {

    @Autowired
    private PhysicsServerIdBatchLoader physicsServerIdBatchLoader;

    @Autowired
    private UserPhysicsServerExternalOrderBatchLoader userPhysicsServerExternalOrderBatchLoader;

    /**
     * The physics server is found by the record's app server id, which is the only reference read
     * here.
     */
    public CompletableFuture<PhysicsServer> physicsServer(UserPhysicsServer userPhysicsServer, DataFetchingEnvironment dfe) {
        return physicsServerIdBatchLoader.loadData(userPhysicsServer.getAppServerId(), dfe);
    }

    /**
     * Follows the pattern of the other externalOrder methods: the record's own id goes to a loader
     * of its own.
     */
    public CompletableFuture<ExternalOrder> externalOrder(UserPhysicsServer userPhysicsServer, DataFetchingEnvironment dfe) {
        return userPhysicsServerExternalOrderBatchLoader.loadData(userPhysicsServer.getId(), dfe);
    }
}

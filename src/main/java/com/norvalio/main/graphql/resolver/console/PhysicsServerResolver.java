/*
 * Resolves five GraphQL fields of PhysicsServer by delegating to injected loaders, reusing the
 * zone, region, wise server and model loader types that AppServerResolver uses. zone, region,
 * wiseServer and model pass foreign ids held on the physics server. users passes the server's own
 * id to PhysicsServerUsersBatchLoader, which is a different loader from the one AppServerResolver
 * uses for its users field.
 */
package com.norvalio.main.graphql.resolver.console;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.console.AppServerModel;
import com.norvalio.main.api.model.console.AvaliableZone;
import com.norvalio.main.api.model.console.PhysicsServer;
import com.norvalio.main.api.model.console.Region;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.graphql.loader.console.AppServerModelIdBatchLoader;
import com.norvalio.main.graphql.loader.console.PhysicsServerUsersBatchLoader;
import com.norvalio.main.graphql.loader.console.RegionIdBatchLoader;
import com.norvalio.main.graphql.loader.console.WiseServerIdBatchLoader;
import com.norvalio.main.graphql.loader.console.ZoneIdBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PhysicsServerResolver implements GraphQLResolver<PhysicsServer> {

    @Autowired
    private ZoneIdBatchLoader zoneIdBatchLoader;

    @Autowired
    private RegionIdBatchLoader regionIdBatchLoader;

    @Autowired
    private WiseServerIdBatchLoader wiseServerIdBatchLoader;

    @Autowired
    private AppServerModelIdBatchLoader appServerModelIdBatchLoader;

    @Autowired
    private PhysicsServerUsersBatchLoader physicsServerUsersBatchLoader;

    /**
     * Returns an AvaliableZone, whose nested fields AvaliableZoneResolver fills in.
     */
    public CompletableFuture<AvaliableZone> zone(PhysicsServer physicsServer, DataFetchingEnvironment env) {
        return this.zoneIdBatchLoader.loadData(physicsServer.getZoneId(), env);
    }

    public CompletableFuture<Region> region(PhysicsServer physicsServer, DataFetchingEnvironment env) {
        return this.regionIdBatchLoader.loadData(physicsServer.getRegionId(), env);
    }

    public CompletableFuture<WiseServer> wiseServer(PhysicsServer physicsServer, DataFetchingEnvironment env) {
        return this.wiseServerIdBatchLoader.loadData(physicsServer.getWiseServerId(), env);
    }

    /**
     * The model is typed AppServerModel, so physics servers and app servers draw their models from
     * the same kind of record, and AppServerModelResolver prices it.
     */
    public CompletableFuture<AppServerModel> model(PhysicsServer physicsServer, DataFetchingEnvironment env) {
        return this.appServerModelIdBatchLoader.loadData(physicsServer.getModelId(), env);
    }

    /**
     * Keyed on the physics server id, giving a list of User per server.
     */
    public CompletableFuture<List<User>> users(PhysicsServer physicsServer, DataFetchingEnvironment env) {
        return this.physicsServerUsersBatchLoader.loadData(physicsServer.getId(), env);
    }
}

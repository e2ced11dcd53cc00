/*
 * Supplies eight GraphQL fields of AppServer, each a one-line delegation to its own injected
 * loader that returns a CompletableFuture. Two kinds of key are used. zone, region, wiseServer and
 * model pass foreign ids stored on the server. remoteApps, assignment, currentUsers and users pass
 * the server's own id, so those loaders receive app server ids. No method combines results from
 * another, and the only state involved is the injected loaders.
 */
package com.norvalio.main.graphql.resolver.console;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.console.AppServer;
import com.norvalio.main.api.model.console.AppServerModel;
import com.norvalio.main.api.model.console.AvaliableZone;
import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.api.model.console.Region;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.graphql.loader.console.AppServerAssignmentBatchLoader;
import com.norvalio.main.graphql.loader.console.AppServerCurrentUsersBatchLoader;
import com.norvalio.main.graphql.loader.console.AppServerModelIdBatchLoader;
import com.norvalio.main.graphql.loader.console.AppServerRdAppBatchLoader;
import com.norvalio.main.graphql.loader.console.AppServerUsersBatchLoader;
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
public class AppServerResolver implements GraphQLResolver<AppServer> {

    @Autowired
    private AppServerRdAppBatchLoader appServerRdAppBatchLoader;

    @Autowired
    private ZoneIdBatchLoader zoneIdBatchLoader;

    @Autowired
    private RegionIdBatchLoader regionIdBatchLoader;

    @Autowired
    private WiseServerIdBatchLoader wiseServerIdBatchLoader;

    @Autowired
    private AppServerModelIdBatchLoader appServerModelIdBatchLoader;

    @Autowired
    private AppServerAssignmentBatchLoader appServerAssignmentBatchLoader;

    @Autowired
    private AppServerCurrentUsersBatchLoader appServerCurrentUsersBatchLoader;

    @Autowired
    private AppServerUsersBatchLoader appServerUsersBatchLoader;

    /**
     * One server maps to a list of RdApp here, keyed on the server id.
     */
    public CompletableFuture<List<RdApp>> remoteApps(AppServer appServer, DataFetchingEnvironment env) {
        return this.appServerRdAppBatchLoader.loadData(appServer.getId(), env);
    }

    /**
     * getZoneId feeds ZoneIdBatchLoader, whose result type is AvaliableZone, so
     * AvaliableZoneResolver then resolves the zone's own nested fields.
     */
    public CompletableFuture<AvaliableZone> zone(AppServer appServer, DataFetchingEnvironment env) {
        return this.zoneIdBatchLoader.loadData(appServer.getZoneId(), env);
    }

    public CompletableFuture<Region> region(AppServer appServer, DataFetchingEnvironment env) {
        return this.regionIdBatchLoader.loadData(appServer.getRegionId(), env);
    }

    public CompletableFuture<WiseServer> wiseServer(AppServer appServer, DataFetchingEnvironment env) {
        return this.wiseServerIdBatchLoader.loadData(appServer.getWiseServerId(), env);
    }

    /**
     * Uses the server's model id; the AppServerModel that comes back gets its price from
     * AppServerModelResolver.
     */
    public CompletableFuture<AppServerModel> model(AppServer appServer, DataFetchingEnvironment env) {
        return this.appServerModelIdBatchLoader.loadData(appServer.getModelId(), env);
    }

    /**
     * Yields a Boolean per server id; how true or false is decided is left entirely to the loader.
     */
    public CompletableFuture<Boolean> assignment(AppServer appServer, DataFetchingEnvironment env) {
        return this.appServerAssignmentBatchLoader.loadData(appServer.getId(), env);
    }

    /**
     * The count arrives as an Integer future, also keyed on the server id.
     */
    public CompletableFuture<Integer> currentUsers(AppServer appServer, DataFetchingEnvironment env) {
        return this.appServerCurrentUsersBatchLoader.loadData(appServer.getId(), env);
    }

    /**
     * Loaded by AppServerUsersBatchLoader, which is a separate loader from the one
     * PhysicsServerResolver uses for its users.
     */
    public CompletableFuture<List<User>> users(AppServer appServer, DataFetchingEnvironment env) {
        return this.appServerUsersBatchLoader.loadData(appServer.getId(), env);
    }

}

/*
 * Resolves the nested fields of an RdApp for GraphQL queries. For each field, one key is read from
 * the parent RdApp and handed, with the fetch environment, to a dedicated loader bean, and the
 * loader's future is returned as the field value. Zone, region, wise server and app server are
 * looked up by the ids stored on the RdApp. Price, assigned users and assigned groups are looked
 * up by the RdApp's own id. The methods keep no state of their own beyond the injected loaders.
 */
package com.norvalio.main.graphql.resolver.console;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.price.RdAppPrice;
import com.norvalio.main.api.model.console.AppServer;
import com.norvalio.main.api.model.console.AvaliableZone;
import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.api.model.console.Region;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.graphql.loader.console.RdAppAppServerBatchLoader;
import com.norvalio.main.graphql.loader.console.RdAppAssignGroupBatchLoader;
import com.norvalio.main.graphql.loader.console.RdAppAssignUsersBatchLoader;
import com.norvalio.main.graphql.loader.console.RdAppPriceBatchLoader;
import com.norvalio.main.graphql.loader.console.RdAppRegionBatchLoader;
import com.norvalio.main.graphql.loader.console.RdAppServerBatchLoader;
import com.norvalio.main.graphql.loader.console.RdAppZoneBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The kickstart tools runtime calls each public method whose name matches a field of the RdApp
 * type, passing the parent object and the environment.
 */
@Component
public class RdAppResolver implements GraphQLResolver<RdApp> {
  @Autowired
  private RdAppZoneBatchLoader rdAppZoneBatchLoader;
  @Autowired
  private RdAppRegionBatchLoader rdAppRegionBatchLoader;
  @Autowired
  private RdAppServerBatchLoader rdAppServerBatchLoader;
  @Autowired
  private RdAppAppServerBatchLoader rdAppAppServerBatchLoader;
  @Autowired
  private RdAppPriceBatchLoader rdAppPriceBatchLoader;
  @Autowired
  private RdAppAssignUsersBatchLoader rdAppAssignUsersBatchLoader;
  @Autowired
  private RdAppAssignGroupBatchLoader rdAppAssignGroupBatchLoader;

  /**
   * Uses the stored zone id, not the app id, so the key must be one the zone loader can map to an
   * AvaliableZone; the environment is passed through unchanged.
   */
  public CompletableFuture<AvaliableZone> zone(RdApp app, DataFetchingEnvironment env) {
    return rdAppZoneBatchLoader.loadData(app.getZoneId(), env);
  }

  public CompletableFuture<Region> region(RdApp app, DataFetchingEnvironment env) {
    return rdAppRegionBatchLoader.loadData(app.getRegionId(), env);
  }

  public CompletableFuture<WiseServer> wiseServer(RdApp app, DataFetchingEnvironment env) {
    return rdAppServerBatchLoader.loadData(app.getWiseServerId(), env);
  }

  public CompletableFuture<AppServer> appServer(RdApp app, DataFetchingEnvironment env) {
    return rdAppAppServerBatchLoader.loadData(app.getAppServerId(), env);
  }

  /**
   * From here down the key is the RdApp's own id, so these loaders must map an app id to its
   * price, its user list or its group list.
   */
  public CompletableFuture<RdAppPrice> price(RdApp app, DataFetchingEnvironment env) {
    return rdAppPriceBatchLoader.loadData(app.getId(), env);
  }

  /**
   * Returning a future list lets the engine finish this field once the loader completes, without
   * blocking the resolver thread.
   */
  public CompletableFuture<List<User>> assignUsers(RdApp app, DataFetchingEnvironment env) {
    return rdAppAssignUsersBatchLoader.loadData(app.getId(), env);
  }

  public CompletableFuture<List<Group>> assignGroups(RdApp app, DataFetchingEnvironment env) {
    return rdAppAssignGroupBatchLoader.loadData(app.getId(), env);
  }
}

/*
 * Resolves the related data of a WiseServer: its zone, region, properties and app servers. Zone
 * and region are fetched by the ids stored on the server, through the same id loader types that
 * VirtualMachineResolver uses. Properties and app servers are fetched by the server's own id and
 * come back as lists. Each method only forwards a key and the environment and returns the loader's
 * future.
 */
package com.norvalio.main.graphql.resolver.console;

import com.norvalio.main.api.model.common.Property;
import com.norvalio.main.api.model.console.AppServer;
import com.norvalio.main.api.model.console.AvaliableZone;
import com.norvalio.main.api.model.console.Region;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.graphql.loader.console.RegionIdBatchLoader;
import com.norvalio.main.graphql.loader.console.WiseServerAppServersBatchLoader;
import com.norvalio.main.graphql.loader.console.WiseServerPropertiesBatchLoader;
import com.norvalio.main.graphql.loader.console.ZoneIdBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WiseServerResolver implements GraphQLResolver<WiseServer> {
  @Autowired
  private ZoneIdBatchLoader zoneIdBatchLoader;
  @Autowired
  private RegionIdBatchLoader regionIdBatchLoader;
  @Autowired
  private WiseServerPropertiesBatchLoader wiseServerPropertiesBatchLoader;
  @Autowired
  private WiseServerAppServersBatchLoader wiseServerAppServersBatchLoader;

  /**
   * The method name must equal the schema field name, spelling included, for the tools runtime to
   * bind it to this field.
   */
  public CompletableFuture<AvaliableZone> avaliableZone(WiseServer server, DataFetchingEnvironment env) {
    return zoneIdBatchLoader.loadData(server.getZoneId(), env);
  }

  public CompletableFuture<Region> region(WiseServer server, DataFetchingEnvironment env) {
    return regionIdBatchLoader.loadData(server.getRegionId(), env);
  }

  /**
   * Properties and app servers are keyed by the server's own id, unlike the zone and region
   * lookups above.
   */
  public CompletableFuture<List<Property>> properties(WiseServer server, DataFetchingEnvironment env) {
    return wiseServerPropertiesBatchLoader.loadData(server.getId(), env);
  }

  public CompletableFuture<List<AppServer>> appServers(WiseServer server, DataFetchingEnvironment env) {
    return wiseServerAppServersBatchLoader.loadData(server.getId(), env);
  }
}

/*
 * Resolves a Region's two list-valued fields, its available zones and its properties. Both methods
 * pass the region's id as the key to their own loader and return that loader's future list.
 */
package com.norvalio.main.graphql.resolver.console;

import com.norvalio.main.api.model.common.Property;
import com.norvalio.main.api.model.console.AvaliableZone;
import com.norvalio.main.api.model.console.Region;
import com.norvalio.main.graphql.loader.console.RegionAvaliableZoneBatchLoader;
import com.norvalio.main.graphql.loader.console.RegionPropertiesBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RegionResolver implements GraphQLResolver<Region> {
  @Autowired
  private RegionAvaliableZoneBatchLoader regionAvaliableZoneBatchLoader;
  @Autowired
  private RegionPropertiesBatchLoader regionPropertiesBatchLoader;

  /**
   * The method name must equal the schema field name, spelling included, for the tools runtime to
   * bind it to this field.
   */
  public CompletableFuture<List<AvaliableZone>> avaliableZones(Region region, DataFetchingEnvironment env) {
    return regionAvaliableZoneBatchLoader.loadData(region.getId(), env);
  }

  /**
   * Uses the same region id key as avaliableZones, but a separate loader, so the two fields are
   * fetched independently.
   */
  public CompletableFuture<List<Property>> properties(Region region, DataFetchingEnvironment env) {
    return regionPropertiesBatchLoader.loadData(region.getId(), env);
  }
}

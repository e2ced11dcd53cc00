/*
 * Resolves four GraphQL fields of AvaliableZone. wiseServers, paraClouds and properties each pass
 * the zone's own id to a loader that returns a list, so one zone can map to many rows. region
 * passes the zone's region id to RegionIdBatchLoader, the same loader type that AppServerResolver
 * and PhysicsServerResolver use for their region fields.
 */
package com.norvalio.main.graphql.resolver.console;

import com.norvalio.main.api.model.common.Property;
import com.norvalio.main.api.model.console.AvaliableZone;
import com.norvalio.main.api.model.console.Region;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.paracloud.ParaCloud;
import com.norvalio.main.graphql.loader.console.AvaliableZoneParaCloudBatchLoader;
import com.norvalio.main.graphql.loader.console.AvaliableZonePropertiesBatchLoader;
import com.norvalio.main.graphql.loader.console.AvaliableZoneWiseServerBatchLoader;
import com.norvalio.main.graphql.loader.console.RegionIdBatchLoader;
import com.norvalio.main.module.console.RegionManager;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AvaliableZoneResolver implements GraphQLResolver<AvaliableZone> {

    @Autowired
    private RegionManager regionManager;

    @Autowired
    private AvaliableZoneWiseServerBatchLoader avaliableZoneWiseServerBatchLoader;

    @Autowired
    private AvaliableZoneParaCloudBatchLoader avaliableZoneParaCloudBatchLoader;

    @Autowired
    private AvaliableZonePropertiesBatchLoader avaliableZonePropertiesBatchLoader;

    @Autowired
    private RegionIdBatchLoader regionIdBatchLoader;

    /**
     * Keyed on the zone id, so the loader maps each zone to all of its WiseServer entries.
     */
    public CompletableFuture<List<WiseServer>> wiseServers(AvaliableZone avaliableZone, DataFetchingEnvironment env) {
        return this.avaliableZoneWiseServerBatchLoader.loadData(avaliableZone.getId(), env);
    }

    public CompletableFuture<List<ParaCloud>> paraClouds(AvaliableZone avaliableZone, DataFetchingEnvironment env) {
        return this.avaliableZoneParaCloudBatchLoader.loadData(avaliableZone.getId(), env);
    }

    /**
     * The Property items returned get their GraphQL fields from PropertyResolver, which adds none
     * of its own.
     */
    public CompletableFuture<List<Property>> properties(AvaliableZone avaliableZone, DataFetchingEnvironment env) {
        return this.avaliableZonePropertiesBatchLoader.loadData(avaliableZone.getId(), env);
    }

    /**
     * Unlike the other three, this one uses a foreign id held on the zone, and it returns a single
     * Region.
     */
    public CompletableFuture<Region> region(AvaliableZone avaliableZone, DataFetchingEnvironment env) {
        return this.regionIdBatchLoader.loadData(avaliableZone.getRegionId(), env);
    }
}

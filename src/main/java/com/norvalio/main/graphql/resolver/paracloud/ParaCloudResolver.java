/*
 * Supplies the zone, region and CaeApp list of a ParaCloud. Zone and region go through the same
 * two loaders CaeAppResolver uses, keyed by ids stored on the cloud. The app list is keyed by the
 * cloud's own id, the reverse of CaeAppResolver.paraCloud, which keys on the app's cloud id.
 */
package com.norvalio.main.graphql.resolver.paracloud;

import com.norvalio.main.api.model.console.AvaliableZone;
import com.norvalio.main.api.model.console.Region;
import com.norvalio.main.api.model.paracloud.CaeApp;
import com.norvalio.main.api.model.paracloud.ParaCloud;
import com.norvalio.main.graphql.loader.console.RegionIdBatchLoader;
import com.norvalio.main.graphql.loader.console.ZoneIdBatchLoader;
import com.norvalio.main.graphql.loader.paracloud.ParaCloudCaeAppBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ParaCloudResolver implements GraphQLResolver<ParaCloud> {

    @Autowired
    private ZoneIdBatchLoader zoneIdBatchLoader;

    @Autowired
    private RegionIdBatchLoader regionIdBatchLoader;

    @Autowired
    private ParaCloudCaeAppBatchLoader paraCloudCaeAppBatchLoader;

    /**
     * The method name, not the loader name, fixes which schema field this answers, so renaming the
     * method breaks the mapping.
     */
    public CompletableFuture<AvaliableZone> avaliableZone(ParaCloud paraCloud, DataFetchingEnvironment dfe) {
        return zoneIdBatchLoader.loadData(paraCloud.getZoneId(), dfe);
    }

    public CompletableFuture<Region> region(ParaCloud paraCloud, DataFetchingEnvironment dfe) {
        return regionIdBatchLoader.loadData(paraCloud.getRegionId(), dfe);
    }

    /**
     * Returns a list because one cloud id may match many apps.
     */
    public CompletableFuture<List<CaeApp>> caeApps(ParaCloud paraCloud, DataFetchingEnvironment dfe) {
        return paraCloudCaeAppBatchLoader.loadData(paraCloud.getId(), dfe);
    }
}

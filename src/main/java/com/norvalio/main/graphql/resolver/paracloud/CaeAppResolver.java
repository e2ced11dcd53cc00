/*
 * Resolves four related fields of a CaeApp: zone, region, owning ParaCloud and price. Three of
 * them follow a foreign id stored on the app, while price is looked up by the app's own id. No
 * method waits on its future; kickstart-tools completes each field when the loader's future
 * completes. The DataFetchingEnvironment is passed through untouched.
 */
package com.norvalio.main.graphql.resolver.paracloud;

import com.norvalio.main.api.model.billing.price.CaeAppPrice;
import com.norvalio.main.api.model.console.AvaliableZone;
import com.norvalio.main.api.model.console.Region;
import com.norvalio.main.api.model.paracloud.CaeApp;
import com.norvalio.main.api.model.paracloud.ParaCloud;
import com.norvalio.main.graphql.loader.console.CaeAppPriceBatchLoader;
import com.norvalio.main.graphql.loader.console.ParaCloudIdBatchLoader;
import com.norvalio.main.graphql.loader.console.RegionIdBatchLoader;
import com.norvalio.main.graphql.loader.console.ZoneIdBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CaeAppResolver implements GraphQLResolver<CaeApp> {

    /**
     * Spring sets this field after construction, as it does the other loaders here, so the
     * resolver only works when it is obtained as a container bean.
     */
    @Autowired
    private ZoneIdBatchLoader zoneIdBatchLoader;

    @Autowired
    private RegionIdBatchLoader regionIdBatchLoader;

    @Autowired
    private ParaCloudIdBatchLoader paraCloudIdBatchLoader;

    @Autowired
    private CaeAppPriceBatchLoader caeAppPriceBatchLoader;

    /**
     * Uses the same zone loader as ParaCloudResolver, keyed by the zone id stored on the app.
     */
    public CompletableFuture<AvaliableZone> zone(CaeApp caeApp, DataFetchingEnvironment dfe) {
        return zoneIdBatchLoader.loadData(caeApp.getZoneId(), dfe);
    }

    public CompletableFuture<Region> region(CaeApp caeApp, DataFetchingEnvironment dfe) {
        return regionIdBatchLoader.loadData(caeApp.getRegionId(), dfe);
    }

    public CompletableFuture<ParaCloud> paraCloud(CaeApp caeApp, DataFetchingEnvironment dfe) {
        return paraCloudIdBatchLoader.loadData(caeApp.getParaCloudId(), dfe);
    }

    /**
     * Passes getId rather than a price id, so the loader has to map an app id to its price.
     */
    public CompletableFuture<CaeAppPrice> price(CaeApp caeApp, DataFetchingEnvironment dfe) {
        return caeAppPriceBatchLoader.loadData(caeApp.getId(), dfe);
    }
}

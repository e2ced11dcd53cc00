/*
 * Collects, for each region id in a GraphQL batch, the available zones whose regionId matches it.
 * One query covers every id, and the rows are grouped per region before being handed to the base
 * class's convertResult.
 */
package com.norvalio.main.graphql.loader.console;

import com.norvalio.main.api.model.console.AvaliableZone;
import com.norvalio.main.module.console.AvaliableZoneManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class RegionAvaliableZoneBatchLoader extends GraphQLBatchDataLoader<String, List<AvaliableZone>> {
    @Autowired
    private AvaliableZoneManager avaliableZoneManager;

    @Override
    public List<List<AvaliableZone>> queryData(List<String> keys) {
        List<AvaliableZone> avaliableZones = avaliableZoneManager.getByFilter("regionId#IN#" + StringUtil.join(keys));
        // Zones are grouped by regionId, so one region can map to many zones, and a region with no
        // zones gets no map entry at all.
        Map<String, List<AvaliableZone>> dataMap = avaliableZones.stream().collect(Collectors.groupingBy(AvaliableZone::getRegionId));
        // convertResult receives the keys, the grouped map and a new empty list, where the
        // single-entity loaders pass null.
        return convertResult(keys, dataMap, new ArrayList<>());
    }
}

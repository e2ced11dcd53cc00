/*
 * Resolves a batch of zone ids to AvaliableZone records through one getByFilter query on id. It
 * indexes the records in a HashMap by id and hands the requested ids, that map and null to
 * convertResult to build the returned list.
 */
package com.norvalio.main.graphql.loader.console;

import com.norvalio.main.api.model.console.AvaliableZone;
import com.norvalio.main.module.console.AvaliableZoneManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class ZoneIdBatchLoader extends GraphQLBatchDataLoader<String, AvaliableZone> {

    @Autowired
    private AvaliableZoneManager avaliableZoneManager;

    @Override
    public List<AvaliableZone> queryData(List<String> zoneIds) {
        List<AvaliableZone> zones = avaliableZoneManager.getByFilter("id#IN#" + StringUtil.join(zoneIds));
        Map<String, AvaliableZone> zonesMap = new HashMap<>();
        for (AvaliableZone zone : zones) {
            // If the query returns two zones with one id, the later one replaces the earlier in
            // the map.
            zonesMap.put(zone.getId(), zone);
        }
        return convertResult(zoneIds, zonesMap, null);
    }

}

/*
 * Fetches the Region for each id of a GraphQL batch in one query, indexes the regions by id, and
 * hands the keys and that index to the base class's convertResult.
 */
package com.norvalio.main.graphql.loader.console;

import com.norvalio.main.api.model.console.Region;
import com.norvalio.main.module.console.RegionManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class RegionIdBatchLoader extends GraphQLBatchDataLoader<String, Region> {
    @Autowired
    private RegionManager regionManager;

    @Override
    public List<Region> queryData(List<String> zoneIds) {
        List<Region> zones = regionManager.getByFilter("id#IN#" + StringUtil.join(zoneIds));
        // This is a plain HashMap keyed by id, so if the query returns two regions with the same
        // id, the later one overwrites the earlier.
        Map<String, Region> zonesMap = new HashMap<>();
        for (Region zone : zones) {
            zonesMap.put(zone.getId(), zone);
        }
        // Here null is passed as the third argument, where the list-valued loaders pass an empty
        // list.
        return convertResult(zoneIds, zonesMap, null);
    }
}

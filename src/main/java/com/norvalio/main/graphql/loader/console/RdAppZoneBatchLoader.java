/*
 * Resolves each requested id to its AvaliableZone with one manager query for the whole GraphQL
 * batch. It returns one result per id, in the same order as the ids.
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
public class RdAppZoneBatchLoader extends GraphQLBatchDataLoader<String, AvaliableZone> {
    @Autowired
    private AvaliableZoneManager avaliableZoneManager;

    @Override
    public List<AvaliableZone> queryData(List<String> zoneIds) {
        List<AvaliableZone> result = new ArrayList<>();
        List<AvaliableZone> avaliableZones = avaliableZoneManager.getByFilter("id#IN#" + StringUtil.join(zoneIds));
        Map<String, List<AvaliableZone>> zoneMap = avaliableZones.stream().collect(Collectors.groupingBy(AvaliableZone::getId));
        for (String key : zoneIds) {
            // The ternary keeps positions aligned: a found id takes the first zone grouped under
            // it, and a missing id takes null. For example, ids [z1, z2, z3] with only z2 stored
            // give [null, z2's zone, null].
            result.add(zoneMap.containsKey(key) ? zoneMap.get(key).get(0) : null);
        }
        return result;
    }
}

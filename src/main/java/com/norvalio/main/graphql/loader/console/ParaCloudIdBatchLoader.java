/*
 * Fetches ParaCloud records for a batch of ids with one query and indexes them by id. It then
 * hands the ids, the map and null to convertResult. Unlike the list-valued loaders, it passes null
 * as the third argument rather than an empty list.
 */
package com.norvalio.main.graphql.loader.console;

import com.norvalio.main.api.model.paracloud.ParaCloud;
import com.norvalio.main.module.paracloud.ParaCloudManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class ParaCloudIdBatchLoader extends GraphQLBatchDataLoader<String, ParaCloud> {

    @Autowired
    private ParaCloudManager paraCloudManager;

    @Override
    public List<ParaCloud> queryData(List<String> cloudIds) {
        List<ParaCloud> zones = this.paraCloudManager.getByFilter("id#IN#" + StringUtil.join(cloudIds));
        Map<String, ParaCloud> zonesMap = new HashMap<>();
        for (ParaCloud zone : zones) {
            // If two rows share an id, the later one overwrites the earlier one in the map.
            zonesMap.put(zone.getId(), zone);
        }
        return convertResult(cloudIds, zonesMap, null);
    }
}

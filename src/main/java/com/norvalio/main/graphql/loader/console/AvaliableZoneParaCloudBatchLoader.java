/*
 * Loads the para cloud records of many zones in one zoneId IN query. It groups them by zoneId and
 * passes the keys, the grouped map and a new empty list to the inherited convertResult.
 */
package com.norvalio.main.graphql.loader.console;

import com.norvalio.main.api.model.paracloud.ParaCloud;
import com.norvalio.main.module.paracloud.ParaCloudManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class AvaliableZoneParaCloudBatchLoader extends GraphQLBatchDataLoader<String,List<ParaCloud>> {
    
    @Autowired
    private ParaCloudManager paraCloudManager;
    
    @Override
    public List<List<ParaCloud>> queryData(List<String> keys) {
        List<ParaCloud> paraClouds = this.paraCloudManager.getByFilter("zoneId#IN#" + StringUtil.join(keys));
        // Groups keep query order, and a zone with no records has no map entry. A record with a
        // null zoneId makes groupingBy throw a NullPointerException.
        Map<String, List<ParaCloud>> dataMap = paraClouds.stream()
                .collect(Collectors.groupingBy(ParaCloud::getZoneId));
        return convertResult(keys, dataMap, new ArrayList<>());
    }
}

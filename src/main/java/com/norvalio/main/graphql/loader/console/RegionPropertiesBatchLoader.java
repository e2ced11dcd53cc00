/*
 * Gathers the Property rows attached to each region id in a batch. Properties are filtered by
 * propType and by targetId among the keys, grouped by targetId, and returned through convertResult
 * together with an empty list.
 */
package com.norvalio.main.graphql.loader.console;

import com.norvalio.main.api.model.common.Property;
import com.norvalio.main.api.model.console.Region;
import com.norvalio.main.module.common.PropertyManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class RegionPropertiesBatchLoader extends GraphQLBatchDataLoader<String, List<Property>> {
    @Autowired
    private PropertyManager propertyManager;

    @Override
    public List<List<Property>> queryData(List<String> keys) {
        // Region.class.getSimpleName() yields "Region", so only properties whose propType holds
        // that name are matched. Renaming the Region class would change this filter.
        List<Property> properties = propertyManager.getByFilter("propType#EQUAL#" + Region.class.getSimpleName() + "_&_targetId#IN#" + StringUtil.join(keys));
        // A region may own many properties; a region with none gets no map entry.
        Map<String, List<Property>> dataMap = properties.stream().collect(Collectors.groupingBy(Property::getTargetId));
        return convertResult(keys, dataMap, new ArrayList<>());
    }
}

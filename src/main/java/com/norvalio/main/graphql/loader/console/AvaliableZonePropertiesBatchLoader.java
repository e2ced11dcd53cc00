/*
 * Loads the properties attached to a batch of zones in one query and groups them by target id. The
 * groups go to the inherited convertResult together with the keys and a new empty list.
 */
package com.norvalio.main.graphql.loader.console;

import com.norvalio.main.api.model.common.Property;
import com.norvalio.main.api.model.console.AvaliableZone;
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
public class AvaliableZonePropertiesBatchLoader extends GraphQLBatchDataLoader<String, List<Property>> {
    
    @Autowired
    private PropertyManager propertiesManager;
    
    @Override
    public List<List<Property>> queryData(List<String> keys) {
        // getSimpleName yields "AvaliableZone", so only properties whose propType equals that text
        // are returned. Properties of other types with the same targetId are excluded.
        List<Property> properties = this.propertiesManager
                .getByFilter("propType#EQUAL#" + AvaliableZone.class.getSimpleName()
                        + "_&_targetId#IN#" + StringUtil.join(keys));
        Map<String, List<Property>> dataMap = properties.stream()
                .collect(Collectors.groupingBy(Property::getTargetId));
        return convertResult(keys, dataMap, new ArrayList<>());
    }
}

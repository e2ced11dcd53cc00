/*
 * Loads the Property rows attached to each wise server id in one query and groups them by target
 * id. convertResult then builds the per-key lists from that map, with a new empty ArrayList as its
 * third argument.
 */
package com.norvalio.main.graphql.loader.console;

import com.norvalio.main.api.model.common.Property;
import com.norvalio.main.api.model.console.WiseServer;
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
public class WiseServerPropertiesBatchLoader extends GraphQLBatchDataLoader<String, List<Property>> {

    @Autowired
    private PropertyManager propertyManager;

    @Override
    public List<List<Property>> queryData(List<String> keys) {
        // Two conditions are joined with _&_: propType equal to the simple class name of
        // WiseServer, and targetId in the joined keys. The type condition restricts the request to
        // properties filed under WiseServer.
        List<Property> properties = propertyManager.getByFilter("propType#EQUAL#" + WiseServer.class.getSimpleName() + "_&_targetId#IN#" + StringUtil.join(keys));
        // Grouping puts no entry for a key without properties and throws NullPointerException if a
        // property has a null target id.
        Map<String, List<Property>> dataMap = properties.stream().collect(Collectors.groupingBy(Property::getTargetId));
        return convertResult(keys, dataMap, new ArrayList<>());
    }

}

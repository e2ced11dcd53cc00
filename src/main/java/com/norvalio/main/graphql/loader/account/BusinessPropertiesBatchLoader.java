/*
 * Loads the Property rows attached to each business in a batch of business ids, using one filtered
 * query and then grouping the rows by target id.
 */
package com.norvalio.main.graphql.loader.account;

import com.norvalio.main.api.model.account.Business;
import com.norvalio.main.api.model.common.Property;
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
public class BusinessPropertiesBatchLoader extends GraphQLBatchDataLoader<String, List<Property>> {
    @Autowired
    private PropertyManager propertiesManager;

    @Override
    public List<List<Property>> queryData(List<String> keys) {
        // The filter keeps only rows whose propType equals the Business class simple name, so
        // properties of other entity types that share an id are excluded. The two clauses are
        // joined by "_&_".
        List<Property> properties = propertiesManager.getByFilter("propType#EQUAL#" + Business.class.getSimpleName() + "_&_targetId#IN#" + StringUtil.join(keys));
        Map<String, List<Property>> dataMap = properties.stream().collect(Collectors.groupingBy(Property::getTargetId));
        return convertResult(keys, dataMap, new ArrayList<>());
    }
}

/*
 * Fetches the Property records attached to a batch of orgs in one query. The query filters on
 * propType equal to the Org class's simple name and on targetId among the keys. The results are
 * grouped by targetId and passed to convertResult with the keys and an empty-list third argument.
 */
package com.norvalio.main.graphql.loader.account;

import com.norvalio.main.api.model.account.Org;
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
public class OrgPropertiesBatchLoader extends GraphQLBatchDataLoader<String, List<Property>> {

    @Autowired
    private PropertyManager propertiesManager;

    @Override
    public List<List<Property>> queryData(List<String> keys) {

        // The _&_ token joins the two conditions, and Org.class.getSimpleName() yields "Org", so
        // renaming the class changes the propType value searched for.
        List<Property> properties = propertiesManager.getByFilter("propType#EQUAL#" + Org.class.getSimpleName() + "_&_targetId#IN#" + StringUtil.join(keys));
        Map<String, List<Property>> dataMap = properties.stream().collect(Collectors.groupingBy(Property::getTargetId));
        return convertResult(keys, dataMap, new ArrayList<>());

    }
}

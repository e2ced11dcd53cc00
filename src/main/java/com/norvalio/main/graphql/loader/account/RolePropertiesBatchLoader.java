/*
 * Fetches the Property records attached to a batch of roles in one query. The query matches
 * propType to the Role class's simple name and targetId to the keys. The results are grouped by
 * targetId and passed to convertResult with an empty-list third argument.
 */
package com.norvalio.main.graphql.loader.account;

import com.norvalio.main.api.model.account.Role;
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
public class RolePropertiesBatchLoader extends GraphQLBatchDataLoader<String, List<Property>> {

    @Autowired
    private PropertyManager propertiesManager;

    @Override
    public List<List<Property>> queryData(List<String> keys) {

        // getSimpleName() gives "Role", so stored properties must use exactly that propType, and
        // role properties are told apart from org properties in the same PropertyManager by this
        // value.
        List<Property> properties = propertiesManager.getByFilter("propType#EQUAL#" + Role.class.getSimpleName() + "_&_targetId#IN#" + StringUtil.join(keys));
        Map<String, List<Property>> dataMap = properties.stream().collect(Collectors.groupingBy(Property::getTargetId));
        return convertResult(keys, dataMap, new ArrayList<>());

    }
}

/*
 * Batch-loads the properties attached to users. One query selects properties whose propType is the
 * simple name of the User class and whose targetId is among the keys. They are then grouped by
 * targetId and handed, with the keys and an empty list, to the inherited convertResult.
 */
package com.norvalio.main.graphql.loader.account;

import com.norvalio.main.api.model.account.User;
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
public class UserPropertiesBatchLoader extends GraphQLBatchDataLoader<String, List<Property>> {
    @Autowired
    private PropertyManager propertyManager;

    @Override
    public List<List<Property>> queryData(List<String> keys) {
        // User.class.getSimpleName() yields "User", so renaming that class changes which propType
        // rows match.
        List<Property> properties = this.propertyManager.getByFilter("propType#EQUAL#" + User.class.getSimpleName() + "_&_targetId#IN#" + StringUtil.join(keys));
        Map<String, List<Property>> dataMap = properties.stream().collect(Collectors.groupingBy(Property::getTargetId));
        return convertResult(keys, dataMap, new ArrayList<>());
    }
}

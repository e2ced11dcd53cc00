/*
 * Loads every ComboLink of a batch of combos in one getByFilter query filtered on comboId and
 * groups them so each key has a list of links.
 */
package com.norvalio.main.graphql.loader.combo;

import com.norvalio.main.api.model.billing.combo.resource.ComboLink;
import com.norvalio.main.module.billing.combo.resource.ComboLinkManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class ComboLinksBatchLoader extends GraphQLBatchDataLoader<String, List<ComboLink>> {

    @Autowired
    private ComboLinkManager comboLinkManager;

    @Override
    public List<List<ComboLink>> queryData(List<String> keys) {

        List<ComboLink> comboLinks = comboLinkManager.getByFilter("comboId#IN#" + StringUtil.join(keys));
        Map<String, List<ComboLink>> dataMap = comboLinks.stream().collect(Collectors.groupingBy(ComboLink::getComboId));
        // Conversion of the grouped map into per-key results is delegated to the inherited
        // convertResult, with a fresh empty list as its third argument.
        return convertResult(keys, dataMap, new ArrayList<>());
    }
}

/*
 * Fetches the VmTemplate for each id in a GraphQL batch with one query. It indexes the templates
 * by id and passes the ids and the index to the base class's convertResult.
 */
package com.norvalio.main.graphql.loader.console;

import com.norvalio.main.api.model.console.VmTemplate;
import com.norvalio.main.module.console.VmTemplateManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class VmTemplateIdBatchLoader extends GraphQLBatchDataLoader<String, VmTemplate> {
    @Autowired
    private VmTemplateManager vmTemplateManager;

    @Override
    public List<VmTemplate> queryData(List<String> templateIds) {
        List<VmTemplate> zones = vmTemplateManager.getByFilter("id#IN#" + StringUtil.join(templateIds));
        // The templates are kept in a HashMap by id. If the query returns two templates with the
        // same id, the one returned later wins.
        Map<String, VmTemplate> zonesMap = new HashMap<>();
        for (VmTemplate zone : zones) {
            zonesMap.put(zone.getId(), zone);
        }
        // The third argument is null here, where the list-valued loaders pass an empty list.
        return convertResult(templateIds, zonesMap, null);
    }
}

/*
 * Batch-resolves wise server ids to their private flag. One getByFilter query on the id field
 * fetches the WiseServer records, and an id-to-flag map is built from them. convertResult then
 * gets the requested ids, that map and false as its third argument.
 */
package com.norvalio.main.graphql.loader.console;

import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class VmTemplatePrivateBatchLoader extends GraphQLBatchDataLoader<String, Boolean> {

    @Autowired
    private WiseServerManager wiseServerManager;

    @Override
    public List<Boolean> queryData(List<String> wiseServerIds) {
        List<WiseServer> wiseServers = wiseServerManager.getByFilter("id#IN#" + StringUtil.join(wiseServerIds));
        Map<String, Boolean> dataMap = new HashMap<>();
        for (WiseServer wiseServer : wiseServers) {
            // A later server with the same id overwrites an earlier one, and a null getIsPrivate
            // value is stored in the map as null.
            dataMap.put(wiseServer.getId(), wiseServer.getIsPrivate());
        }
        return convertResult(wiseServerIds, dataMap, false);
    }
}

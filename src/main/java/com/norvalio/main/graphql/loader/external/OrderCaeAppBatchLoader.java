/*
 * Resolves CAE app ids to CaeApp records for GraphQL batch loading and gives each one an image URL
 * that carries a login token for its cloud. queryData fetches the requested apps in one filter
 * query, then fetches the ParaCloud records those apps point to. It logs into each cloud once to
 * build a map from cloud id to token, and then sets each app's image URL and direct flag. Finally
 * it lines the apps up with the requested keys. The token map is local to one call, so batches
 * share no state.
 */
package com.norvalio.main.graphql.loader.external;

import com.norvalio.main.api.model.common.IdColumn;
import com.norvalio.main.api.model.paracloud.CaeApp;
import com.norvalio.main.api.model.paracloud.ParaCloud;
import com.norvalio.main.module.paracloud.CaeAppManager;
import com.norvalio.main.module.paracloud.ParaCloudManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.ParaOSHelper;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class OrderCaeAppBatchLoader extends GraphQLBatchDataLoader<String, CaeApp> {

    @Autowired
    private CaeAppManager caeAppManager;
    @Autowired
    private ParaCloudManager paraCloudManager;
    @Autowired
    private ParaOSHelper paraOSHelper;

    @Override
    public List<CaeApp> queryData(List<String> keys) {
        List<CaeApp> result = new ArrayList<>();
        List<CaeApp> caeApps = caeAppManager.getByFilter("id#IN#" + StringUtil.join(keys));
        // This query is built from the apps' cloud ids, so it has to run after the app query; apps
        // on the same cloud contribute the same id more than once.
        List<ParaCloud> paraClouds = paraCloudManager.getByFilter("id#IN#" + StringUtil.join(caeApps.stream().map(item -> item.getParaCloudId()).collect(Collectors.toList())));
        Map<String, String> tokenMap = new HashMap<>();
        for (ParaCloud paraCloud : paraClouds) {
            // Logs in once per cloud rather than once per app, using the username and password
            // stored on the cloud record.
            ParaOSHelper.LoginBean bean = paraOSHelper.loginParaOS(paraCloud, paraCloud.getUsername(), paraCloud.getPassword());
            // A null login bean leaves that cloud out of the token map, and the loop continues
            // with the next cloud.
            if (bean == null) {
                continue;
            }
            tokenMap.put(paraCloud.getId(), bean.getAtoken());
        }

        for (CaeApp caeApp : caeApps) {
            ParaCloud paraCloud = paraCloudManager.getById(caeApp.getParaCloudId());
            if (paraCloud != null) {
                // When the app's cloud has no token in the map, the URL still ends in "?atoken="
                // but with nothing after it.
                caeApp.setImgUrl("https://" + paraCloud.getAddress() + "/pcp/image/download/" + caeApp.getIconPath() + "?atoken=" + tokenMap.getOrDefault(caeApp.getParaCloudId(), ""));
            }
            // This runs for every app, including apps whose cloud lookup returned null and whose
            // image URL was therefore left unset.
            caeApp.setDirect(false);
        }

        // Grouping by id lets each key be matched in one lookup; if several apps share an id, the
        // first one returned by the query is used.
        Map<String, List<CaeApp>> listMap = caeApps.stream().collect(Collectors.groupingBy(IdColumn::getId));
        // Returns one entry per key in key order: a duplicated key repeats the same app, and a key
        // with no match gets null.
        for (String id : keys) {
            if (listMap.containsKey(id)) {
                result.add(listMap.get(id).get(0));
            } else {
                result.add(null);
            }
        }
        return result;
    }
}

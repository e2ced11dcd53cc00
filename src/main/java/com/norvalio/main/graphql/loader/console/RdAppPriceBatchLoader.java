/*
 * Resolves the default-group price for each app id, where prices are stored under the app's model
 * id rather than its own id. queryData loads the apps, picks out those that already carry a model
 * id, and fetches prices for those model ids in one query. It then walks the keys in order. An app
 * without a model gets a new published model copied from it, is linked to that model and saved,
 * and receives a fresh zero price. An app with a model but no price also gets a zero price. The
 * result holds one entry per key, in key order.
 */
package com.norvalio.main.graphql.loader.console;

import com.norvalio.main.api.model.billing.price.RdAppPrice;
import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.api.model.console.RdAppModel;
import com.norvalio.main.module.billing.price.RdAppPriceManager;
import com.norvalio.main.module.console.RdAppManager;
import com.norvalio.main.module.console.RdAppModelManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class RdAppPriceBatchLoader extends GraphQLBatchDataLoader<String, RdAppPrice> {

    @Autowired
    private RdAppPriceManager rdAppPriceManager;
    @Autowired
    private RdAppManager rdAppManager;
    @Autowired
    private RdAppModelManager rdAppModelManager;

    @Override
    public List<RdAppPrice> queryData(List<String> keys) {
        List<RdAppPrice> result = new ArrayList<>();
        List<RdApp> rdApps = rdAppManager.getByFilter("id#IN#" + StringUtil.join(keys));
        // Every app loaded here is indexed by id, and both branches below take the first app for
        // each key from this map.
        Map<String, List<RdApp>> appMap = rdApps.stream().collect(Collectors.groupingBy(RdApp::getId));
        // A model id counts only when it is non-null and non-empty, so an app whose modelId is an
        // empty string goes to the model-creation branch.
        List<RdApp> hasModeslApps = rdApps.stream().filter(rd -> rd.getModelId() != null && !rd.getModelId().isEmpty()).collect(Collectors.toList());
        Map<String, List<RdApp>> modelAppMap = hasModeslApps.stream().collect(Collectors.groupingBy(RdApp::getId));
        // Prices are looked up by model id, so in this filter appId holds model ids, not the app
        // ids passed in as keys.
        List<RdAppPrice> rdAppPrices = rdAppPriceManager.getByFilter("appId#IN#" + StringUtil.join(hasModeslApps.stream().map(rd -> rd.getModelId()).collect(Collectors.toList())) + "_&_groupId#EQUAL#" + "default");
        Map<String, List<RdAppPrice>> hashMap = rdAppPrices.stream().collect(Collectors.groupingBy(RdAppPrice::getAppId));
        for (String key : keys) {
            if (!modelAppMap.containsKey(key)) {
                // The model must be saved before anything else: its id, read from the object
                // saveOrUpdate returns, becomes both the app's modelId and the new price's appId.
                RdApp app = appMap.get(key).get(0);
                RdAppModel rdAppModel = new RdAppModel();
                rdAppModel.setName(app.getName());
                rdAppModel.setNote(app.getNote());
                rdAppModel.setIconBase64(app.getIconBase64());
                rdAppModel.setCategory(app.getCategory());
                // The new model copies the app's name, note, icon, category and server id, and it
                // is marked as published.
                rdAppModel.setPublish(true);
                rdAppModel.setWiseServerId(app.getWiseServerId());
                rdAppModel = rdAppModelManager.saveOrUpdate(rdAppModel);
                app.setModelId(rdAppModel.getId());
                // The app is saved again so that it keeps the link to the model just created.
                rdAppManager.saveOrUpdate(app);
                RdAppPrice rdAppPrice = new RdAppPrice();
                rdAppPrice.setPrice(0.0);
                rdAppPrice.setDprice(0.0);
                rdAppPrice.setAppId(rdAppModel.getId());
                rdAppPrice.setGroupId("default");
                rdAppPrice = rdAppPriceManager.saveOrUpdate(rdAppPrice);
                result.add(rdAppPrice);
            } else {
                RdApp app = appMap.get(key).get(0);
                // Prices are keyed by model id. For example, key a with modelId m and no price row
                // for m gets a new zero price whose appId is m.
                if (hashMap.containsKey(app.getModelId())) {
                    result.add(hashMap.get(app.getModelId()).get(0));
                } else {
                    RdAppPrice rdAppPrice = new RdAppPrice();
                    rdAppPrice.setPrice(0.0);
                    rdAppPrice.setDprice(0.0);
                    rdAppPrice.setAppId(app.getModelId());
                    rdAppPrice.setGroupId("default");
                    rdAppPrice = rdAppPriceManager.saveOrUpdate(rdAppPrice);
                    result.add(rdAppPrice);
                }
            }
        }
        return result;
    }
}

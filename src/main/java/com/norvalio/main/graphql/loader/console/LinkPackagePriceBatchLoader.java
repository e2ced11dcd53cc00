/*
 * Loads "default"-group LinkPrice rows with one query. Each key in order then gets the first
 * matching row, or a new zero-priced record that is saved first. The result list therefore holds
 * exactly one entry per key, in the same positions as keys.
 */
package com.norvalio.main.graphql.loader.console;

import com.norvalio.main.api.model.billing.price.LinkPrice;
import com.norvalio.main.module.billing.price.LinkPriceManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class LinkPackagePriceBatchLoader extends GraphQLBatchDataLoader<String, LinkPrice> {

    @Autowired
    private LinkPriceManager linkPriceManager;

    @Override
    public List<LinkPrice> queryData(List<String> keys) {
        List<LinkPrice> result = new ArrayList<>();
        List<LinkPrice> bindPrices = this.linkPriceManager.getByFilter("linkId#IN#" + StringUtil.join(keys)+"_&_groupId#EQUAL#"+ "default");
        // Grouping by link id lets the loop find a key's row with one map lookup. A row whose link
        // id is null would make groupingBy throw NullPointerException.
        Map<String, List<LinkPrice>> hashMap = bindPrices.stream().collect(Collectors.groupingBy(LinkPrice::getLinkId));
        for (String key:keys) {
            if (hashMap.containsKey(key)) {
                result.add(hashMap.get(key).get(0));
            } else {
                LinkPrice bindPrice = new LinkPrice();
                bindPrice.setPrice(0.0);
                bindPrice.setMprice(0.0);
                bindPrice.setDprice(0.0);
                bindPrice.setLinkId(key);
                bindPrice.setGroupId("default");
                // hashMap is never updated after this save, so a missing link id that is repeated
                // in keys is saved once per occurrence.
                bindPrice = linkPriceManager.saveOrUpdate(bindPrice);
                result.add(bindPrice);
            }
        }
        return result;
    }

}

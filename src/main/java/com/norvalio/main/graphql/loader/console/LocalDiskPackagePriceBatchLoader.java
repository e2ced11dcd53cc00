/*
 * Returns the "default"-group LocalDiskPrice for each disk id in the batch, in key order. Any id
 * with no row gets a new zero-priced record, so no key maps to null. It filters on the same diskId
 * field name as the disk price loader but goes through LocalDiskPriceManager.
 */
package com.norvalio.main.graphql.loader.console;

import com.norvalio.main.api.model.billing.price.LocalDiskPrice;
import com.norvalio.main.module.billing.price.LocalDiskPriceManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class LocalDiskPackagePriceBatchLoader extends GraphQLBatchDataLoader<String, LocalDiskPrice> {

    @Autowired
    private LocalDiskPriceManager localDiskPriceManager;

    @Override
    public List<LocalDiskPrice> queryData(List<String> keys) {
        List<LocalDiskPrice> result = new ArrayList<>();
        List<LocalDiskPrice> diskPrices = this.localDiskPriceManager.getByFilter("diskId#IN#" + StringUtil.join(keys)+"_&_groupId#EQUAL#"+ "default");
        Map<String, List<LocalDiskPrice>> hashMap = diskPrices.stream().collect(Collectors.groupingBy(LocalDiskPrice::getDiskId));
        for (String key:keys) {
            if (hashMap.containsKey(key)) {
                // When several default rows exist for one disk id, the first one the query
                // returned is used.
                result.add(hashMap.get(key).get(0));
            } else {
                LocalDiskPrice diskPrice = new LocalDiskPrice();
                diskPrice.setPrice(0.0);
                diskPrice.setMprice(0.0);
                diskPrice.setDprice(0.0);
                diskPrice.setDiskId(key);
                diskPrice.setGroupId("default");
                // The instance returned by saveOrUpdate is the one added to the result.
                diskPrice = localDiskPriceManager.saveOrUpdate(diskPrice);
                result.add(diskPrice);
            }
        }
        return result;
    }

}

/*
 * Returns the "default"-group DiskPrice for each disk id, in key order. Any disk id that lacks one
 * gets a new record with price, mprice and dprice all zero, which is saved. Existing rows come
 * from one filtered query, and new records are created one key at a time inside the loop.
 */
package com.norvalio.main.graphql.loader.console;

import com.norvalio.main.api.model.billing.price.DiskPrice;
import com.norvalio.main.module.billing.price.DiskPriceManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class DiskPackagePriceBatchLoader extends GraphQLBatchDataLoader<String, DiskPrice> {

    @Autowired
    private DiskPriceManager diskPriceManager;

    @Override
    public List<DiskPrice> queryData(List<String> keys) {
        List<DiskPrice> result = new ArrayList<>();
        // The filter uses "_&_" to require both a disk id in the batch and a group id equal to
        // "default".
        List<DiskPrice> diskPrices = this.diskPriceManager.getByFilter("diskId#IN#" + StringUtil.join(keys)+"_&_groupId#EQUAL#"+ "default");
        Map<String, List<DiskPrice>> hashMap = diskPrices.stream().collect(Collectors.groupingBy(DiskPrice::getDiskId));
        for (String key:keys) {
            if (hashMap.containsKey(key)) {
                result.add(hashMap.get(key).get(0));
            } else {
                DiskPrice diskPrice = new DiskPrice();
                diskPrice.setPrice(0.0);
                diskPrice.setMprice(0.0);
                diskPrice.setDprice(0.0);
                diskPrice.setDiskId(key);
                diskPrice.setGroupId("default");
                // The instance returned by saveOrUpdate replaces the local one, so that instance
                // is what the loader hands back.
                diskPrice = diskPriceManager.saveOrUpdate(diskPrice);
                result.add(diskPrice);
            }
        }
        return result;
    }

}

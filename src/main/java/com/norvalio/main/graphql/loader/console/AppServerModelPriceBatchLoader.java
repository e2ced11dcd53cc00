/*
 * Supplies one price per app server model id from the "default" group, keeping key order. Existing
 * prices are loaded in a single query. For each model lacking one, a record with zero cpuPrice,
 * gpuPrice, cpuDprice and gpuDprice is saved through saveOrUpdate and returned, so a read can
 * create rows.
 */
package com.norvalio.main.graphql.loader.console;

import com.norvalio.main.api.model.billing.price.AppServerModelPrice;
import com.norvalio.main.module.billing.price.AppServerModelPriceManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * @description App类型的价格
 */
@GraphQLDataLoader
public class AppServerModelPriceBatchLoader extends GraphQLBatchDataLoader<String, AppServerModelPrice> {

  @Autowired
  private AppServerModelPriceManager appServerModelPriceManager;

  @Override
  public List<AppServerModelPrice> queryData(List<String> keys) {
    List<AppServerModelPrice> result = new ArrayList<>();
    List<AppServerModelPrice> appServerModelPrices = this.appServerModelPriceManager
        .getByFilter("appServerModelId#IN#" + StringUtil.join(keys) + "_&_groupId#EQUAL#default");
    Map<String, List<AppServerModelPrice>> hashMap = appServerModelPrices.stream()
        .collect(Collectors.groupingBy(AppServerModelPrice::getAppServerModelId));
    for (String key : keys) {
      if (hashMap.containsKey(key)) {
        // Duplicate default prices for one model resolve to the first row the query returns.
        result.add(hashMap.get(key).get(0));
      } else {
        AppServerModelPrice rdAppPrice = new AppServerModelPrice();
        rdAppPrice.setCpuPrice(0d);
        rdAppPrice.setGpuPrice(0d);
        rdAppPrice.setCpuDprice(0d);
        rdAppPrice.setGpuDprice(0d);
        rdAppPrice.setAppServerModelId(key);
        rdAppPrice.setGroupId("default");
        // Each missing key triggers its own save, so n unpriced models cost n extra writes within
        // one batch.
        rdAppPrice = this.appServerModelPriceManager.saveOrUpdate(rdAppPrice);
        result.add(rdAppPrice);
      }
    }
    return result;
  }
}

/*
 * Returns one license price per requested license model id from the "default" price group, in key
 * order. Prices are read in one query. For any model without a default-group price, a new
 * zero-priced record is created, saved through saveOrUpdate and returned in its place, so this
 * loader writes to storage as well as reading it.
 */
package com.norvalio.main.graphql.loader.console;

import com.norvalio.main.api.model.billing.price.AppLicensePrice;
import com.norvalio.main.module.billing.price.AppLicensePriceManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class AppLicensePriceBatchLoader extends GraphQLBatchDataLoader<String, AppLicensePrice> {

  @Autowired
  private AppLicensePriceManager appLicensePriceManager;

  @Override
  public List<AppLicensePrice> queryData(List<String> keys) {
    List<AppLicensePrice> result = new ArrayList<>();
    List<AppLicensePrice> rdAppPrices = this.appLicensePriceManager.getByFilter(
        "appLicenseModelId#IN#" + StringUtil.join(keys) + "_&_groupId#EQUAL#" + "default");
    Map<String, List<AppLicensePrice>> hashMap = rdAppPrices.stream()
        .collect(Collectors.groupingBy(AppLicensePrice::getAppLicenseModelId));
    for (String key : keys) {
      if (hashMap.containsKey(key)) {
        // If several default prices exist for one model, the first one returned by the query is
        // used.
        result.add(hashMap.get(key).get(0));
      } else {
        AppLicensePrice rdAppPrice = new AppLicensePrice();
        rdAppPrice.setPrice(0d);
        rdAppPrice.setDprice(0d);
        rdAppPrice.setAppLicenseModelId(key);
        rdAppPrice.setGroupId("default");
        // The instance returned by saveOrUpdate, not the one built above, is what goes into the
        // result.
        rdAppPrice = this.appLicensePriceManager.saveOrUpdate(rdAppPrice);
        result.add(rdAppPrice);
      }
    }
    return result;
  }
}

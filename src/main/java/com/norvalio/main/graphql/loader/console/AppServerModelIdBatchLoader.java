/*
 * Looks up app server models by id in one query and maps each id to its model. The map goes to the
 * inherited convertResult with null as the third argument instead of an empty object.
 */
package com.norvalio.main.graphql.loader.console;

import com.norvalio.main.api.model.console.AppServerModel;
import com.norvalio.main.module.console.AppServerModelManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * @description App服务器模板
 */
@GraphQLDataLoader
public class AppServerModelIdBatchLoader extends GraphQLBatchDataLoader<String, AppServerModel> {

  @Autowired
  private AppServerModelManager appServerModelManager;

  @Override
  public List<AppServerModel> queryData(List<String> modelIds) {
    List<AppServerModel> zones = this.appServerModelManager.getByFilter("id#IN#" + StringUtil.join(modelIds));
    Map<String, AppServerModel> zonesMap = new HashMap<>();
    // HashMap.put replaces the value on a repeated id, so if the query returns two rows with the
    // same id, the later one is kept.
    for(AppServerModel zone : zones) {
      zonesMap.put(zone.getId(), zone);
    }
    return convertResult(modelIds, zonesMap, null);
  }
}

/*
 * Counts, for each app server id, how many user-app records point at apps hosted on that server.
 * It first loads all apps of the requested servers and groups them by server. It then loads the
 * user-app records for those apps in a second query and filters them per server by app id.
 */
package com.norvalio.main.graphql.loader.console;

import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.api.model.resource.UserApp;
import com.norvalio.main.module.console.RdAppManager;
import com.norvalio.main.module.resource.UserAppManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * @Description : 当前App服务器用户加载器
 */
@GraphQLDataLoader
public class AppServerCurrentUsersBatchLoader extends GraphQLBatchDataLoader<String, Integer> {

  @Autowired
  private UserAppManager userAppManager;

  @Autowired
  private RdAppManager rdAppManager;

  @Override
  public List<Integer> queryData(List<String> keys) {
    List<RdApp> rdApps = this.rdAppManager.getByFilter("appServerId#IN#" + StringUtil.join(keys));
    Map<String, List<RdApp>> serverId2appsMap = rdApps.stream()
        .collect(Collectors.groupingBy(RdApp::getAppServerId));
    // This query is built from the app ids of the first query, so the two lookups must run in this
    // order.
    List<UserApp> userApps = this.userAppManager
        .getByFilter("appId#IN#" + StringUtil.join(rdApps.stream().map(app -> app.getId()).collect(Collectors.toList())));
    List<Integer> result = new ArrayList<>();
    for (String appServerId : keys) {
      if (serverId2appsMap.containsKey(appServerId)) {
        // Wrapping the joined app ids in ";" makes each appId match only as a whole id.
        String ids = ";" + StringUtil.join(serverId2appsMap.get(appServerId).stream().map(app -> app.getId()).collect(Collectors.toList()) ,";") + ";";
        // For example, a server with apps a1 and a2 and user-app records with appIds a1, a1 and a3
        // gets 2. The long count is cast to int.
        result.add((int) userApps.stream().filter(ua -> ids.indexOf(";" + ua.getAppId() + ";") > -1).count());
      } else {
        // Servers with no apps get 0 without scanning userApps.
        result.add(0);
      }
    }
    return result;
  }
}

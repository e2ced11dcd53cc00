/*
 * Answers, for each requested app server id, whether at least one user assignment record
 * references it. One query fetches the assignments for all keys. Their server ids are packed into
 * a semicolon-delimited string, and each key is then searched for in that string.
 */
package com.norvalio.main.graphql.loader.console;

import com.norvalio.main.api.model.resource.UserAppServer;
import com.norvalio.main.module.resource.UserAppServerManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * @Description : App服务器可用分配加载器
 */
@GraphQLDataLoader
public class AppServerAssignmentBatchLoader extends GraphQLBatchDataLoader<String, Boolean> {

  @Autowired
  private UserAppServerManager userAppServerManager;

  @Override
  public List<Boolean> queryData(List<String> keys) {
    List<Boolean> result = new ArrayList<>();
    // 查询已分配给用户的App服务器
    List<UserAppServer> userAppServers = this.userAppServerManager
        .getByFilter("appServerId#IN#" + StringUtil.join(keys));
    // The leading and trailing ";" make every id match only as ";id;". For example, ids ";s1;s2;"
    // give true for s2 but false for s, which a plain substring search would also hit.
    String ids = ";" + StringUtil.join(userAppServers.stream().map(u -> u.getAppServerId()).collect(Collectors.toList()), ";") + ";";
    for (String key : keys) {
      if (ids.indexOf(";" + key + ";") > -1) {
        result.add(true);
      } else {
        result.add(false);
      }
    }
    return result;
  }
}

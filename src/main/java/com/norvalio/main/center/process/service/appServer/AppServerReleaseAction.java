/*
 * Releases a user's app-server resource as an Activiti service step. It loads the UserAppServer
 * named by userAppServerId and finds the RdApps whose appServerId equals that record's app server.
 * It deletes the UserApp rows whose appId is among those apps, then deletes the UserAppServer
 * itself.
 */
package com.norvalio.main.center.process.service.appServer;

import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.api.model.resource.UserApp;
import com.norvalio.main.api.model.resource.UserAppServer;
import com.norvalio.main.api.service.process.ServiceAction;
import com.norvalio.main.module.console.RdAppManager;
import com.norvalio.main.module.resource.UserAppManager;
import com.norvalio.main.module.resource.UserAppServerManager;
import com.norvalio.main.utils.SpringContextHelper;
import com.norvalio.main.utils.StringUtil;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.activiti.engine.delegate.DelegateExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppServerReleaseAction implements ServiceAction {
    private Logger logger = LoggerFactory.getLogger(AppServerReleaseAction.class);

    private String USERAPPSERVERID = "userAppServerId";

    @Override
    public void execute(DelegateExecution execution) {
        logger.info("executing... {}", this.getClass().getSimpleName());
        UserAppServerManager userAppServerManager = SpringContextHelper.getBean(UserAppServerManager.class);
        UserAppManager userAppManager = SpringContextHelper.getBean(UserAppManager.class);
        RdAppManager rdAppManager = SpringContextHelper.getBean(RdAppManager.class);
        Map<String, Object> variables = execution.getVariables();
        // The userAppServerId variable must be present, and the loaded record supplies both the
        // appServerId for the search and its own id for the final delete.
        UserAppServer userAppServer = userAppServerManager.getById(variables.get(USERAPPSERVERID).toString());
        //删除UserApp
        List<RdApp> rdApps = rdAppManager.getByFilter("appServerId#EQUAL#"+userAppServer.getAppServerId());
        // The matching RdApp ids are collected into a list, and StringUtil.join turns that list
        // into the value of the IN filter, so UserApp rows are matched against every app on that
        // server.
        List<UserApp> userAppList = userAppManager.getByFilter("appId#IN#" + StringUtil.join(rdApps.stream().map(app -> app.getId()).collect(Collectors.toList())));
        userAppManager.deleteAll(userAppList);
        //删除UserAppServer
        userAppServerManager.delete(userAppServer.getId());
    }

    @Override
    public String actionName() {
        return "执行应用服务器资源释放";
    }

    @Override
    public String actionDescri() {
        return "执行应用服务器资源释放功能，参数：userAppServerId";
    }
}

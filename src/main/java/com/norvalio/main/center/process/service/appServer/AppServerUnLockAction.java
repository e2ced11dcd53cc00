/*
 * Unlocks a user's app-server resource as an Activiti service step, the reverse of the lock
 * action. It loads the UserAppServer named by userAppServerId, sets it active again and saves it.
 * No prior state is checked, so the step can run on a record that is already active.
 */
package com.norvalio.main.center.process.service.appServer;

import com.norvalio.main.api.model.resource.UserAppServer;
import com.norvalio.main.api.service.process.ServiceAction;
import com.norvalio.main.module.resource.UserAppServerManager;
import com.norvalio.main.utils.SpringContextHelper;

import java.util.Map;

import org.activiti.engine.delegate.DelegateExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppServerUnLockAction implements ServiceAction {
    private Logger logger = LoggerFactory.getLogger(AppServerUnLockAction.class);
    private String USERAPPSERVERID = "userAppServerId";

    @Override
    public void execute(DelegateExecution execution) {
        logger.info("executing... {}", this.getClass().getSimpleName());
        UserAppServerManager userAppServerManager = SpringContextHelper.getBean(UserAppServerManager.class);
        Map<String, Object> variables = execution.getVariables();
        // The userAppServerId variable must be present, because toString is called on it without a
        // check.
        UserAppServer userAppServer = userAppServerManager.getById(variables.get(USERAPPSERVERID).toString());
        // Unlocking only restores the active flag, and no other field of the record is touched.
        userAppServer.setActive(true);
        userAppServer = userAppServerManager.saveOrUpdate(userAppServer);
    }

    @Override
    public String actionName() {
        return "设置应用服务器资源解除锁定";
    }

    @Override
    public String actionDescri() {
        return "执行应用服务器资源解除锁定，参数：userAppServerId";
    }
}

/*
 * Activiti service step that undoes the lock step by setting a user's remote application record
 * active again. execute resolves UserAppManager from the Spring context, loads the record named by
 * the userAppId process variable, sets active to true and saves it; no remote server is contacted.
 */
package com.norvalio.main.center.process.service.rdapp;

import com.norvalio.main.api.model.resource.UserApp;
import com.norvalio.main.api.service.process.ServiceAction;
import com.norvalio.main.module.resource.UserAppManager;
import com.norvalio.main.utils.SpringContextHelper;

import java.util.Map;

import org.activiti.engine.delegate.DelegateExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RdAppUnLockAction implements ServiceAction {

    private Logger logger = LoggerFactory.getLogger(RdAppUnLockAction.class);

    private String USERAPPID = "userAppId";

    /**
     * Running it on an already active record just saves the same state again.
     */
    public void execute(DelegateExecution execution) {
        logger.info("executing... {}", getClass().getSimpleName());
        UserAppManager userAppManager = SpringContextHelper.getBean(UserAppManager.class);
        Map<String, Object> variables = execution.getVariables();
        UserApp userApp = userAppManager.getById(variables.get(USERAPPID).toString());
        userApp.setActive(true);
        userApp = userAppManager.saveOrUpdate(userApp);
    }

    @Override
    public String actionName() {
        return "设置远程应用资源解除锁定";
    }

    @Override
    public String actionDescri() {
        return "执行远程应用资源解除锁定，参数：userAppId";
    }
}

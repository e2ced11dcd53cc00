/*
 * Activiti service step that marks a user's remote application record inactive. execute reads the
 * userAppId process variable, loads the record through UserAppManager fetched from the Spring
 * context, clears its active flag and saves it; actionName and actionDescri give the step's
 * display label and parameter hint.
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

public class RdAppLockAction implements ServiceAction {

    private Logger logger = LoggerFactory.getLogger(RdAppLockAction.class);

    /**
     * Process-variable key; the value's toString is used as the record id.
     */
    private String USERAPPID = "userAppId";

    public void execute(DelegateExecution execution) {
        logger.info("executing... {}", getClass().getSimpleName());
        UserAppManager userAppManager = SpringContextHelper.getBean(UserAppManager.class);
        Map<String, Object> variables = execution.getVariables();
        UserApp userApp = userAppManager.getById(variables.get(USERAPPID).toString());
        userApp.setActive(false);
        userApp = userAppManager.saveOrUpdate(userApp);
    }

    @Override
    public String actionName() {
        return "设置远程应用资源锁定";
    }

    @Override
    public String actionDescri() {
        return "执行远程应用资源锁定，参数：userAppId";
    }
}

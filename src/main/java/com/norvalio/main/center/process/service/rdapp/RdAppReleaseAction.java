/*
 * Activiti service step that releases a user's remote application by deleting its record. execute
 * looks up the record from the userAppId process variable and deletes it by the id read back from
 * the loaded object, so the variable must name an existing record; the two action methods supply
 * the step's label and parameter hint.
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

public class RdAppReleaseAction implements ServiceAction {
    private Logger logger = LoggerFactory.getLogger(RdAppReleaseAction.class);

    private String USERAPPID = "userAppId";

    public void execute(DelegateExecution execution) {
        logger.info("executing... {}", getClass().getSimpleName());
        UserAppManager userAppManager = SpringContextHelper.getBean(UserAppManager.class);
        Map<String, Object> variables = execution.getVariables();
        UserApp userApp = userAppManager.getById(variables.get(USERAPPID).toString());
        userAppManager.delete(userApp.getId());
    }

    @Override
    public String actionName() {
        return "执行远程应用资源释放";
    }

    @Override
    public String actionDescri() {
        return "执行远程应用资源释放功能，参数：userAppId";
    }
}

/*
 * Unlocks a user account as an Activiti service step, mirroring the lock action. It loads the user
 * named by userId and, only when the user is currently locked, sends the unlock through
 * MutationResolver to the user's preferred WiseServers. It then saves the cleared locked flag.
 */
package com.norvalio.main.center.process.service;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.service.process.ServiceAction;
import com.norvalio.main.graphql.root.MutationResolver;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.utils.CloudUtils;
import com.norvalio.main.utils.SpringContextHelper;

import java.util.List;
import java.util.Map;

import org.activiti.engine.delegate.DelegateExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserUnLockAction implements ServiceAction {
    private Logger logger = LoggerFactory.getLogger(UserUnLockAction.class);
    private String USERID = "userId";

    @Override
    public void execute(DelegateExecution execution) {
        logger.info("executing... {}", this.getClass().getSimpleName());
        UserManager userManager = SpringContextHelper.getBean(UserManager.class);
        Map<String, Object> variables = execution.getVariables();
        // The userId variable must be present, because toString is called on it without a check.
        User user = userManager.getById(variables.get(USERID).toString());
        // The server-side unlock runs only for a locked user, so running this step twice does not
        // repeat it. The flag is still set to false and saved below on every run.
        if(user.isLocked()) {
            List<WiseServer> prefers = CloudUtils.getUserPreferWiseServers(user);
            MutationResolver.controlUserAccount(user, prefers, false);
        }
        user.setLocked(false);
        user = userManager.saveOrUpdate(user);
    }

    @Override
    public String actionName() {
        return "执行用户解锁";
    }

    @Override
    public String actionDescri() {
        return "执行用户解锁操作，参数：userId";
    }
}

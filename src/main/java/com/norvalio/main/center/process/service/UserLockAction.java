/*
 * Locks a user account as an Activiti service step. It loads the user named by the execution's
 * userId variable and pushes the lock through MutationResolver to the user's preferred
 * WiseServers. The push happens only when the user is not yet locked, and the locked flag is saved
 * afterwards in every case.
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

public class UserLockAction implements ServiceAction {
    private Logger logger = LoggerFactory.getLogger(UserLockAction.class);
    private String USERID = "userId";

    @Override
    public void execute(DelegateExecution execution) {
        logger.info("executing... {}", this.getClass().getSimpleName());
        UserManager userManager = SpringContextHelper.getBean(UserManager.class);
        Map<String, Object> variables = execution.getVariables();
        // The userId variable must be present, since toString is called on it directly, and its
        // string form is used as the id for the lookup.
        User user = userManager.getById(variables.get(USERID).toString());
        //判断用户是否已上锁
        if(!user.isLocked()) {
            List<WiseServer> prefers = CloudUtils.getUserPreferWiseServers(user);
            MutationResolver.controlUserAccount(user, prefers, true);
        }
        user.setLocked(true);
        user = userManager.saveOrUpdate(user);
    }

    @Override
    public String actionName() {
        return "执行用户锁定";
    }

    @Override
    public String actionDescri() {
        return "执行用户锁定操作，参数：userId";
    }
}

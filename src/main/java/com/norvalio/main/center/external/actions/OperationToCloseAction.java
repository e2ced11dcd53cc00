/*
 * Picks the people notified when an external order reaches the close step: the order's service
 * owner is the main recipient and its operationer is copied. getWorkUsers takes its managers from
 * the Spring context. When the order has no service owner, it draws one holder of the 服务管理员 role
 * at random, stores that id on the external order and saves it, so a later call finds the id set
 * and reuses the same person.
 */
package com.norvalio.main.center.external.actions;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.external.ExternalOrder;
import com.norvalio.main.api.model.external.flow.BusinessFlow;
import com.norvalio.main.api.model.external.flow.Events;
import com.norvalio.main.api.model.external.flow.State;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.external.ExternalOrderManager;
import com.norvalio.main.utils.CloudUtils;
import com.norvalio.main.utils.SpringContextHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.springframework.statemachine.StateContext;

public class OperationToCloseAction extends BaseAction {

    @Override
    public void runAction(
        StateContext<State, Events> stateContext,
        BusinessFlow order,
        ExternalOrder externalOrder,
        User currentUser,
        String remark
    ) {
    }

    @Override
    public ReportUsers getWorkUsers(
        StateContext<State, Events> stateContext,
        BusinessFlow order,
        ExternalOrder externalOrder,
        User currentUser,
        String remark
    ) {
        UserManager userManager = SpringContextHelper.getBean(UserManager.class);
        ExternalOrderManager externalOrderManager =
            SpringContextHelper.getBean(ExternalOrderManager.class);
        List<User> ccUsers = new ArrayList<>();
        // The operationer is copied only when the id is non-empty and the looked-up user has a
        // non-empty email, so the copy list holds zero or one user.
        if (externalOrder.getOperationer() != null && !externalOrder.getOperationer().isEmpty()) {
            User u = userManager.getById(externalOrder.getOperationer());
            if (u.getEmail() != null && !u.getEmail().isEmpty()) {
                ccUsers.add(u);
            }
        }
        User target = null;
        if (externalOrder.getService() != null && !externalOrder.getService().isEmpty()) {
            target = userManager.getById(externalOrder.getService());
        } else {
            // 随机指派服务管理员并保存
            List<User> adminUsers = CloudUtils.getUsersWithRole("服务管理员");
            if (!adminUsers.isEmpty()) {
                // nextInt(size) yields 0 to size minus 1, so with three admins any of indexes 0, 1
                // or 2 can be chosen.
                target = adminUsers.get(new Random().nextInt(adminUsers.size()));
                externalOrder.setService(target.getId());
                externalOrder = externalOrderManager.saveOrUpdate(externalOrder);
            }
        }

        List<User> toUsers = new ArrayList<>();
        // When no owner is recorded and nobody holds the role, the recipient list goes out empty;
        // the third list is always empty.
        if (target != null) {
            toUsers.add(target);
        }
        return new ReportUsers(toUsers, ccUsers, new ArrayList<>());
    }
}

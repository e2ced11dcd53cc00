/*
 * Chooses who is told when an order moves to the deploy step: the deployer recorded on the
 * BusinessFlow is the recipient, while the external order's service owner and operationer are
 * copied. The deployer comes from the flow, not the external order. When it is missing, one holder
 * of the 运维经理 role is drawn at random, stored with setDeployer and saved through
 * BusinessFlowManager, so later calls reuse that person.
 */
package com.norvalio.main.center.external.actions;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.external.ExternalOrder;
import com.norvalio.main.api.model.external.flow.BusinessFlow;
import com.norvalio.main.api.model.external.flow.Events;
import com.norvalio.main.api.model.external.flow.State;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.external.ExternalOrderManager;
import com.norvalio.main.module.external.flow.BusinessFlowManager;
import com.norvalio.main.utils.CloudUtils;
import com.norvalio.main.utils.SpringContextHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.springframework.statemachine.StateContext;

public class OperationToDeployAction extends BaseAction {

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
        BusinessFlowManager businessFlowManager =
            SpringContextHelper.getBean(BusinessFlowManager.class);
        ExternalOrderManager externalOrderManager =
            SpringContextHelper.getBean(ExternalOrderManager.class);
        // Copies are added in order, service owner then operationer, each only when its id is
        // non-empty and the user has a non-empty email; if both ids name the same user, that user
        // appears twice.
        List<User> ccUsers = new ArrayList<>();

        if (externalOrder.getService() != null && !externalOrder.getService().isEmpty()) {
            User u = userManager.getById(externalOrder.getService());
            if (u.getEmail() != null && !u.getEmail().isEmpty()) {
                ccUsers.add(u);
            }
        }
        if (externalOrder.getOperationer() != null && !externalOrder.getOperationer().isEmpty()) {
            User u = userManager.getById(externalOrder.getOperationer());
            if (u.getEmail() != null && !u.getEmail().isEmpty()) {
                ccUsers.add(u);
            }
        }
        User target = null;
        if (order.getDeployer() != null && !order.getDeployer().isEmpty()) {
            target = userManager.getById(order.getDeployer());
        } else {
            // 运维、实施
            List<User> adminUsers = CloudUtils.getUsersWithRole("运维经理");
            if (!adminUsers.isEmpty()) {
                // With four managers, nextInt(4) picks an index from 0 to 3 with equal chance.
                target = adminUsers.get(new Random().nextInt(adminUsers.size()));
                order.setDeployer(target.getId());
                // Saving the flow keeps the chosen deployer, so the next call takes the first
                // branch.
                order = businessFlowManager.saveOrUpdate(order);
            }
        }
        // 运维、实施
        List<User> toUsers = new ArrayList<>();
        // With no recorded deployer and no 运维经理 users, the recipient list is empty.
        if (target != null) {
            toUsers.add(target);
        }
        return new ReportUsers(toUsers, ccUsers, new ArrayList<>());
    }
}

/*
 * Transition action that only picks recipients, since its runAction is empty. The order's
 * operationer is the sole to-user and the order's service user is cc'd if they have an email. An
 * order without an operationer gets one picked at random among the holders of a fixed role, and
 * the order is saved with that assignment.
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

public class ConfigToOperationAction extends BaseAction {
    /**
     * Nothing extra happens here; BaseAction.execute still records the transition and updates the
     * flow and the order status.
     */
    @Override
    public void runAction(StateContext<State, Events> context, BusinessFlow businessFlow, ExternalOrder order, User user, String message) {

    }

    @Override
    public ReportUsers getWorkUsers(StateContext<State, Events> context, BusinessFlow businessFlow, ExternalOrder order, User user, String message) {
        UserManager userManager = SpringContextHelper.getBean(UserManager.class);

        ExternalOrderManager externalOrderManager = SpringContextHelper.getBean(ExternalOrderManager.class);

        List<User> ccUsers = new ArrayList<>();
        // The service user is added to cc only when the lookup succeeds and the email is
        // non-empty.
        if (order.getService() != null && !order.getService().isEmpty()) {
            User service = userManager.getById(order.getService());
            if (service != null && service.getEmail() != null && !service.getEmail().isEmpty()) {
                ccUsers.add(service);
            }
        }

        User target = null;
        if (order.getOperationer() != null && !order.getOperationer().isEmpty()) {
            target = userManager.getById(order.getOperationer());
        } else {
            // random sending to operation
            List<User> adminUsers = CloudUtils.getUsersWithRole("运营经理");
            // An empty role list makes nextInt(0) throw IllegalArgumentException, which surfaces
            // in BaseAction.execute's catch. Saving the pick on the order makes later transitions
            // reuse this operationer instead of drawing again.
            target = adminUsers.get(new Random().nextInt(adminUsers.size()));
            order.setOperationer(target.getId());
            order = externalOrderManager.saveOrUpdate(order);
        }

        List<User> toUsers = new ArrayList<>();
        toUsers.add(target);
        return new BaseAction.ReportUsers(toUsers, ccUsers, new ArrayList<>());
    }
}

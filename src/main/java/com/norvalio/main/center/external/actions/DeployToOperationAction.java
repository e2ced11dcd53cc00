/*
 * Hands an order to an operations manager. runAction does nothing, and getWorkUsers addresses the
 * order's operations user and copies its service user when that user exists and has an email. When
 * the order has no operations user, one user with the "运营经理" role is picked at random and then
 * stored and saved on the order, so later steps that read the operations user reach the same
 * person.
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

public class DeployToOperationAction extends BaseAction {

    /**
     * No data changes on this transition; only the recipients chosen in getWorkUsers matter.
     */
    @Override
    public void runAction(StateContext<State, Events> context, BusinessFlow businessFlow, ExternalOrder order, User user, String message) {

    }

    @Override
    public ReportUsers getWorkUsers(StateContext<State, Events> context, BusinessFlow businessFlow, ExternalOrder order, User user, String message) {
        UserManager userManager = SpringContextHelper.getBean(UserManager.class);
        ExternalOrderManager externalOrderManager = SpringContextHelper.getBean(ExternalOrderManager.class);

        List<User> ccUsers = new ArrayList<>();
        if(order.getService() != null && !order.getService().isEmpty()){
            User service = userManager.getById(order.getService());
            if (service != null && service.getEmail() != null && !service.getEmail().isEmpty()){
                ccUsers.add(service);
            }
        }

        User target = null;
        if(order.getOperationer() != null && !order.getOperationer().isEmpty()){
            target = userManager.getById(order.getOperationer());
        } else {
            // nextInt needs at least one holder of the role. With two holders, for example, index
            // 0 or 1 is drawn with equal chance.
            List<User> adminUsers = CloudUtils.getUsersWithRole("运营经理");
            target = adminUsers.get(new Random().nextInt(adminUsers.size()));
            order.setOperationer(target.getId());
            order = externalOrderManager.saveOrUpdate(order);
        }

        List<User> toUsers = new ArrayList<>();
        // Exactly one addressee is returned, and the third list is always empty.
        toUsers.add(target);
        return new ReportUsers(toUsers, ccUsers, new ArrayList<>());
    }
}

/*
 * Hands an order to a business manager. runAction makes no changes, and getWorkUsers copies the
 * service and operations users when they have an email and addresses the order's business user.
 * Without a business user, one holder of the "商务经理" role is picked at random and then stored and
 * saved on the order, so the same person is reached at later steps.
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

public class OperationToBusinessAction extends BaseAction{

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

        // The cc list has the service user first, then the operations user. A list keeps
        // duplicates, so one person holding both roles appears twice.
        List<User> ccUsers = new ArrayList<>();
        if(order.getService() != null && !order.getService().isEmpty()){
            User service = userManager.getById(order.getService());
            if (service != null && service.getEmail() != null && !service.getEmail().isEmpty()){
                ccUsers.add(service);
            }
        }

        if(order.getOperationer() != null && !order.getOperationer().isEmpty()){
            User operationer = userManager.getById(order.getOperationer());
            if (operationer.getEmail() != null && !operationer.getEmail().isEmpty()){
                ccUsers.add(operationer);
            }
        }

        User target = null;
        if(order.getBusinesser() != null && !order.getBusinesser().isEmpty()){
            target = userManager.getById(order.getBusinesser());
        } else {
            // nextInt needs at least one holder of the role. With three holders, for example,
            // index 0, 1 or 2 is drawn with equal chance.
            List<User> adminUsers = CloudUtils.getUsersWithRole("商务经理");
            target = adminUsers.get(new Random().nextInt(adminUsers.size()));
            order.setBusinesser(target.getId());
            order = externalOrderManager.saveOrUpdate(order);
        }

        List<User> toUsers = new ArrayList<>();
        toUsers.add(target);
        return new ReportUsers(toUsers, ccUsers, new ArrayList<>());
    }
}

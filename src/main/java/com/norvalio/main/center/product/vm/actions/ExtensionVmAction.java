/*
 * Extends the time on an existing binding between a user and a virtual machine when an extension
 * order is processed. The user's binding to the order's resourceId is looked up first. If there is
 * none, the order is passed to RequestVmAction as a new request. Otherwise the binding's expiry,
 * bill type and last order are renewed and saved. The action then logs into the server hosting the
 * machine to submit the extension, marks the order paid with start and end times, records a
 * history row linking order and binding, and saves the order. Manager beans are fetched from the
 * Spring context on every call.
 */
package com.norvalio.main.center.product.vm.actions;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.CloudOrder;
import com.norvalio.main.api.model.common.AccessMode;
import com.norvalio.main.api.model.console.VirtualMachine;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.resource.UserResourceOrderHistory;
import com.norvalio.main.api.model.resource.UserVm;
import com.norvalio.main.api.service.order.ProductAction;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.billing.CloudOrderManager;
import com.norvalio.main.module.console.VirtualMachineManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.resource.UserResourceOrderHistoryManager;
import com.norvalio.main.module.resource.UserVmManager;
import com.norvalio.main.utils.SpringContextHelper;
import com.norvalio.main.utils.WiseOSHelper;

import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtensionVmAction extends ProductAction {
    private Logger logger = LoggerFactory.getLogger(ExtensionVmAction.class);

    @Override
    public CloudOrder processOrder(CloudOrder order) {
        logger.info("对订单 {} 进行虚拟机延期配置中...", order.getName());
        UserManager userManager = SpringContextHelper.getBean(UserManager.class);
        UserVmManager userVmManager = SpringContextHelper.getBean(UserVmManager.class)
        ; CloudOrderManager cloudOrderManager = SpringContextHelper.getBean(CloudOrderManager.class);
        VirtualMachineManager virtualMachineManager = SpringContextHelper.getBean(VirtualMachineManager.class);
        WiseOSHelper wiseOSHelper = SpringContextHelper.getBean(WiseOSHelper.class);
        WiseServerManager wiseServerManager = SpringContextHelper.getBean(WiseServerManager.class);
        UserResourceOrderHistoryManager userResourceOrderHistoryManager = SpringContextHelper.getBean
                (UserResourceOrderHistoryManager.class);


        User user = userManager.getById(order.getUserId());

        // The filter matches rows where userId and vmId both equal the given values, e.g. user 7
        // and resource vm-1 give "userId#EQUAL#7_&_vmId#EQUAL#vm-1".
        List<UserVm> existRel = userVmManager.getByFilter("userId#EQUAL#" + user.getId() +
                "_&_vmId#EQUAL#" + order.getResourceId());
        if (existRel.size() == 0) {
            logger.info("对订单 {} 进行虚拟机延期配置中，沒有发现关联关系，转向创建！", order.getName());
            // With no binding the order is handled as a fresh request, and that action's result is
            // returned as is.
            return new RequestVmAction().processOrder(order);
        } else {
            // One timestamp feeds the platform extension date and the order's start and end, so
            // those three agree.
            DateTime dateTime = DateTime.now();
            // If several bindings match, only the first one is renewed.
            UserVm userVm = existRel.get(0);
            userVm.setActive(true);
            userVm.setLastOrder(order.getId());


            // For "package" orders, matched without regard to case, the period counts in hours:
            // period 720 sets expiry 720 hours from now. Other bill types get an expiry 100 years
            // ahead.
            if (order.getCtype().compareToIgnoreCase("package") == 0) {
                userVm.setExpireTime(dateTime.plusHours(order.getPeriod()).toDate());
            } else {
                userVm.setExpireTime(DateTime.now().plusYears(100).toDate());
            }

            userVm.setUpdateTime(new Date());
            userVm.setBillType(order.getCtype());
            userVm.setBillTime(null);

            // The saved instance is kept because its id goes into the history row.
            userVm = userVmManager.saveOrUpdate(userVm);

            VirtualMachine virtualMachine = virtualMachineManager.getById(order.getResourceId());
            WiseServer wiseServer = wiseServerManager.getById(virtualMachine.getWiseServerId());

            // Logs in with the server's stored credentials in manage mode; a null result means the
            // login failed.
            WiseOSHelper.LoginBean loginBean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, wiseServer,
                    wiseServer.getUsername(), wiseServer
                            .getPassword());
            // On a failed login the platform request is skipped, but the order is still marked
            // paid and saved below.
            if (loginBean != null) {
                // The date sent is always the timestamp plus period hours, whatever the bill type.
                wiseOSHelper.submitVmExtensionRequest(AccessMode
                        .MANAGE, wiseServer, loginBean.getAtoken(), order.getResourceId(),
                        dateTime.plusHours(order.getPeriod()).toDate());
            }
            order.setStatus("succ_payment");

            order.setStartTime(dateTime.toDate());
            // Uses the same timestamp as the start: period 24 on a package order makes the end
            // exactly 24 hours after the start.
            if (order.getCtype().compareToIgnoreCase("package") == 0) {
                order.setEndTime(dateTime.plusHours(order.getPeriod()).toDate());
            } else {
                order.setEndTime(dateTime.plusYears(100).toDate());
            }

            // Links this order to the renewed binding so the binding's order trail can be
            // followed.
            UserResourceOrderHistory history = new UserResourceOrderHistory();
            history.setCloudOrderId(order.getId());
            history.setUserResourceId(userVm.getId());
            history.setCreateTime(new Date());
            userResourceOrderHistoryManager.saveOrUpdate(history);

            logger.info("对订单 {} 进行虚拟机延期配置成功", order.getName());
            // Returns the saved order rather than the input object.
            return cloudOrderManager.saveOrUpdate(order);
        }
    }
}

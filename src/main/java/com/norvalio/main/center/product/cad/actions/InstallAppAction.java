/*
 * Installs a CAD app for a user on the app's WiseServer and records the result. processOrder marks
 * the order paid with a term of period hours, logs in to the server in manage mode with its stored
 * credentials, and asks it to assign the app to the user by username and the app's remote id. A
 * UserApp binding and history row are saved only if the assignment succeeds; the order is saved
 * either way, unless login fails, in which case it is returned unsaved.
 */
package com.norvalio.main.center.product.cad.actions;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.CloudOrder;
import com.norvalio.main.api.model.common.AccessMode;
import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.resource.UserApp;
import com.norvalio.main.api.model.resource.UserResourceOrderHistory;
import com.norvalio.main.api.service.order.ProductAction;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.billing.CloudOrderManager;
import com.norvalio.main.module.console.RdAppManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.resource.UserAppManager;
import com.norvalio.main.module.resource.UserResourceOrderHistoryManager;
import com.norvalio.main.utils.SpringContextHelper;
import com.norvalio.main.utils.WiseOSHelper;

import java.util.Date;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 安装CAD应用的执行类，内含软件安装的管理动作
 */
public class InstallAppAction extends ProductAction {

    private Logger logger = LoggerFactory.getLogger(InstallAppAction.class);

    @Override
    public CloudOrder processOrder(CloudOrder order) {
        logger.info("对订单 {} 进行CAD应用配置中...", order.getName());
        RdAppManager rdAppManager = SpringContextHelper.getBean(RdAppManager.class);
        WiseServerManager wiseServerManager = SpringContextHelper.getBean(WiseServerManager.class);
        WiseOSHelper wiseOSHelper = SpringContextHelper.getBean(WiseOSHelper.class);
        UserManager userManager = SpringContextHelper.getBean(UserManager.class);
        UserAppManager userAppManager = SpringContextHelper.getBean(UserAppManager.class);
        CloudOrderManager cloudOrderManager = SpringContextHelper.getBean(CloudOrderManager.class);
        GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
        UserResourceOrderHistoryManager userResourceOrderHistoryManager = SpringContextHelper.getBean(UserResourceOrderHistoryManager.class);

        User user = userManager.getById(order.getUserId());
        Group group = groupManager.getById(user.getGroupId());

        // Same rule as the other actions: any group other than the one with this name bills to the
        // group.
        boolean isEnterprise = group.getName().compareToIgnoreCase("公有云域") != 0;

        //将订单状态，资源状态，使用截至时间都更新
        DateTime dateTime = DateTime.now();
        order.setStatus("succ_payment");
        order.setStartTime(dateTime.toDate());
        // The period counts hours, e.g. 48 gives an end two days after the start.
        order.setEndTime(dateTime.plusHours(order.getPeriod()).toDate());

        String appId = order.getResourceId();

        RdApp rdApp = rdAppManager.getById(appId);
        WiseServer server = wiseServerManager.getById(rdApp.getWiseServerId());

        // A null bean means login failed; the method then returns without contacting the server
        // again or saving anything.
        WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, server, server.getUsername(), server.getPassword());
        if (bean == null) {
            logger.error("WiseServer {} 登录失败，不能进行用户的同步！", server.getManagement());
            return order;
        }
        // The login's access token authorizes the assignment; the app is identified on the server
        // by its remote id, not the local id.
        WiseOSHelper.NomalResult result = wiseOSHelper.assignUserApp(AccessMode.MANAGE, server, bean.getAtoken(), user.getUsername(), String.valueOf(rdApp.getRemoteId()), "0");

        if (result.isSuccess()) {
            UserApp userApp = new UserApp();
            userApp.setRegionId(server.getRegionId());
            userApp.setWiseServerId(server.getId());
            userApp.setZoneId(server.getZoneId());
            userApp.setAppId(rdApp.getId());
            userApp.setUserId(user.getId());
            userApp.setTargetId(isEnterprise ? user.getGroupId() : user.getId());
            // Installs are always billed as "package" and never as trials, unlike the request
            // action.
            userApp.setBillType("package");
            userApp.setActive(true);
            userApp.setLastOrder(order.getId());
            userApp.setDiscount(1.0);
            userApp.setStartBill(false);
            userApp.setTrial(false);
            userApp.setStatus("应用安装成功");

            userApp.setExpireTime(dateTime.plusHours(order.getPeriod()).toDate());


            userApp.setUpdateTime(new Date());
            userApp.setCreateTime(new Date());

            userApp = userAppManager.saveOrUpdate(userApp);

            UserResourceOrderHistory history = new UserResourceOrderHistory();
            history.setCloudOrderId(order.getId());
            history.setUserResourceId(userApp.getId());
            history.setCreateTime(new Date());
            userResourceOrderHistoryManager.saveOrUpdate(history);
        }

        // Reached whether or not the assignment succeeded; the saved order is returned in both
        // cases.
        logger.info("对订单 {} 进行CAD应用配置成功！", order.getName());
        return cloudOrderManager.saveOrUpdate(order);
    }
}

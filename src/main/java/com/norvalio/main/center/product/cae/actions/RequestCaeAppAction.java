/*
 * Fulfils a request order for a CAE app by marking the order paid, finding the app and its
 * ParaCloud, logging in there and asking it to assign the app to the user. When the remote call
 * returns 200 it creates a UserCaeApp named after the app, billed by the order's ctype, plus an
 * order-history row linking it to the order. ExtensionCaeAppAction also sends orders here when the
 * user has no link to the app yet. The order is saved whatever the assignment result, but a failed
 * login returns it unsaved.
 */
package com.norvalio.main.center.product.cae.actions;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.CloudOrder;
import com.norvalio.main.api.model.paracloud.CaeApp;
import com.norvalio.main.api.model.paracloud.ParaCloud;
import com.norvalio.main.api.model.resource.UserCaeApp;
import com.norvalio.main.api.model.resource.UserResourceOrderHistory;
import com.norvalio.main.api.service.order.ProductAction;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.billing.CloudOrderManager;
import com.norvalio.main.module.paracloud.CaeAppManager;
import com.norvalio.main.module.paracloud.ParaCloudManager;
import com.norvalio.main.module.resource.UserCaeAppManager;
import com.norvalio.main.module.resource.UserResourceOrderHistoryManager;
import com.norvalio.main.utils.NewParaOSHelper;
import com.norvalio.main.utils.SpringContextHelper;

import java.util.Date;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p> The class <Code>RequestCaeAppAction</Code> 描述:
 * <p/>
 * 用户申请CAE应用的处置动作
 */
public class RequestCaeAppAction extends ProductAction {

    private Logger logger = LoggerFactory.getLogger(RequestCaeAppAction.class);

    /**
     * Because extension orders can arrive here too, this must handle any ctype the extension path
     * accepts; each lookup result is used without a null check, so a missing record throws.
     */
    @Override
    public CloudOrder processOrder(CloudOrder order) {

        logger.info("对订单 {} 进行CAE应用配置中...", order.getName());

        // 获取中间对象
        CaeAppManager caeAppManager = SpringContextHelper.getBean(CaeAppManager.class);
        ParaCloudManager paraCloudManager = SpringContextHelper.getBean(ParaCloudManager.class);
        NewParaOSHelper newParaOSHelper = SpringContextHelper.getBean(NewParaOSHelper.class);
        UserManager userManager = SpringContextHelper.getBean(UserManager.class);
        UserCaeAppManager userCaeAppManager = SpringContextHelper.getBean(UserCaeAppManager.class);
        CloudOrderManager cloudOrderManager = SpringContextHelper.getBean(CloudOrderManager.class);
        GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
        UserResourceOrderHistoryManager userResourceOrderHistoryManager = SpringContextHelper.getBean(UserResourceOrderHistoryManager.class);

        // 获取用户对象
        User user = userManager.getById(order.getUserId());
        Group group = groupManager.getById(user.getGroupId());
        // Enterprise means the group's name is not the public-cloud domain name, compared ignoring
        // case.
        boolean isEnterprise = group.getName().compareToIgnoreCase("公有云域") != 0;

        // 更新订单
        DateTime dateTime = DateTime.now();
        order.setStatus("succ_payment");
        order.setStartTime(dateTime.toDate());
        // A package order ends period hours from now, e.g. period 2 started at 09:00 ends at
        // 11:00; other ctypes end 100 years out, and a null ctype throws.
        if (order.getCtype().compareToIgnoreCase("package") == 0)
            order.setEndTime(dateTime.plusHours(order.getPeriod()).toDate());
        else
            order.setEndTime(dateTime.plusYears(100).toDate());

        // 获取应用对象
        String appId = order.getResourceId();
        CaeApp caeApp = caeAppManager.getById(appId);

        // 获取服务器信息
        ParaCloud server = paraCloudManager.getById(caeApp.getParaCloudId());

        // 登录服务器
        NewParaOSHelper.LoginBean loginBean = newParaOSHelper.loginParaOS(server, server.getUsername(), server.getPassword());
        // On login failure the changed order is returned without saving, and no resource or
        // history row is created.
        if (loginBean == null) {
            logger.error("ParaCloud {} 登录失败，不能进行用户的同步！", server.getAddress());
            return order;
        }

        // 绑定用户与应用的关系
        Integer result = newParaOSHelper.assignApp(server, loginBean.getToken(), caeApp.getRemoteId(), user.getUsername());
        // Any code other than 200 leaves the user without a resource record while the order below
        // is still saved as succ_payment.
        if (result.intValue() == 200) {

            // 创建用户资源对象
            UserCaeApp userApp = new UserCaeApp();
            userApp.setDiscount(1.0);
            userApp.setStartBill(false);
            userApp.setRegionId(server.getRegionId());
            userApp.setParaCloudId(server.getId());
            userApp.setZoneId(server.getZoneId());
            userApp.setAppId(caeApp.getId());
            userApp.setUserId(user.getId());
            // Enterprise users' records are targeted at their group, public-cloud users' at
            // themselves.
            userApp.setTargetId(isEnterprise ? user.getGroupId() : user.getId());
            // Unlike the install action, the bill type follows the order's ctype instead of being
            // fixed.
            userApp.setBillType(order.getCtype());
            userApp.setActive(true);
            userApp.setLastOrder(order.getId());
            userApp.setTrial(order.getTrail());
            userApp.setStatus(order.getTrail() ? "1小时试用时间" : "应用购买成功");
            // Of the shown CAE actions, this is the only one that copies the app name onto the
            // user's record.
            userApp.setName(caeApp.getName());
            // Follows the same rule and the same dateTime as the order's end time, so both end at
            // one instant.
            if (order.getCtype().compareToIgnoreCase("package") == 0)
                userApp.setExpireTime(dateTime.plusHours(order.getPeriod()).toDate());
            else
                userApp.setExpireTime(dateTime.plusYears(100).toDate());
            userApp.setUpdateTime(new Date());
            userApp.setCreateTime(new Date());
            // Reassigned so the history row gets the id of the saved record.
            userApp = userCaeAppManager.saveOrUpdate(userApp);

            // 记录订单历史
            UserResourceOrderHistory history = new UserResourceOrderHistory();
            history.setCloudOrderId(order.getId());
            history.setUserResourceId(userApp.getId());
            history.setCreateTime(new Date());
            userResourceOrderHistoryManager.saveOrUpdate(history);
        }

        logger.info("对订单 {} 进行CAE应用配置完成", order.getName());

        // The caller receives the order as returned by the manager's save.
        return cloudOrderManager.saveOrUpdate(order);
    }
}

/*
 * Extends a user's existing CAE app subscription by finding the UserCaeApp that links the user to
 * the ordered app, renewing its expiry and billing fields, marking the order paid, adding an
 * order-history row and saving the order. When no link exists the order is handed to
 * RequestCaeAppAction, which creates one instead. No remote ParaCloud call is made on the
 * extension path.
 */
package com.norvalio.main.center.product.cae.actions;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.CloudOrder;
import com.norvalio.main.api.model.resource.UserCaeApp;
import com.norvalio.main.api.model.resource.UserResourceOrderHistory;
import com.norvalio.main.api.service.order.ProductAction;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.billing.CloudOrderManager;
import com.norvalio.main.module.resource.UserCaeAppManager;
import com.norvalio.main.module.resource.UserResourceOrderHistoryManager;
import com.norvalio.main.utils.SpringContextHelper;

import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p> The class <Code>ExtensionCaeAppAction</Code> 描述:
 * <p/>
 * CAE应用的延期动作
 */
public class ExtensionCaeAppAction extends ProductAction {

    private Logger logger = LoggerFactory.getLogger(ExtensionCaeAppAction.class);

    @Override
    public CloudOrder processOrder(CloudOrder order) {

        logger.info("对订单 {} 进行CAE应用延期配置中...", order.getName());

        // 获取中间对象
        UserManager userManager = SpringContextHelper.getBean(UserManager.class);
        UserCaeAppManager userCaeAppManager = SpringContextHelper.getBean(UserCaeAppManager.class);
        CloudOrderManager cloudOrderManager = SpringContextHelper.getBean(CloudOrderManager.class);
        UserResourceOrderHistoryManager userResourceOrderHistoryManager = SpringContextHelper.getBean(UserResourceOrderHistoryManager.class);

        // 获取用户对象
        User user = userManager.getById(order.getUserId());

        // 判断是否存在用户与应用的关联对象
        List<UserCaeApp> existRel = userCaeAppManager.getByFilter("userId#EQUAL#" + user.getId() + "_&_appId#EQUAL#" + order.getResourceId());
        // The filter requires both userId and appId to be equal, e.g. user 7 and resource 42 give
        // "userId#EQUAL#7_&_appId#EQUAL#42"; with no match, the whole order, including its saving,
        // is delegated to a fresh RequestCaeAppAction.
        if (existRel.size() == 0) {
            logger.info("对订单 {} 进行CAE应用延期配置中，没有发现关联关系，转向创建！", order.getName());
            return new RequestCaeAppAction().processOrder(order);
        }

        // 更新用户应用对象
        DateTime dateTime = DateTime.now();
        // If several links match, only the first one returned is renewed.
        UserCaeApp userCaeApp = existRel.get(0);
        userCaeApp.setActive(true);
        userCaeApp.setLastOrder(order.getId());
        // The new expiry counts from now, not from the old expiry: a package order of period 720
        // placed with 5 days left gives 720 hours from now, and the remaining 5 days are dropped.
        if (order.getCtype().compareToIgnoreCase("package") == 0) {
            userCaeApp.setExpireTime(dateTime.plusHours(order.getPeriod()).toDate());
        } else {
            userCaeApp.setExpireTime(dateTime.plusYears(100).toDate());
        }
        userCaeApp.setUpdateTime(new Date());
        // Clearing the bill time and taking the bill type from this order's ctype resets billing
        // for the renewed period.
        userCaeApp.setBillTime(null);
        userCaeApp.setBillType(order.getCtype());

        // 保存关联对象
        userCaeApp = userCaeAppManager.saveOrUpdate(userCaeApp);

        // 更新订单
        order.setStatus("succ_payment");
        // Uses the same dateTime as the resource, so the order's end matches the new expiry
        // exactly.
        order.setStartTime(dateTime.toDate());
        if (order.getCtype().compareToIgnoreCase("package") == 0)
            order.setEndTime(dateTime.plusHours(order.getPeriod()).toDate());
        else
            order.setEndTime(dateTime.plusYears(100).toDate());

        // A history row is added for every extension, so one resource can be linked to many
        // orders.
        UserResourceOrderHistory history = new UserResourceOrderHistory();
        history.setCloudOrderId(order.getId());
        history.setUserResourceId(userCaeApp.getId());
        history.setCreateTime(new Date());
        userResourceOrderHistoryManager.saveOrUpdate(history);

        logger.info("对订单 {} 进行CAE应用延期配置成功", order.getName());

        return cloudOrderManager.saveOrUpdate(order);
    }
}

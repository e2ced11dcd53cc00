/*
 * Extends the expiry of a CAD app a user already holds. processOrder looks up the user's UserApp
 * for the ordered app; with none it hands the order to RequestAppAction, otherwise it renews the
 * first match, records an order-history row and saves the order as paid. Nothing is caught, so
 * lookup or save failures reach the caller.
 */
package com.norvalio.main.center.product.cad.actions;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.CloudOrder;
import com.norvalio.main.api.model.resource.UserApp;
import com.norvalio.main.api.model.resource.UserResourceOrderHistory;
import com.norvalio.main.api.service.order.ProductAction;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.billing.CloudOrderManager;
import com.norvalio.main.module.resource.UserAppManager;
import com.norvalio.main.module.resource.UserResourceOrderHistoryManager;
import com.norvalio.main.utils.SpringContextHelper;

import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 扩展当前应用的有效期
 */
public class ExtensionAppAction extends ProductAction {
    private Logger logger = LoggerFactory.getLogger(ExtensionAppAction.class);


    @Override
    public CloudOrder processOrder(CloudOrder order) {
        logger.info("对订单 {} 进行CAD应用延期配置中...", order.getName());

        UserManager userManager = SpringContextHelper.getBean(UserManager.class);
        UserAppManager userAppManager = SpringContextHelper.getBean(UserAppManager.class);
        CloudOrderManager cloudOrderManager = SpringContextHelper.getBean(CloudOrderManager.class);
        UserResourceOrderHistoryManager userResourceOrderHistoryManager = SpringContextHelper.getBean(UserResourceOrderHistoryManager.class);

        User user = userManager.getById(order.getUserId());

        // Matches on both user id and app id, so only this user's binding for this app is renewed.
        List<UserApp> existRel = userAppManager.getByFilter("userId#EQUAL#" + user.getId() + "_&_appId#EQUAL#" + order.getResourceId());

        if (existRel.size() == 0) {
            logger.info("对订单 {} 进行CAD应用延期配置中，沒有发现关联关系，转向创建！", order.getName());
            // The whole order, including its saving, is then handled by the request action, and
            // its result is returned.
            return new RequestAppAction().processOrder(order);
        }

        DateTime dateTime = DateTime.now();
        // Duplicate bindings are possible in the filter result; only the first is changed.
        UserApp userApp = existRel.get(0);
        userApp.setActive(true);
        userApp.setLastOrder(order.getId());

        // A "package" expiry is set from now, not added to the old expiry: period 24 on a binding
        // with days left still ends 24 hours from now.
        if (order.getCtype().compareToIgnoreCase("package") == 0) {
            userApp.setExpireTime(dateTime.plusHours(order.getPeriod()).toDate());
        } else { //后付费, 使用100年
            userApp.setExpireTime(dateTime.plusYears(100).toDate());
        }

        userApp.setUpdateTime(new DateTime().toDate());
        userApp.setBillType(order.getCtype());
        // Bill time is cleared so that billing for the renewed term starts afresh.
        userApp.setBillTime(null);

        userApp = userAppManager.saveOrUpdate(userApp);


        //将订单状态，资源状态，使用截至时间都更新
        order.setStatus("succ_payment");
        order.setStartTime(dateTime.toDate());
        if (order.getCtype().compareToIgnoreCase("package") == 0) {
            order.setEndTime(dateTime.plusHours(order.getPeriod()).toDate());
        } else { //后付费, 使用100年
            order.setEndTime(dateTime.plusYears(100).toDate());
        }


        // Links this order to the renewed binding.
        UserResourceOrderHistory history = new UserResourceOrderHistory();
        history.setCloudOrderId(order.getId());
        history.setUserResourceId(userApp.getId());
        history.setCreateTime(new Date());
        userResourceOrderHistoryManager.saveOrUpdate(history);

        logger.info("对订单 {} 进行CAD应用延期配置成功", order.getName());
        return cloudOrderManager.saveOrUpdate(order);
    }
}

/*
 * Renews a user's existing physical-server binding for an order. It finds the binding by user id
 * and the order's resource id, then reactivates the first match and resets its expiry and billing
 * fields. It records an order-history row that links the order to the binding, and saves the
 * order. Managers are fetched from the Spring context on each call rather than injected, and the
 * binding is saved before the history row so the row can carry the binding's id.
 */
package com.norvalio.main.center.product.physicsServer.actions;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.CloudOrder;
import com.norvalio.main.api.model.resource.UserPhysicsServer;
import com.norvalio.main.api.model.resource.UserResourceOrderHistory;
import com.norvalio.main.api.service.order.ProductAction;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.billing.CloudOrderManager;
import com.norvalio.main.module.resource.UserPhysicsServerManager;
import com.norvalio.main.module.resource.UserResourceOrderHistoryManager;
import com.norvalio.main.utils.SpringContextHelper;

import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renews the user's existing physics-server binding for a paid order and marks the order
 * "succ_payment". If no binding exists, the order is passed to RequestPhysicsServerAction.
 */
public class ExtensionPhysicsServerAction extends ProductAction {

    private Logger logger = LoggerFactory.getLogger(ExtensionPhysicsServerAction.class);

    @Override
    public CloudOrder processOrder(CloudOrder order) {
        logger.info("对订单 {} 进行物理工作站延期配置中...", order.getName());

        UserManager userManager = SpringContextHelper.getBean(UserManager.class);
        UserPhysicsServerManager userPhysicsServerManager = SpringContextHelper.getBean(UserPhysicsServerManager.class);
        CloudOrderManager cloudOrderManager = SpringContextHelper.getBean(CloudOrderManager.class);

        UserResourceOrderHistoryManager userResourceOrderHistoryManager = SpringContextHelper.getBean(UserResourceOrderHistoryManager.class);

        User user = userManager.getById(order.getUserId());

        // Matches bindings whose userId is this user and whose appServerId is the order's
        // resourceId; when several match, only the first returned is renewed.
        List<UserPhysicsServer> existRel = userPhysicsServerManager.getByFilter("userId#EQUAL#" + user.getId() + "_&_appServerId#EQUAL#" + order.getResourceId());

        // With no binding, RequestPhysicsServerAction's result is returned, and nothing below runs.
        if (existRel.size() == 0){
            logger.info("对订单 {} 进行物理工作站延期配置中，沒有发现关联关系，转向创建！", order.getName());
            return new RequestPhysicsServerAction().processOrder(order);
        }

        // One timestamp feeds the binding's expiry and the order's start and end, so all three
        // agree exactly.
        DateTime dateTime = DateTime.now();
        UserPhysicsServer userPhysicsServer = existRel.get(0);
        userPhysicsServer.setActive(true);
        userPhysicsServer.setLastOrder(order.getId());
        // For "package" orders the period counts in hours from now, not from the old expiry:
        // period 720 gives an expiry 720 hours (30 days) ahead. Any other ctype gets an expiry 100
        // years out.
        if (order.getCtype().compareToIgnoreCase("package") == 0) {
            userPhysicsServer.setExpireTime(dateTime.plusHours(order.getPeriod()).toDate());
        } else {
            userPhysicsServer.setExpireTime(dateTime.plusYears(100).toDate());
        }
        userPhysicsServer.setUpdateTime(new Date());
        // Bill time is cleared and bill type taken from the order, so billing restarts under the
        // renewed order's terms.
        userPhysicsServer.setBillTime(null);
        userPhysicsServer.setBillType(order.getCtype());

        userPhysicsServer = userPhysicsServerManager.saveOrUpdate(userPhysicsServer);

        logger.info("对订单 {} 进行物理工作站延期配置完成！", order.getName());
        order.setStatus("succ_payment");
        order.setStartTime(dateTime.toDate());
        // The order's end repeats the binding's expiry rule, so a package order ends exactly when
        // the binding expires.
        if (order.getCtype().compareToIgnoreCase("package") == 0) {
            order.setEndTime(dateTime.plusHours(order.getPeriod()).toDate());
        } else {
            order.setEndTime(dateTime.plusYears(100).toDate());
        }
        // The id comes from the binding returned by saveOrUpdate above.
        UserResourceOrderHistory history = new UserResourceOrderHistory();
        history.setCloudOrderId(order.getId());
        history.setUserResourceId(userPhysicsServer.getId());
        history.setCreateTime(new Date());
        userResourceOrderHistoryManager.saveOrUpdate(history);
        return cloudOrderManager.saveOrUpdate(order);
    }
}

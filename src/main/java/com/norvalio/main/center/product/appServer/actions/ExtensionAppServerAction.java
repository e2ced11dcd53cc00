/*
 * Renews a user's application server after an order: it finds the user-to-server relation, and if
 * none exists it hands the whole order to RequestAppServerAction instead. Otherwise it reactivates
 * the relation with a new expiry, reactivates the UserApp records for apps on that server, marks
 * the order paid with start and end times, writes a history row and saves the order. One timestamp
 * taken before the updates drives every expiry and the order times, so they all match.
 */
package com.norvalio.main.center.product.appServer.actions;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.CloudOrder;
import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.api.model.resource.UserApp;
import com.norvalio.main.api.model.resource.UserAppServer;
import com.norvalio.main.api.model.resource.UserResourceOrderHistory;
import com.norvalio.main.api.service.order.ProductAction;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.billing.CloudOrderManager;
import com.norvalio.main.module.console.RdAppManager;
import com.norvalio.main.module.resource.UserAppManager;
import com.norvalio.main.module.resource.UserAppServerManager;
import com.norvalio.main.module.resource.UserResourceOrderHistoryManager;
import com.norvalio.main.utils.SpringContextHelper;
import com.norvalio.main.utils.StringUtil;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * 用户应用服务器，续费登记处理
 * */
public class ExtensionAppServerAction extends ProductAction {

    private Logger logger = LoggerFactory.getLogger(ExtensionAppServerAction.class);

    @Override
    public CloudOrder processOrder(CloudOrder order) {

        logger.info("对订单 {} 进行应用服务器延期配置中...", order.getName());

        // Every manager is fetched from the Spring context per call rather than stored on the
        // action.
        UserManager userManager = SpringContextHelper.getBean(UserManager.class);
        UserAppServerManager userAppServerManager = SpringContextHelper.getBean(UserAppServerManager.class);
        CloudOrderManager cloudOrderManager = SpringContextHelper.getBean(CloudOrderManager.class);
        RdAppManager rdAppManager = SpringContextHelper.getBean(RdAppManager.class);
        UserAppManager userAppManager = SpringContextHelper.getBean(UserAppManager.class);
        UserResourceOrderHistoryManager userResourceOrderHistoryManager = SpringContextHelper.getBean(UserResourceOrderHistoryManager.class);

        // 获取用户
        User user = userManager.getById(order.getUserId());

        // 查询对应的中间表，如果不存在则转到创建方法去执行
        List<UserAppServer> existRel = userAppServerManager.getByFilter("userId#EQUAL#" + user.getId() + "_&_appServerId#EQUAL#" + order.getResourceId());

        // The create action's result is returned unchanged, so the renewal steps, history row and
        // status update below do not run for this order.
        if (existRel.size() == 0) {
            logger.info("对订单 {} 进行应用服务器延期配置中，沒有发现关联关系，转向创建！", order.getName());
            RequestAppServerAction creatAction = new RequestAppServerAction();
            return creatAction.processOrder(order);
        }

        DateTime dateTime = DateTime.now();

        // If the filter returns several relations, only the first is renewed.
        UserAppServer userAppServer = existRel.get(0);

        userAppServer.setActive(true);
        userAppServer.setLastOrder(order.getId());
        userAppServer.setBillType(order.getCtype());
        if (order.getCtype().compareToIgnoreCase("package") == 0) {
            // Period is added as hours: a package order with period 720 expires exactly 720 hours,
            // thirty days, after the shared timestamp.
            userAppServer.setExpireTime(dateTime.plusHours(order.getPeriod()).toDate());
        } else {
            userAppServer.setExpireTime(dateTime.plusYears(100).toDate());     // 没有限制的情况
        }
        userAppServer.setUpdateTime(new Date());
        userAppServer.setBillTime(null);

        userAppServer = userAppServerManager.saveOrUpdate(userAppServer);

        // 然后查询下面的app已安装的，有没有需要，没有就不管了，如果有那么一并处理，
        List<RdApp> rdApps = rdAppManager.getByFilter("appServerId#EQUAL#" + userAppServer.getAppServerId());

        // Collects the ids of all apps on this server and loads every UserApp whose appId is among
        // them; the filter does not include the user id.
        List<UserApp> userApps = userAppManager.getByFilter("appId#IN#" + StringUtil.join(rdApps.stream().map(r->r.getId()).collect(Collectors.toList())));

        for (UserApp ua : userApps) {
            ua.setActive(true);
            // Installed apps get the same expiry as the server relation above.
            ua.setExpireTime(order.getCtype().compareToIgnoreCase("package") == 0
                    ? dateTime.plusHours(order.getPeriod()).toDate() : dateTime.plusYears(100).toDate());

            userAppManager.saveOrUpdate(ua);
        }

        logger.info("对订单 {} 进行应用服务器延期配置完成！", order.getName());

        // 更新订单信息
        order.setStatus("succ_payment");
        // Start time is the same timestamp used for the relation, and the end time repeats the
        // expiry rule so order and resource agree.
        order.setStartTime(dateTime.toDate());
        if (order.getCtype().compareToIgnoreCase("package") == 0) {
            order.setEndTime(dateTime.plusHours(order.getPeriod()).toDate());
        } else {
            order.setEndTime(dateTime.plusYears(100).toDate());     // 没有限制的情况
        }

        // The history row links this order to the renewed relation's id, taken from the object
        // returned by the save above.
        UserResourceOrderHistory history = new UserResourceOrderHistory();
        history.setCloudOrderId(order.getId());
        history.setUserResourceId(userAppServer.getId());
        history.setCreateTime(new Date());
        userResourceOrderHistoryManager.saveOrUpdate(history);

        return cloudOrderManager.saveOrUpdate(order);
    }
}

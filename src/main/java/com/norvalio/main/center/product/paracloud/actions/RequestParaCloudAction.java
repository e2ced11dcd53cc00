/*
 * Fulfils a new para cloud order. It loads the ordering user and the ordered cloud. For package
 * orders it creates an active link from the user's group to that cloud, expiring after the order
 * period, and adds an order history row. Every order, package or not, then gets paid status with
 * start and end times and is saved through CloudOrderManager.
 */
package com.norvalio.main.center.product.paracloud.actions;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.CloudOrder;
import com.norvalio.main.api.model.paracloud.ParaCloud;
import com.norvalio.main.api.model.resource.UserParaCloud;
import com.norvalio.main.api.model.resource.UserResourceOrderHistory;
import com.norvalio.main.api.service.order.ProductAction;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.billing.CloudOrderManager;
import com.norvalio.main.module.paracloud.ParaCloudManager;
import com.norvalio.main.module.resource.UserParaCloudManager;
import com.norvalio.main.module.resource.UserResourceOrderHistoryManager;
import com.norvalio.main.utils.SpringContextHelper;

import java.util.Date;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestParaCloudAction extends ProductAction {
    private Logger logger = LoggerFactory.getLogger(RequestParaCloudAction.class);

    @Override
    public CloudOrder processOrder(CloudOrder order) {
        logger.info("对订单 {} 进行企业专有云配置中...", order.getName());

        UserManager userManager = SpringContextHelper.getBean(UserManager.class);
        UserParaCloudManager userParaCloudManager = SpringContextHelper.getBean(UserParaCloudManager.class);
        CloudOrderManager cloudOrderManager = SpringContextHelper.getBean(CloudOrderManager.class);
        ParaCloudManager paraCloudManager = SpringContextHelper.getBean(ParaCloudManager.class);
        UserResourceOrderHistoryManager userResourceOrderHistoryManager = SpringContextHelper.getBean(UserResourceOrderHistoryManager.class);
        User user = userManager.getById(order.getUserId());
        ParaCloud paraCloud = paraCloudManager.getById(order.getResourceId());

        // Captured once, so the link expiry and the order's end time match exactly.
        DateTime dateTime = DateTime.now();

        // The type check ignores case, so "Package" or "PACKAGE" also creates a link; any other
        // type skips straight to the order update.
        if (order.getCtype().compareToIgnoreCase("package") == 0) {
            UserParaCloud userParaCloud = new UserParaCloud();
            userParaCloud.setRegionId(paraCloud.getRegionId());
            userParaCloud.setParaCloudId(paraCloud.getId());
            userParaCloud.setZoneId(paraCloud.getZoneId());
            // The link's target is the user's group id, the value ExtensionParaCloudAction
            // searches on later.
            userParaCloud.setTargetId(user.getGroupId());
            userParaCloud.setBillType("package");
            userParaCloud.setActive(true);
            userParaCloud.setLastOrder(order.getId());
            userParaCloud.setStatus("专有云购买成功");
            userParaCloud.setExpireTime(dateTime.plusHours(order.getPeriod()).toDate());
            userParaCloud.setUpdateTime(new Date());
            userParaCloud.setCreateTime(new Date());

            // The returned instance is kept because its id is needed for the history row below.
            userParaCloud = userParaCloudManager.saveOrUpdate(userParaCloud);

            UserResourceOrderHistory history=new UserResourceOrderHistory();
            history.setCloudOrderId(order.getId());
            history.setUserResourceId(userParaCloud.getId());
            history.setCreateTime(new Date());
            userResourceOrderHistoryManager.saveOrUpdate(history);
        }

        logger.info("对订单 {} 进行应用服务器配置完成！", order.getName());
        order.setStatus("succ_payment");
        order.setStartTime(dateTime.toDate());
        // The period is added in hours, so a period of 24 gives an end time one day after the
        // start.
        order.setEndTime(dateTime.plusHours(order.getPeriod()).toDate());

        return cloudOrderManager.saveOrUpdate(order);
    }
}

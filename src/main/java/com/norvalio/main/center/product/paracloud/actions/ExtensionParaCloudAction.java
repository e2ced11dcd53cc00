/*
 * Extends a para cloud subscription once an order is paid. It finds the link from the user's group
 * to the ordered cloud and reactivates it with a new expiry. It gives the same expiry to the
 * group's app links for that cloud's apps, writes an order history row and saves the order as
 * paid. When no link exists, it hands the whole order to RequestParaCloudAction.
 */
package com.norvalio.main.center.product.paracloud.actions;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.CloudOrder;
import com.norvalio.main.api.model.paracloud.CaeApp;
import com.norvalio.main.api.model.resource.UserCaeApp;
import com.norvalio.main.api.model.resource.UserParaCloud;
import com.norvalio.main.api.model.resource.UserResourceOrderHistory;
import com.norvalio.main.api.service.order.ProductAction;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.billing.CloudOrderManager;
import com.norvalio.main.module.paracloud.CaeAppManager;
import com.norvalio.main.module.resource.UserCaeAppManager;
import com.norvalio.main.module.resource.UserParaCloudManager;
import com.norvalio.main.module.resource.UserResourceOrderHistoryManager;
import com.norvalio.main.utils.SpringContextHelper;
import com.norvalio.main.utils.StringUtil;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtensionParaCloudAction extends ProductAction {
    private Logger logger = LoggerFactory.getLogger(ExtensionParaCloudAction.class);

    @Override
    public CloudOrder processOrder(CloudOrder order) {
        logger.info("对订单 {} 进行企业专有云延期配置中...", order.getName());

        UserManager userManager = SpringContextHelper.getBean(UserManager.class);
        UserParaCloudManager userParaCloudManager = SpringContextHelper.getBean(UserParaCloudManager.class);
        CloudOrderManager cloudOrderManager = SpringContextHelper.getBean(CloudOrderManager.class);
        CaeAppManager caeAppManager = SpringContextHelper.getBean(CaeAppManager.class);
        UserCaeAppManager userCaeAppManager = SpringContextHelper.getBean(UserCaeAppManager.class);
        UserResourceOrderHistoryManager userResourceOrderHistoryManager = SpringContextHelper.getBean(UserResourceOrderHistoryManager.class);

        User user = userManager.getById(order.getUserId());

        // The filter matches on a target equal to the ordering user's group id and on the ordered
        // resource as cloud id, the same values RequestParaCloudAction stores in a new link.
        List<UserParaCloud> existRel = userParaCloudManager.getByFilter("targetId#EQUAL#" + user.getGroupId() + "_&_paraCloudId#EQUAL#" + order.getResourceId());

        if (existRel.size() == 0) {
            logger.info("对订单 {} 进行企业专有云延期配置中，沒有发现关联关系，转向创建！", order.getName());
            return new RequestParaCloudAction().processOrder(order);
        } else {
            // One timestamp serves the link, the app links and the order, so all of them end at
            // the same moment. The period counts hours from now, not from the old expiry: 720
            // hours gives an end 30 days after processing.
            DateTime dateTime = DateTime.now();
            // If several links match, only the first one is updated.
            UserParaCloud userParaCloud = existRel.get(0);
            userParaCloud.setActive(true);
            userParaCloud.setLastOrder(order.getId());
            userParaCloud.setExpireTime(dateTime.plusHours(order.getPeriod()).toDate());
            userParaCloud.setUpdateTime(new Date());

            userParaCloud = userParaCloudManager.saveOrUpdate(userParaCloud);

            List<CaeApp> caeApps = caeAppManager.getByFilter("paraCloudId#EQUAL#" + userParaCloud.getParaCloudId());
            // Collects the id of every app under this cloud, joins the ids into the filter value
            // and loads the user-app links for those apps.
            List<UserCaeApp> userCaeApps = userCaeAppManager.getByFilter("appId#IN#" + StringUtil.join(caeApps.stream().map(r -> r.getId()).collect(Collectors.toList())));

            for (UserCaeApp ua : userCaeApps) {
                ua.setActive(true);
                ua.setExpireTime(dateTime.plusHours(order.getPeriod()).toDate());
                userCaeAppManager.saveOrUpdate(ua);
            }

            order.setStatus("succ_payment");
            order.setStartTime(dateTime.toDate());
            order.setEndTime(dateTime.plusHours(order.getPeriod()).toDate());

            // The history row ties this order to the saved link's id, which is why it is written
            // after saveOrUpdate.
            UserResourceOrderHistory history=new UserResourceOrderHistory();
            history.setCloudOrderId(order.getId());
            history.setUserResourceId(userParaCloud.getId());
            history.setCreateTime(new Date());
            userResourceOrderHistoryManager.saveOrUpdate(history);

            logger.info("对订单 {} 进行企业专有云延期配置成功", order.getName());
            return cloudOrderManager.saveOrUpdate(order);
        }
    }
}

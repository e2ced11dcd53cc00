/*
 * Fulfils a CAD application order by marking the order paid with a start and end time, looking up
 * the RdApp and the WiseServer that hosts it, logging in to that server in manage mode, and asking
 * it to assign the app to the ordering user. Only when the remote assignment reports success does
 * it create a UserApp record and an order-history row linking that record to the order. The order
 * is saved and returned whether or not the assignment succeeded, but a failed login returns it
 * without saving.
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
 * <p> The class <Code>RequestAppAction</Code> 描述:
 * <p/>
 * 处置用户申请CAD应用的动作
 */
public class RequestAppAction extends ProductAction {

    private Logger logger = LoggerFactory.getLogger(RequestAppAction.class);

    /**
     * Expects the order to carry a user id, a resource id naming an RdApp, a ctype and, for
     * package orders, a period in hours; each lookup result is dereferenced straight away, so a
     * missing user, group, app or server ends in a NullPointerException.
     */
    @Override
    public CloudOrder processOrder(CloudOrder order) {

        logger.info("对订单 {} 进行CAD应用配置中...", order.getName());

        // 获取中间对象
        RdAppManager rdAppManager = SpringContextHelper.getBean(RdAppManager.class);
        WiseServerManager wiseServerManager = SpringContextHelper.getBean(WiseServerManager.class);
        WiseOSHelper wiseOSHelper = SpringContextHelper.getBean(WiseOSHelper.class);
        UserManager userManager = SpringContextHelper.getBean(UserManager.class);
        UserAppManager userAppManager = SpringContextHelper.getBean(UserAppManager.class);
        CloudOrderManager cloudOrderManager = SpringContextHelper.getBean(CloudOrderManager.class);
        GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
        UserResourceOrderHistoryManager userResourceOrderHistoryManager = SpringContextHelper.getBean(UserResourceOrderHistoryManager.class);

        // 获取用户对象
        User user = userManager.getById(order.getUserId());
        Group group = groupManager.getById(user.getGroupId());
        // Any group whose name differs from the public-cloud domain name, ignoring case, counts as
        // enterprise, and that decides whose id the new resource is targeted at.
        boolean isEnterprise = group.getName().compareToIgnoreCase("公有云域") != 0;

        // 更新订单
        DateTime dateTime = DateTime.now();
        // These order changes stay in memory until the final save, so the early return on login
        // failure hands back a changed but unsaved order.
        order.setStatus("succ_payment");
        order.setStartTime(dateTime.toDate());
        // A package order runs for period hours, e.g. period 24 started at 10:00 ends at 10:00 the
        // next day; any other ctype ends 100 years out, and a null ctype throws here.
        if (order.getCtype().compareToIgnoreCase("package") == 0)
            order.setEndTime(dateTime.plusHours(order.getPeriod()).toDate());
        else
            order.setEndTime(dateTime.plusYears(100).toDate());

        // 获取应用对象
        String appId = order.getResourceId();
        RdApp rdApp = rdAppManager.getById(appId);

        // 获取服务器信息
        WiseServer server = wiseServerManager.getById(rdApp.getWiseServerId());

        // Uses the server's own stored username and password; the token from this login is what
        // authorises the assignment call below.
        WiseOSHelper.LoginBean loginBean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, server, server.getUsername(), server.getPassword());
        if (loginBean == null) {
            logger.error("WiseServer {} 登录失败，不能进行用户的同步！", server.getManagement());
            return order;
        }

        // 调用远程，将RemoteApp与用户进行关联
        WiseOSHelper.NomalResult result = wiseOSHelper.assignUserApp(AccessMode.MANAGE, server, loginBean.getAtoken(), user.getUsername(), String.valueOf(rdApp.getRemoteId()), "0");
        // A failed assignment only shows as the absence of a UserApp; the order is still saved
        // below with status succ_payment.
        if (result.isSuccess()) {

            // 创建用户资源对象
            UserApp userApp = new UserApp();
            userApp.setRegionId(server.getRegionId());
            userApp.setWiseServerId(server.getId());
            userApp.setZoneId(server.getZoneId());
            userApp.setAppId(rdApp.getId());
            userApp.setUserId(user.getId());
            // Enterprise users' resources are targeted at their group, public-cloud users' at
            // themselves.
            userApp.setTargetId(isEnterprise ? user.getGroupId() : user.getId());
            userApp.setActive(true);
            userApp.setDiscount((double) 1);
            userApp.setStartBill(false);
            userApp.setBillType(order.getCtype());
            userApp.setLastOrder(order.getId());
            userApp.setTrial(order.getTrail());
            // The status text follows the order's trail flag, giving the trial text for trial
            // orders and the purchase-success text otherwise.
            userApp.setStatus(order.getTrail() ? "1小时试用时间" : "应用购买成功");
            // Repeats the order's end-time rule from the same dateTime, so the resource expires at
            // the same instant the order ends.
            if (order.getCtype().compareToIgnoreCase("package") == 0) {
                userApp.setExpireTime(dateTime.plusHours(order.getPeriod()).toDate());
            } else {
                userApp.setExpireTime(dateTime.plusYears(100).toDate());
            }
            userApp.setUpdateTime(new Date());
            userApp.setCreateTime(new Date());
            // Reassigned so the saved instance, with its id, is the one the history row points to.
            userApp = userAppManager.saveOrUpdate(userApp);

            // 记录订单历史
            UserResourceOrderHistory history = new UserResourceOrderHistory();
            history.setCloudOrderId(order.getId());
            history.setUserResourceId(userApp.getId());
            history.setCreateTime(new Date());
            userResourceOrderHistoryManager.saveOrUpdate(history);
        }

        logger.info("对订单 {} 进行CAD应用配置成功", order.getName());

        // The caller gets whatever the order manager's save returns, not the instance passed in.
        return cloudOrderManager.saveOrUpdate(order);
    }
}

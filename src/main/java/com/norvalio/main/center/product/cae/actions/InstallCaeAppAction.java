/*
 * Handles an install order for a CAE app by marking the order paid for period hours, finding the
 * app and the ParaCloud that hosts it, logging in there, and asking it to assign the app to the
 * user. Only a result code of 200 leads to a new UserCaeApp, billed on demand, and an
 * order-history row linking it to the order. The order is saved and returned whatever the
 * assignment result, while a failed login returns it unsaved.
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
 * <p> The class <Code>InstallCaeAppAction</Code> 描述:
 * <p/>
 * 处置用户安装CAE应用的动作
 */
public class InstallCaeAppAction extends ProductAction {

    private Logger logger = LoggerFactory.getLogger(InstallCaeAppAction.class);

    /**
     * Expects the order's resource id to name a CaeApp and its period to be in hours; lookups are
     * dereferenced without checks, so a missing user, group, app or cloud throws.
     */
    @Override
    public CloudOrder processOrder(CloudOrder order) {

        logger.info("对订单 {} 进行CAE应用配置中...", order.getName());

        // 获取中间对象
        CaeAppManager caeAppManager = SpringContextHelper.getBean(CaeAppManager.class);
        ParaCloudManager paraCloudManager = SpringContextHelper.getBean(ParaCloudManager.class);
        NewParaOSHelper paraOSHelper = SpringContextHelper.getBean(NewParaOSHelper.class);
        UserManager userManager = SpringContextHelper.getBean(UserManager.class);
        UserCaeAppManager userCaeAppManager = SpringContextHelper.getBean(UserCaeAppManager.class);
        CloudOrderManager cloudOrderManager = SpringContextHelper.getBean(CloudOrderManager.class);
        GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
        UserResourceOrderHistoryManager userResourceOrderHistoryManager = SpringContextHelper.getBean(UserResourceOrderHistoryManager.class);

        // 获取用户对象
        User user = userManager.getById(order.getUserId());
        Group group = groupManager.getById(user.getGroupId());
        // A group name other than the public-cloud domain, ignoring case, makes the user
        // enterprise, which routes the resource to the group.
        boolean isEnterprise = group.getName().compareToIgnoreCase("公有云域") != 0;

        // 更新订单
        DateTime dateTime = DateTime.now();
        order.setStatus("succ_payment");
        order.setStartTime(dateTime.toDate());
        // Unlike the request actions, the end time is always now plus period hours whatever the
        // ctype; a period of 0 makes the end equal the start.
        order.setEndTime(dateTime.plusHours(order.getPeriod()).toDate());

        // 获取应用对象
        String appId = order.getResourceId();
        CaeApp caeApp = caeAppManager.getById(appId);

        // 获取服务器信息
        ParaCloud cloud = paraCloudManager.getById(caeApp.getParaCloudId());

        // 登录服务器
        NewParaOSHelper.LoginBean loginBean = paraOSHelper.loginParaOS(cloud,cloud.getUsername(),cloud.getPassword());
        // Nothing has been saved yet, so on login failure the order returns with its new status
        // only in memory.
        if(loginBean == null){
            logger.error("ParaCloud {} 登录失败，不能进行用户的同步！",cloud.getAddress());
            return order;
        }

        // 绑定用户与应用的关系
        Integer result = paraOSHelper.assignApp(cloud,loginBean.getToken(),caeApp.getRemoteId(),user.getUsername());
        // Only code 200 counts as success; any other code skips resource creation, yet the order
        // is still saved as succ_payment, and a null result throws.
        if(result.intValue() == 200){

            // 创建用户资源对象
            UserCaeApp userApp = new UserCaeApp();
            userApp.setDiscount(1.0);
            userApp.setStartBill(false);
            userApp.setRegionId(cloud.getRegionId());
            userApp.setParaCloudId(cloud.getId());
            userApp.setZoneId(cloud.getZoneId());
            userApp.setAppId(caeApp.getId());
            userApp.setUserId(user.getId());
            // Enterprise users' resources are targeted at their group id, others at their own user
            // id.
            userApp.setTargetId(isEnterprise ? user.getGroupId():user.getId());
            // The bill type is fixed to demand regardless of the order's ctype, while the expiry
            // below still follows period hours.
            userApp.setBillType("demand");
            userApp.setActive(true);
            userApp.setLastOrder(order.getId());
            userApp.setTrial(order.getTrail());
            userApp.setStatus(order.getTrail() ? "1小时试用时间" :"应用购买成功");
            userApp.setExpireTime(dateTime.plusHours(order.getPeriod()).toDate());
            userApp.setUpdateTime(new Date());
            userApp.setCreateTime(new Date());
            // The saved instance is kept so its id can be written into the history row.
            userApp = userCaeAppManager.saveOrUpdate(userApp);

            // 记录订单历史
            UserResourceOrderHistory history = new UserResourceOrderHistory();
            history.setCloudOrderId(order.getId());
            history.setUserResourceId(userApp.getId());
            history.setCreateTime(new Date());
            userResourceOrderHistoryManager.saveOrUpdate(history);
        }

        logger.info("对订单 {} 进行CAE应用配置成功！", order.getName());

        // Returns the instance produced by the order manager's save.
        return cloudOrderManager.saveOrUpdate(order);
    }
}

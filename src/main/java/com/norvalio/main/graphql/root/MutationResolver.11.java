package com.norvalio.main.graphql.root;
import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.CloudOrder;
import com.norvalio.main.api.model.common.AccessMode;
import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.external.ExternalOrder;
import com.norvalio.main.api.model.external.ExternalOrderResource;
import com.norvalio.main.api.model.external.resource.OrderApp;
import com.norvalio.main.api.model.resource.GroupApp;
import com.norvalio.main.api.model.resource.UserApp;
import com.norvalio.main.api.model.resource.UserAppServer;
import com.norvalio.main.api.model.resource.UserBind;
import com.norvalio.main.api.model.resource.UserCaeApp;
import com.norvalio.main.api.model.resource.UserDisk;
import com.norvalio.main.api.model.resource.UserLocalDisk;
import com.norvalio.main.api.model.resource.UserParaCloud;
import com.norvalio.main.api.model.resource.UserPhysicsServer;
import com.norvalio.main.api.model.resource.UserVm;
import com.norvalio.main.api.service.audit.AuditLog;
import com.norvalio.main.center.finance.AccountGenerater;
import com.norvalio.main.center.order.OrderService;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.billing.CloudOrderManager;
import com.norvalio.main.module.console.RdAppManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.external.ExternalOrderManager;
import com.norvalio.main.module.external.ExternalOrderResourceManager;
import com.norvalio.main.module.external.resource.OrderAppManager;
import com.norvalio.main.module.resource.GroupAppManager;
import com.norvalio.main.module.resource.UserAppManager;
import com.norvalio.main.module.resource.UserAppServerManager;
import com.norvalio.main.module.resource.UserBindManager;
import com.norvalio.main.module.resource.UserCaeAppManager;
import com.norvalio.main.module.resource.UserDiskManager;
import com.norvalio.main.module.resource.UserLocalDiskManager;
import com.norvalio.main.module.resource.UserParaCloudManager;
import com.norvalio.main.module.resource.UserPhysicsServerManager;
import com.norvalio.main.module.resource.UserVmManager;
import com.norvalio.main.service.OperationLogService;
import com.norvalio.main.utils.CloudUtils;
import com.norvalio.main.utils.WiseOSHelper;

import graphql.kickstart.tools.GraphQLMutationResolver;
import java.util.Date;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class MutationResolver implements GraphQLMutationResolver {
    @Lazy
    @Autowired
    private UserManager userManager;

    @Autowired
    private WiseServerManager wiseServerManager;

    @Autowired
    private GroupManager groupManager;

    @Autowired
    private WiseOSHelper wiseOSHelper;

    @Autowired
    private UserDiskManager userDiskManager;

    @Autowired
    private UserLocalDiskManager userLocalDiskManager;

    @Autowired
    private UserBindManager userBindManager;
    @Autowired
    private ExternalOrderResourceManager externalOrderResourceManager;

    @Autowired
    private UserAppManager userAppManager;
    @Autowired
    private AccountGenerater accountGenerater;

    @Autowired
    private RdAppManager rdAppManager;

    @Autowired
    private UserVmManager userVmManager;

    @Autowired
    private UserAppServerManager userAppServerManager;

    @Autowired
    private UserPhysicsServerManager userPhysicsServerManager;

    @Autowired
    private CloudOrderManager cloudOrderManager;

    @Autowired
    private OrderService orderService;

    @Autowired
    private UserCaeAppManager userCaeAppManager;

    @Autowired
    private ExternalOrderManager externalOrderManager;

    @Autowired
    private OrderAppManager orderAppManager;

    @Autowired
    private UserParaCloudManager userParaCloudManager;

    @Autowired
    private GroupAppManager groupAppManager;

    @AuditLog(description="为用户组延期分配ParaCloud",type = "update")
    public Group adminExtensionGroupParaCloud(String groupId, String paraCloudId, Date expireTime,String billType) {

        List<UserParaCloud> userParaClouds = userParaCloudManager.getByFilter("targetId#EQUAL#" + groupId + "_&_paraCloudId#EQUAL#" + paraCloudId);
        Integer hours=0;
        if(userParaClouds.size()>0) {
            hours = Math.toIntExact((expireTime.getTime() - userParaClouds.get(0).getExpireTime().getTime()) / (60 * 60 * 1000));
        }else{
            hours = Math.toIntExact((expireTime.getTime() - System.currentTimeMillis()) / (60 * 60 * 1000));
        }
        Group group = groupManager.getById(groupId);

        User user = null;
        List<User> groupUsers = userManager.getByFilter("groupId#EQUAL#" + groupId);
        for (User gu : groupUsers) {
            if (CloudUtils.isEnterpriseManager(gu)) {
                user = gu;
                break;
            }
        }
        if(user==null){
            return group;
        }
        CloudOrder order = orderService.createOrder("PRO07", "extension", user, billType, hours, paraCloudId, null, 0.0, false, false);

        order=cloudOrderManager.saveOrUpdate(order);
        orderService.processOrder(order);
        return group;
    }

    @AuditLog(description="为用户分配应用",type = "update")
    public User adminAssignUserApp(String userId, String appId, Date expireTime,String billType) {
        User user = userManager.getById(userId);
        RdApp rdApp = rdAppManager.getById(appId);
        UserApp userApp=null;
        List<UserApp> userApps = userAppManager.getByFilter("userId#EQUAL#" + userId + "_&_appId#EQUAL#" + appId);
        if(userApps.size()>0) {
            userApp = userApps.get(0);
            CloudOrder order = updateCloudOrderTime("PRO01", "request", user, billType, null, userApp.getLastOrder(), appId, userApp.getCreateTime(), userApp.getExpireTime(), expireTime);
            userApp.setBillType(billType);
            userApp.setExpireTime(expireTime);
            userApp.setUpdateTime(new Date());
            userApp.setLastOrder(order.getId());
            userApp=userAppManager.saveOrUpdate(userApp);
        }else{ //未延期
            Integer hours = Math.toIntExact((expireTime.getTime() - System.currentTimeMillis()) / (60 * 60 * 1000));

            CloudOrder order = orderService.createOrder("PRO01", "request", user, billType, hours, appId, null, 0.0, false, false);
            order=cloudOrderManager.saveOrUpdate(order);
            orderService.processOrder(order);

        }

        OperationLogService.createOperationLog(user.getUsername(), OperationLogService.Action.AUTH_OPE,
                "应用(" + rdApp.getName() + ")", true);
        return user;
    }

    @AuditLog(description="为用户组分配应用",type = "update")
    public Group adminAssignGroupApp(String groupId, String appId, Date expireTime, String billType) {
        Group group=groupManager.getById(groupId);
        RdApp rdApp=rdAppManager.getById(appId);

        GroupApp groupApp=null;
        List<GroupApp> groupApps=groupAppManager.getByFilter("groupId#EQUAL#" + groupId +"_&_appId#EQUAL#" + appId);
        if(groupApps.size()>0){
            groupApp=groupApps.get(0);
            groupApp.setBillType(billType);
            groupApp.setExpireTime(expireTime);
            groupApp.setUpdateTime(new Date());
            groupApp=groupAppManager.saveOrUpdate(groupApp);
        }else{
            groupApp=new GroupApp();
            groupApp.setRegionId(rdApp.getRegionId());
            groupApp.setWiseServerId(rdApp.getWiseServerId());
            groupApp.setZoneId(rdApp.getZoneId());
            groupApp.setAppId(rdApp.getId());
            groupApp.setGroupId(group.getId());
            groupApp.setTargetId(group.getId());
            groupApp.setBillType("package");
            groupApp.setActive(true);
            groupApp.setDiscount(1.0);
            groupApp.setStartBill(false);
            groupApp.setTrial(false);
            groupApp.setStatus("应用安装成功");
            groupApp.setUpdateTime(new Date());
            groupApp.setCreateTime(new Date());
            groupApp=groupAppManager.saveOrUpdate(groupApp);

        }
        OperationLogService.createOperationLog(group.getName(), OperationLogService.Action.AUTH_OPE,
                "应用(" + rdApp.getName() + ")", true);
        return group;
    }

    @AuditLog(description = "为用户组延期分配应用",type = "update")
    public User adminExtensionUserApp(String userId, String appId, Date expireTime,String billType) {
        List<UserApp> userApps = userAppManager.getByFilter("userId#EQUAL#" + userId + "_&_appId#EQUAL#" + appId);

        Integer hours=0;
        if(userApps.size()>0) {
            hours = Math.toIntExact((expireTime.getTime() - userApps.get(0).getExpireTime().getTime()) / (60 * 60 * 1000));
        }else{
            hours = Math.toIntExact((expireTime.getTime() - System.currentTimeMillis()) / (60 * 60 * 1000));
        }


        User user = userManager.getById(userId);
        CloudOrder order = orderService.createOrder("PRO01", "extension", user, billType, hours, appId, null, 0.0, false, false);
        order=cloudOrderManager.saveOrUpdate(order);
        orderService.processOrder(order);
        return user;
    }

    @AuditLog(description = "为用户祛除应用",type = "update")
    public User adminUnassignUserApp(String userId, String appId) {
        User user = userManager.getById(userId);
        RdApp rdApp = rdAppManager.getById(appId);
        WiseServer server=wiseServerManager.getById(rdApp.getWiseServerId());

        WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, server, server.getUsername(), server.getPassword());

        if (bean != null) {
            WiseOSHelper.NomalResult result =wiseOSHelper.unassignUserApp(AccessMode.MANAGE,server,bean.getAtoken(),user.getUsername(),String.valueOf(rdApp.getRemoteId()),"0");
            if(result==null)
                return null;
            if(!result.isSuccess())
                return null;
            List<UserApp> userApps=userAppManager.getByFilter("userId#EQUAL#"+userId+"_&_appId#EQUAL#"+appId);
            for(UserApp userApp:userApps){
                List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("userResourceId#EQUAL#" + userApp.getId());
                externalOrderResourceManager.deleteAll(externalOrderResources);
            }
            OperationLogService.createOperationLog(user.getUsername(), OperationLogService.Action.UNAUTH_OPE,
                    "应用(" + rdApp.getName() + ")", true);
            userAppManager.deleteAll(userApps);
        }

        return user;
    }

    @AuditLog(description = "为用户组祛除应用",type = "update")
    public Group adminUnassignedGroupApp(String groupId, String appId) {
        Group group = groupManager.getById(groupId);
        List<GroupApp> groupApps =groupAppManager.getByFilter("groupId#EQUAL#"+groupId+"_&_appId#EQUAL#"+appId);
        groupAppManager.deleteAll(groupApps);
        return group;
    }

    @AuditLog(description = "为资源关联订单",type = "update")
    public ExternalOrder connectOrderApp(String userAppId, String orderAppId) {
        ExternalOrderResource externalOrderResource;
        List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("userResourceId#EQUAL#" + userAppId);
        if (externalOrderResources.size() > 0) {
            externalOrderResource = externalOrderResources.get(0);

        } else {
            externalOrderResource = new ExternalOrderResource();
        }
        externalOrderResource.setOrderDetailId(orderAppId);
        externalOrderResource.setUserResourceId(userAppId);
        externalOrderResource = externalOrderResourceManager.saveOrUpdate(externalOrderResource);

        OrderApp orderApp = orderAppManager.getById(orderAppId);
        List<ExternalOrderResource> orderResources = externalOrderResourceManager.getByFilter("orderDetailId#EQUAL#" + orderAppId);
        orderApp.setDeploy(orderResources.size());
        if (orderApp.getDeploy().intValue() == 0) {
            orderApp.setStatus("未部署");
        } else if (orderApp.getDeploy().intValue() == orderApp.getCounts().intValue()) {
            orderApp.setStatus("部署完成");
        } else if (orderApp.getDeploy().intValue() < orderApp.getCounts().intValue()) {
            orderApp.setStatus("部分部署");
        }
        orderApp = orderAppManager.saveOrUpdate(orderApp);
        ExternalOrder externalOrder = externalOrderManager.getById(orderApp.getExternalOrderId());

        return externalOrder;
    }

    @AuditLog(description = "设置计费开始与结束",type = "update")
    public UserApp markBillingUserApp(String userAppId, boolean billing) {
        UserApp userApp = userAppManager.getById(userAppId);
        userApp.setStartBill(billing);
        if(!billing){
            //结束
            userApp.setBillTime(null);
            userApp.setActive(true);
        }
        userApp = userAppManager.saveOrUpdate(userApp);
        if(billing)
            accountGenerater.runUserAppAccount( userAppId, userApp.getBillType());
        return userApp;
    }

    @AuditLog(description = "设置计费开始与结束",type = "update")
    public UserCaeApp markBillingUserCaeApp(String userCaeAppId, boolean billing) {
        UserCaeApp userCaeApp = userCaeAppManager.getById(userCaeAppId);
        userCaeApp.setStartBill(billing);
        if(!billing){
            userCaeApp.setBillTime(null);
            userCaeApp.setActive(true);
        }
        userCaeApp = userCaeAppManager.saveOrUpdate(userCaeApp);
        if(billing)
            accountGenerater.runUserCaeAppAccount( userCaeAppId, userCaeApp.getBillType());
        return userCaeApp;
    }

    @AuditLog(description = "设置计费开始与结束",type = "update")
    public UserAppServer markBillingUserAppServer(String userAppServerId, boolean billing) {
        UserAppServer userAppServer = userAppServerManager.getById(userAppServerId);
        userAppServer.setStartBill(billing);
        if(!billing){

            userAppServer.setBillTime(null);
            userAppServer.setActive(true);
        }
        userAppServer = userAppServerManager.saveOrUpdate(userAppServer);
        if(billing)
            accountGenerater.runUserAppServerAccount( userAppServerId, userAppServer.getBillType());

        List<UserLocalDisk> userLocalDisks=userLocalDiskManager.getByFilter("parentResourceId#EQUAL#"+userAppServerId);
        for(UserLocalDisk userLocalDisk:userLocalDisks){
            userLocalDisk.setStartBill(billing);
            userLocalDiskManager.saveOrUpdate(userLocalDisk);
        }

        List<UserBind> userBinds=userBindManager.getByFilter("parentResourceId#EQUAL#"+userAppServerId);
        for(UserBind userBind:userBinds){
            userBind.setStartBill(billing);
            userBindManager.saveOrUpdate(userBind);
        }


        return userAppServer;
    }

    @AuditLog(description = "设置计费开始与结束",type = "update")
    public UserPhysicsServer markBillingUserPhysicsServer(String userPhysicsServerId, boolean billing) {
        UserPhysicsServer userPhysicsServer = userPhysicsServerManager.getById(userPhysicsServerId);
        userPhysicsServer.setStartBill(billing);
        if(!billing){
            userPhysicsServer.setBillTime(null);
            userPhysicsServer.setActive(true);
        }
        userPhysicsServer = userPhysicsServerManager.saveOrUpdate(userPhysicsServer);
        if(billing)
            accountGenerater.runUserPhysicsServerAccount( userPhysicsServerId, userPhysicsServer.getBillType());

        List<UserLocalDisk> userLocalDisks=userLocalDiskManager.getByFilter("parentResourceId#EQUAL#"+userPhysicsServerId);
        for(UserLocalDisk userLocalDisk:userLocalDisks){
            userLocalDisk.setStartBill(billing);
            userLocalDiskManager.saveOrUpdate(userLocalDisk);
        }

        List<UserBind> userBinds=userBindManager.getByFilter("parentResourceId#EQUAL#"+userPhysicsServerId);
        for(UserBind userBind:userBinds){
            userBind.setStartBill(billing);
            userBindManager.saveOrUpdate(userBind);
        }

        return userPhysicsServer;
    }

    @AuditLog(description = "设置计费开始与结束",type = "update")
    public UserVm markBillingUserVm(String userVmId, boolean billing) {
        UserVm userVm = userVmManager.getById(userVmId);
        userVm.setStartBill(billing);
        if(!billing){
            userVm.setBillTime(null);
            userVm.setActive(true);
        }
        userVm = userVmManager.saveOrUpdate(userVm);

        if(billing)
            accountGenerater.runUserVmAccount( userVmId, userVm.getBillType());

        List<UserLocalDisk> userLocalDisks=userLocalDiskManager.getByFilter("parentResourceId#EQUAL#"+userVmId);
        for(UserLocalDisk userLocalDisk:userLocalDisks){
            userLocalDisk.setStartBill(billing);
            userLocalDiskManager.saveOrUpdate(userLocalDisk);
        }

        List<UserBind> userBinds=userBindManager.getByFilter("parentResourceId#EQUAL#"+userVmId);
        for(UserBind userBind:userBinds){
            userBind.setStartBill(billing);
            userBindManager.saveOrUpdate(userBind);
        }

        return userVm;
    }

    @AuditLog(description = "设置计费开始与结束",type = "update")
    public UserDisk markBillingUserDisk(String userDiskId, boolean billing) {
        UserDisk userDisk = userDiskManager.getById(userDiskId);
        userDisk.setStartBill(billing);
        if(!billing){
            userDisk.setBillTime(null);
            userDisk.setActive(true);
        }
        userDisk = userDiskManager.saveOrUpdate(userDisk);
        if(billing)
            accountGenerater.runUserDiskAccount( userDiskId, userDisk.getBillType());
        return userDisk;
    }

    @AuditLog(description = "设置计费折扣",type = "update")
    public UserApp updateDiscountUserApp(String userAppId, double discount) {
        UserApp userApp = userAppManager.getById(userAppId);
        userApp.setDiscount(discount);
        return userAppManager.saveOrUpdate(userApp);
    }

    @AuditLog(description = "设置计费折扣",type = "update")
    public UserCaeApp updateDiscountUserCaeApp(String userCaeAppId, double discount) {
        UserCaeApp userCaeApp = userCaeAppManager.getById(userCaeAppId);
        userCaeApp.setDiscount(discount);
        return userCaeAppManager.saveOrUpdate(userCaeApp);
    }

    @AuditLog(description = "设置计费折扣",type = "update")
    public UserAppServer updateDiscountUserAppServer(String userAppServerId, double discount) {
        UserAppServer userAppServer = userAppServerManager.getById(userAppServerId);
        userAppServer.setDiscount(discount);
        return userAppServerManager.saveOrUpdate(userAppServer);
    }

    @AuditLog(description = "设置计费折扣",type = "update")
    public UserPhysicsServer updateDiscountUserPhysicsServer(String userPhysicsServerId, double discount) {
        UserPhysicsServer userPhysicsServer = userPhysicsServerManager.getById(userPhysicsServerId);
        userPhysicsServer.setDiscount(discount);
        return userPhysicsServerManager.saveOrUpdate(userPhysicsServer);
    }

    @AuditLog(description = "设置计费折扣",type = "update")
    public UserVm updateDiscountUserVm(String userVmId, double discount) {
        UserVm userVm = userVmManager.getById(userVmId);
        userVm.setDiscount(discount);
        return userVmManager.saveOrUpdate(userVm);
    }

    @AuditLog(description = "设置计费折扣",type = "update")
    public UserDisk updateDiscountUserDisk(String userDiskId, double discount) {
        UserDisk userDisk = userDiskManager.getById(userDiskId);
        userDisk.setDiscount(discount);
        return userDiskManager.saveOrUpdate(userDisk);
    }

    @AuditLog(description = "设置计费时间",type = "update")
    public UserApp updateBillTimeUserApp(String userAppId, Long billTime) {
        UserApp userApp = userAppManager.getById(userAppId);
        userApp.setBillTime(billTime);
        return userAppManager.saveOrUpdate(userApp);
    }



}

package com.norvalio.main.graphql.root;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.CloudOrder;
import com.norvalio.main.api.model.console.AppServer;
import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.api.model.external.ExternalOrder;
import com.norvalio.main.api.model.external.ExternalOrderResource;
import com.norvalio.main.api.model.external.resource.OrderAppServerModel;
import com.norvalio.main.api.model.external.resource.OrderCaeApp;
import com.norvalio.main.api.model.external.resource.OrderDisk;
import com.norvalio.main.api.model.paracloud.CaeApp;
import com.norvalio.main.api.model.paracloud.ParaCloud;
import com.norvalio.main.api.model.resource.UserApp;
import com.norvalio.main.api.model.resource.UserAppServer;
import com.norvalio.main.api.model.resource.UserBind;
import com.norvalio.main.api.model.resource.UserCaeApp;
import com.norvalio.main.api.model.resource.UserLocalDisk;
import com.norvalio.main.api.service.audit.AuditLog;
import com.norvalio.main.center.finance.AccountGenerater;
import com.norvalio.main.center.order.OrderService;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.billing.CloudOrderManager;
import com.norvalio.main.module.console.AppServerManager;
import com.norvalio.main.module.console.RdAppManager;
import com.norvalio.main.module.external.ExternalOrderManager;
import com.norvalio.main.module.external.ExternalOrderResourceManager;
import com.norvalio.main.module.external.resource.OrderAppServerModelManager;
import com.norvalio.main.module.external.resource.OrderCaeAppManager;
import com.norvalio.main.module.external.resource.OrderDiskManager;
import com.norvalio.main.module.paracloud.CaeAppManager;
import com.norvalio.main.module.paracloud.ParaCloudManager;
import com.norvalio.main.module.resource.UserAppManager;
import com.norvalio.main.module.resource.UserAppServerManager;
import com.norvalio.main.module.resource.UserBindManager;
import com.norvalio.main.module.resource.UserCaeAppManager;
import com.norvalio.main.module.resource.UserLocalDiskManager;
import com.norvalio.main.service.OperationLogService;
import com.norvalio.main.utils.CloudUtils;
import com.norvalio.main.utils.ParaOSHelper;
import com.norvalio.main.utils.StringUtil;

import graphql.kickstart.tools.GraphQLMutationResolver;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * GraphQL mutation handlers, among them those for binding resources to orders, billing settings,
 * and assigning, extending and removing CAE applications and application servers for users.
 */
@Component
public class MutationResolver implements GraphQLMutationResolver {

    @Lazy
    @Autowired
    private UserManager userManager;

    @Autowired
    private AppServerManager appServerManager;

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
    private UserAppServerManager userAppServerManager;

    @Autowired
    private CloudOrderManager cloudOrderManager;

    @Autowired
    private OrderService orderService;

    @Autowired
    private ParaCloudManager paraCloudManager;

    @Autowired
    private CaeAppManager caeAppManager;

    @Autowired
    private ParaOSHelper paraOSHelper;

    @Autowired
    private UserCaeAppManager userCaeAppManager;

    @Autowired
    private ExternalOrderManager externalOrderManager;

    @Autowired
    private OrderCaeAppManager orderCaeAppManager;

    @Autowired
    private OrderAppServerModelManager orderAppServerModelManager;

    @Autowired
    private OrderDiskManager orderDiskManager;

    @AuditLog(description = "为资源关联订单",type = "update")
    public ExternalOrder connectGroupOrderDisk(String groupDiskId, String orderDiskId) {
        List<ExternalOrderResource> externalOrderResources=externalOrderResourceManager.getByFilter("userResourceId#EQUAL#"+groupDiskId);
        ExternalOrderResource externalOrderResource=null;
        if(externalOrderResources.size()>0){
            externalOrderResource=externalOrderResources.get(0);
        }else{
            externalOrderResource=new ExternalOrderResource();
        }
        externalOrderResource.setOrderDetailId(orderDiskId);
        externalOrderResource.setUserResourceId(groupDiskId);
        externalOrderResource=externalOrderResourceManager.saveOrUpdate(externalOrderResource);
        OrderDisk orderDisk=orderDiskManager.getById(orderDiskId);
        List<ExternalOrderResource> orderResources=externalOrderResourceManager.getByFilter("orderDetailId#EQUAL#"+orderDiskId);
        orderDisk.setDeploy(orderResources.size());
        if(orderDisk.getDeploy()==0){
            orderDisk.setStatus("未部署");
        }else if(orderDisk.getDeploy().equals(orderDisk.getCounts())){
            orderDisk.setStatus("部署完成");
        }else if(orderDisk.getDeploy()<orderDisk.getCounts()){
            orderDisk.setStatus("部分部署");
        }
        orderDisk=orderDiskManager.saveOrUpdate(orderDisk);
        ExternalOrder externalOrder=externalOrderManager.getById(orderDisk.getExternalOrderId());
        return externalOrder;
    }

    @AuditLog(description = "设置计费时间",type = "update")
    public UserBind createUserBind(String userId,String parentResourceId, String bindPackageId, String billType) {
        User user=userManager.getById(userId);
        UserBind userLocalDisk=new UserBind();
        userLocalDisk.setBindPackageId(bindPackageId);
        userLocalDisk.setActive(true);
        userLocalDisk.setUserId(userId);
        userLocalDisk.setCreateTime(new Date());
        userLocalDisk.setDiscount(1.0);
        userLocalDisk.setBillTime(null);
        userLocalDisk.setBillType(billType);
        userLocalDisk.setParentResourceId(parentResourceId);
        userLocalDisk.setStartBill(false);
        userLocalDisk.setUpdateTime(new Date());
        userLocalDisk.setLastOrder(null);
        userLocalDisk.setTargetId(CloudUtils.isPublicCloudUser(user)?user.getId():user.getGroupId());
        return userBindManager.saveOrUpdate(userLocalDisk);
    }

    @AuditLog(description = "设置计费时间",type = "update")
    public UserBind updateUserBind(String userId,String parentResourceId, String bindPackageId, String billType) {
        UserBind userLocalDisk=new UserBind();
        List<UserBind> userBinds=userBindManager.getByFilter("parentResourceId#EQUAL#"+parentResourceId+"_&_bindPackageId#EQUAL#"+bindPackageId);
        if(userBinds.size()>0){
            userLocalDisk.setId(userBinds.get(0).getId());
        }
        User user=userManager.getById(userId);
        userLocalDisk.setBindPackageId(bindPackageId);
        userLocalDisk.setActive(true);
        userLocalDisk.setUserId(userId);
        userLocalDisk.setCreateTime(new Date());
        userLocalDisk.setDiscount(1.0);
        userLocalDisk.setBillTime(null);
        userLocalDisk.setBillType(billType);
        userLocalDisk.setParentResourceId(parentResourceId);
        userLocalDisk.setStartBill(false);
        userLocalDisk.setUpdateTime(new Date());
        userLocalDisk.setLastOrder(null);
        userLocalDisk.setTargetId(CloudUtils.isPublicCloudUser(user)?user.getId():user.getGroupId());
        userLocalDisk=userBindManager.saveOrUpdate(userLocalDisk);
        return userLocalDisk;
    }

    @AuditLog(description = "设置计费时间",type = "update")
    public UserBind deleteUserBind(String userBindId) {
        return userBindManager.delete(userBindId);
    }

    @AuditLog(description = "设置计费开始与结束",type = "update")
    public UserBind markBillingUserBind(String userBindId,boolean billing) {
        UserBind userBind=userBindManager.getById(userBindId);
        userBind.setStartBill(billing);
        if(!billing){
            userBind.setBillTime(null);
            userBind.setActive(true);
        }
        userBind=userBindManager.saveOrUpdate(userBind);
        if(billing){
            accountGenerater.runUserBindAccount(userBindId,userBind.getBillType());

        }
        return userBind;
    }

    @AuditLog(description = "设置计费折扣",type = "update")
    public UserBind updateDiscountUserBind(String userBindId,double discount) {
        UserBind userBind=userBindManager.getById(userBindId);
        userBind.setDiscount(discount);
        return userBindManager.saveOrUpdate(userBind);
    }

    @AuditLog(description = "设置计费时间",type = "update")
    public UserBind updateBillTimeUserBind(String userBindId,Long billTime) {
        UserBind userBind=userBindManager.getById(userBindId);
        userBind.setBillTime(billTime);
        return userBindManager.saveOrUpdate(userBind);
    }

    @AuditLog(description = "为用户分配CAE应用",type = "update")
    public User adminAssignUserCaeApp(String userId,String appId,Date expireTime,String billType) {
        User user=userManager.getById(userId);
        CaeApp caeApp=caeAppManager.getById(appId);
        UserCaeApp userCaeApp=null;
        List<UserCaeApp> userCaeApps=userCaeAppManager.getByFilter("userId#EQUAL#"+userId+"_&_appId#EQUAL#"+appId);
        if(userCaeApps.size()>0){
            userCaeApp=userCaeApps.get(0);
            CloudOrder order=updateCloudOrderTime("PRO02","request",user,billType,null,userCaeApp.getLastOrder(),appId,userCaeApp.getCreateTime(),userCaeApp.getExpireTime(),expireTime);
            userCaeApp.setBillType(billType);
            userCaeApp.setExpireTime(expireTime);
            userCaeApp.setUpdateTime(new Date());
            userCaeApp.setLastOrder(order.getId());
            userCaeApp=userCaeAppManager.saveOrUpdate(userCaeApp);
        }else{
            Integer hours=Math.toIntExact((expireTime.getTime()-System.currentTimeMillis())/3600000L);
            CloudOrder order=orderService.createOrder("PRO02","request",user,billType,hours,appId,null,0d,false,false);
            order=cloudOrderManager.saveOrUpdate(order);
            orderService.processOrder(order);
        }

        OperationLogService.createOperationLog(user.getUsername(), OperationLogService.Action.AUTH_OPE,"应用("+caeApp.getName()+")",true);
        return  user;
    }

    @AuditLog(description = "为用户组延期分配CAE应用",type = "update")
    public User adminExtensionUserCaeApp(String userId,String appId,Date expireTime,String billType) {
        List<UserCaeApp> userCaeApps=userCaeAppManager.getByFilter("userId#EQUAL#"+userId+"_&_appId#EQUAL#"+appId);
        Integer hours=0;
        if(userCaeApps.size()>0){
            hours=Math.toIntExact((expireTime.getTime()-userCaeApps.get(0).getExpireTime().getTime())/3600000L);
        }else{
            hours=Math.toIntExact((expireTime.getTime()-System.currentTimeMillis())/3600000L);
        }
        User user=userManager.getById(userId);
        CloudOrder order=orderService.createOrder("PRO02","extension",user,billType,hours,appId,null,0d,false,false);
        order=cloudOrderManager.saveOrUpdate(order);
        orderService.processOrder(order);
        return  user;
    }

    @AuditLog(description = "为用户祛除应用",type = "update")
    public User adminUnassignUserCaeApp(String userId,String appId) {
        User user=userManager.getById(userId);
        CaeApp caeApp=caeAppManager.getById(appId);
        ParaCloud server=paraCloudManager.getById(caeApp.getParaCloudId());//参数云
        ParaOSHelper.LoginBean bean = paraOSHelper.loginParaOS(server, server.getUsername(), server.getPassword());
        if (bean != null) {
            ParaOSHelper.NomalResult result = paraOSHelper.unassignApp(server, bean.getAtoken(), caeApp.getRemoteId(), user.getUsername());
            if (result == null) {
                return null;
            }
            if (!result.isSuccess()) {

                return null;
            }
            List<UserCaeApp> userCaeApps=userCaeAppManager.getByFilter("userId#EQUAL#"+userId+"_&_appId#EQUAL#"+appId);
            for (UserCaeApp userCaeApp:
                    userCaeApps) {
                List<ExternalOrderResource> externalOrderResources=externalOrderResourceManager.getByFilter("userResourceId#EQUAL#"+userCaeApp.getId());
                externalOrderResourceManager.deleteAll(externalOrderResources);
            }
            OperationLogService.createOperationLog(user.getUsername(), OperationLogService.Action.UNAUTH_OPE,"应用("+caeApp.getName()+")",true);
            userCaeAppManager.deleteAll(userCaeApps);
        }
        return  user;
    }

    @AuditLog(description = "为资源关联订单",type = "update")
    public ExternalOrder connectOrderCaeApp(String userCaeAppId, String orderCaeAppId) {
        List<ExternalOrderResource> externalOrderResources=externalOrderResourceManager.getByFilter("userResourceId#EQUAL#"+userCaeAppId);
        ExternalOrderResource externalOrderResource=null;
        if(externalOrderResources.size()>0){
            externalOrderResource=externalOrderResources.get(0);
        }else{
            externalOrderResource=new ExternalOrderResource();
        }
        externalOrderResource.setOrderDetailId(orderCaeAppId);
        externalOrderResource.setUserResourceId(userCaeAppId);
        externalOrderResource=externalOrderResourceManager.saveOrUpdate(externalOrderResource);
        OrderCaeApp orderCaeApp=orderCaeAppManager.getById(orderCaeAppId);
        List<ExternalOrderResource> orderResources=externalOrderResourceManager.getByFilter("orderDetailId#EQUAL#"+orderCaeAppId);
        orderCaeApp.setDeploy(orderResources.size());
        if(orderCaeApp.getDeploy()==0){
            orderCaeApp.setStatus("未部署");
        }else if(orderCaeApp.getDeploy().equals(orderCaeApp.getCounts())){
            orderCaeApp.setStatus("部署完成");
        }else if(orderCaeApp.getDeploy()<orderCaeApp.getCounts()){
            orderCaeApp.setStatus("部分部署");
        }
        orderCaeApp=orderCaeAppManager.saveOrUpdate(orderCaeApp);
        ExternalOrder externalOrder=externalOrderManager.getById(orderCaeApp.getExternalOrderId());
        return externalOrder;
    }

    @AuditLog(description = "为用户分配应用服务器",type = "update")
    public User adminAssignUserAppServer(String userId,String appServerId,Date expireTime,String billType) {
        User user=userManager.getById(userId);
        UserAppServer userAppServer=null;
        List<UserAppServer> userAppServers=userAppServerManager.getByFilter("userId#EQUAL#"+userId+"_&_appServerId#EQUAL#"+appServerId);
        if(userAppServers.size()>0){
            userAppServer=userAppServers.get(0);
            CloudOrder order=updateCloudOrderTime("PRO04","request",user,billType,null,userAppServer.getLastOrder(),appServerId,userAppServer.getCreateTime(),userAppServer.getExpireTime(),expireTime);

            userAppServer.setBillType(billType);
            userAppServer.setExpireTime(expireTime);
            userAppServer.setUpdateTime(new Date());
            userAppServer.setLastOrder(order.getId());
            userAppServer=userAppServerManager.saveOrUpdate(userAppServer);
            List<RdApp> rdApps=rdAppManager.getByFilter("appServerId#EQUAL#"+appServerId);
            List<UserApp> userApps=userAppManager.getByFilter("appId#IN#"+ StringUtil.join(rdApps.stream().map(m->m.getId()).collect(Collectors.toList())));
            for (UserApp ua:
                    userApps) {
                ua.setActive(true);
                ua.setExpireTime(expireTime);

                userAppManager.saveOrUpdate(ua);
            }
        }else{
            Integer hours=Math.toIntExact((expireTime.getTime()-System.currentTimeMillis())/3600000L);
            CloudOrder order=orderService.createOrder("PRO04","request",user,billType,hours,appServerId,null,0d,false,false);
            order=cloudOrderManager.saveOrUpdate(order);
            orderService.processOrder(order);
        }
        AppServer appServer=appServerManager.getById(appServerId);
        OperationLogService.createOperationLog(user.getUsername(), OperationLogService.Action.AUTH_OPE,"应用服务器("+appServer.getName()+")",true);

        return  user;
    }

    @AuditLog(description = "为用户组延期分配应用服务器",type = "update")
    public User adminExtensionUserAppServer(String userId,String appServerId,Date expireTime,String billType) {
        List<UserAppServer> userAppServers=userAppServerManager.getByFilter("userId#EQUAL#"+userId+"_&_appServerId#EQUAL#"+appServerId);
        Integer hours=0;
        if(userAppServers.size()>0){
            hours=Math.toIntExact((expireTime.getTime()-userAppServers.get(0).getExpireTime().getTime())/3600000L);
        }else{
            hours=Math.toIntExact((expireTime.getTime()-System.currentTimeMillis())/3600000L);
        }
        User user=userManager.getById(userId);
        CloudOrder order=orderService.createOrder("PRO04","extension",user,billType,hours,appServerId,null,0d,false,false);
        order=cloudOrderManager.saveOrUpdate(order);
        orderService.processOrder(order);
        return  user;
    }

    @AuditLog(description = "为用户祛除应用服务器",type = "update")
    public User adminUnassignUserAppServer(String userId,String appServerId) {
        User user=userManager.getById(userId);
        List<UserAppServer> userAppServers=userAppServerManager.getByFilter("userId#EQUAL#"+userId+"_&_appServerId#EQUAL#"+appServerId);
        for (UserAppServer userAppServer:
                userAppServers) {
            List<ExternalOrderResource> externalOrderResources=externalOrderResourceManager.getByFilter("userResourceId#EQUAL#"+userAppServer.getId());
            externalOrderResourceManager.deleteAll(externalOrderResources);

            List<UserLocalDisk> userLocalDisks=userLocalDiskManager.getByFilter("parentResourceId#EQUAL#"+userAppServer.getId());
            userLocalDiskManager.deleteAll(userLocalDisks);

            List<UserBind> userBinds=userBindManager.getByFilter("parentResourceId#EQUAL#"+userAppServer.getId());
            userBindManager.deleteAll(userBinds);
        }

        AppServer appServer=appServerManager.getById(appServerId);
        OperationLogService.createOperationLog(user.getUsername(), OperationLogService.Action.UNAUTH_OPE,"应用服务器("+appServer.getName()+")",true);
        userAppServerManager.deleteAll(userAppServers);
        return  user;
    }

    @AuditLog(description = "为资源关联订单",type = "update")
    public ExternalOrder connectOrderAppServer(String userAppServerId, String orderAppServerId) {
        List<ExternalOrderResource> externalOrderResources=externalOrderResourceManager.getByFilter("userResourceId#EQUAL#"+userAppServerId);
        ExternalOrderResource externalOrderResource=null;
        if(externalOrderResources.size()>0){
            externalOrderResource=externalOrderResources.get(0);
        }else{
            externalOrderResource=new ExternalOrderResource();
        }
        externalOrderResource.setOrderDetailId(orderAppServerId);
        externalOrderResource.setUserResourceId(userAppServerId);
        externalOrderResource=externalOrderResourceManager.saveOrUpdate(externalOrderResource);
        OrderAppServerModel orderAppServerModel=orderAppServerModelManager.getById(orderAppServerId);
        List<ExternalOrderResource> orderResources=externalOrderResourceManager.getByFilter("orderDetailId#EQUAL#"+orderAppServerId);
        orderAppServerModel.setDeploy(orderResources.size());
        if(orderAppServerModel.getDeploy()==0){
            orderAppServerModel.setStatus("未部署");
        }else if(orderAppServerModel.getDeploy().equals(orderAppServerModel.getCounts())){
            orderAppServerModel.setStatus("部署完成");
        }else if(orderAppServerModel.getDeploy()<orderAppServerModel.getCounts()){
            orderAppServerModel.setStatus("部分部署");
        }
        orderAppServerModel=orderAppServerModelManager.saveOrUpdate(orderAppServerModel);
        ExternalOrder externalOrder=externalOrderManager.getById(orderAppServerModel.getExternalOrderId());
        return externalOrder;
    }

}

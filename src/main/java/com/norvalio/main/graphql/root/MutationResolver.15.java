package com.norvalio.main.graphql.root;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.CloudOrder;
import com.norvalio.main.api.model.common.AccessMode;
import com.norvalio.main.api.model.common.Message;
import com.norvalio.main.api.model.console.AppServer;
import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.api.model.console.VirtualMachine;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.external.ExternalOrder;
import com.norvalio.main.api.model.external.ExternalOrderResource;
import com.norvalio.main.api.model.external.resource.OrderVm;
import com.norvalio.main.api.model.paracloud.CaeApp;
import com.norvalio.main.api.model.protal.Documents;
import com.norvalio.main.api.model.resource.UserAuthorize;
import com.norvalio.main.api.model.resource.UserBind;
import com.norvalio.main.api.model.resource.UserLocalDisk;
import com.norvalio.main.api.model.resource.UserVm;
import com.norvalio.main.api.service.audit.AuditLog;
import com.norvalio.main.center.order.OrderService;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.billing.CloudOrderManager;
import com.norvalio.main.module.common.MessageManager;
import com.norvalio.main.module.console.AppServerManager;
import com.norvalio.main.module.console.RdAppManager;
import com.norvalio.main.module.console.VirtualMachineManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.external.ExternalOrderManager;
import com.norvalio.main.module.external.ExternalOrderResourceManager;
import com.norvalio.main.module.external.resource.OrderVmManager;
import com.norvalio.main.module.paracloud.CaeAppManager;
import com.norvalio.main.module.protal.DocumentsManager;
import com.norvalio.main.module.resource.UserAuthorizeManager;
import com.norvalio.main.module.resource.UserBindManager;
import com.norvalio.main.module.resource.UserLocalDiskManager;
import com.norvalio.main.module.resource.UserVmManager;
import com.norvalio.main.service.OperationLogService;
import com.norvalio.main.utils.DoucmentsUtil;
import com.norvalio.main.utils.StringUtil;
import com.norvalio.main.utils.WiseOSHelper;

import graphql.kickstart.tools.GraphQLMutationResolver;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class MutationResolver implements GraphQLMutationResolver {

    private static final Logger logger = LoggerFactory.getLogger(MutationResolver.class);

    @Autowired
    private MessageManager messageManager;

    @Lazy
    @Autowired
    private UserManager userManager;

    @Autowired
    private WiseServerManager wiseServerManager;

    @Autowired
    private AppServerManager appServerManager;

    @Autowired
    private WiseOSHelper wiseOSHelper;

    @Autowired
    private UserLocalDiskManager userLocalDiskManager;

    @Autowired
    private UserBindManager userBindManager;

    @Autowired
    private ExternalOrderResourceManager externalOrderResourceManager;

    @Autowired
    private RdAppManager rdAppManager;

    @Autowired
    private UserVmManager userVmManager;

    @Autowired
    private VirtualMachineManager virtualMachineManager;

    @Autowired
    private CloudOrderManager cloudOrderManager;

    @Autowired
    private UserAuthorizeManager userAuthorizeManager;

    @Autowired
    private OrderService orderService;

    @Autowired
    private DocumentsManager documentsManager;

    @Autowired
    private CaeAppManager caeAppManager;

    @Autowired
    private ExternalOrderManager externalOrderManager;

    @Autowired
    private OrderVmManager orderVmManager;

    @AuditLog(description = "为用户分配虚拟机", type = "update")
    public User adminAssignUserVm(String userId, String vmId, Date expireTime, String billType){
        User user = userManager.getById(userId);
        UserVm userVm = null;
        List<UserVm> userVms = userVmManager.getByFilter("userId#EQUAL#"+userId+"_&_vmId#EQUAL#"+vmId);
        if(userVms.size() > 0){    //更新时间
            userVm = userVms.get(0);

            CloudOrder order = updateCloudOrderTime("PRO03",
                    "request",
                    user,
                    billType,
                    null,
                    userVm.getLastOrder(),
                    userVm.getVmId(),
                    userVm.getCreateTime(),
                    userVm.getExpireTime(),
                    expireTime);

            userVm.setExpireTime(expireTime);

            userVm.setUpdateTime(new Date());
            userVm.setBillType(billType);
            userVm.setLastOrder(order.getId());
            userVm = userVmManager.saveOrUpdate(userVm);

            VirtualMachine virtualMachine = virtualMachineManager.getById(vmId);
            WiseServer  wiseServer = wiseServerManager.getById(virtualMachine.getWiseServerId());
            //登录主控
            WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, wiseServer, wiseServer.getUsername(), wiseServer.getPassword());
            //创建任务
            if(bean != null){
                wiseOSHelper.submitVmExtensionRequest(AccessMode.MANAGE,wiseServer,bean.getAtoken(),vmId,expireTime);
            }
            OperationLogService.createOperationLog(user.getUsername(), OperationLogService.Action.AUTH_OPE, "虚拟机(" + virtualMachine.getName() + ")", true);
        }else{
            //根据过期时间来取小时数
            Integer hours = Math.toIntExact((expireTime.getTime() - System.currentTimeMillis()) / (1000 * 60 * 60));
            //创建订单
            CloudOrder order = orderService.createOrder(
                    "PRO03",
                    "reassign",
                    user,
                    billType,
                    hours,
                    vmId,
                    null,
                    0d,
                    false,
                    false);
            order = cloudOrderManager.saveOrUpdate(order);
            orderService.processOrder(order);
        }
        return user;
    }

    @AuditLog(description = "为用户组延期分配应用服务器", type = "update")
    public User adminExtensionUserVm(String userId, String vmId, Date expireTime, String billType){
        //根据过期时间来取小时数
        List<UserVm> userVms = userVmManager.getByFilter("userId#EQUAL#"+userId+"_&_vmId#EQUAL#"+vmId);
        Integer hours = 0;
        if (userVms.size()>0){
            hours = Math.toIntExact((expireTime.getTime() - userVms.get(0).getExpireTime().getTime()) / (1000 * 60 * 60));
        }else {
            hours = Math.toIntExact((expireTime.getTime() - System.currentTimeMillis()) / (1000 * 60 * 60));
        }

        User user = userManager.getById(userId);
        //创建订单
        CloudOrder order = orderService.createOrder(
                "PRO03",
                "extension",
                user,
                billType,
                hours,
                vmId,
                null,
                0d,
                false,
                false);

        order = cloudOrderManager.saveOrUpdate(order);
        orderService.processOrder(order);

        return user;
    }

    @AuditLog(description = "为用户移除桌面", type = "update")
    public User adminUnassignUserVm(String userId, String vmId){
        User user = userManager.getById(userId);
        List<UserVm> userVms = userVmManager.getByFilter("userId#EQUAL#"+userId+"_&_vmId#EQUAL#"+vmId);
        for (UserVm userVm:userVms){
            List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("userResourceId#EQUAL#" + userVm.getId());
            externalOrderResourceManager.deleteAll(externalOrderResources);
            List<UserLocalDisk> userLocalDisks = userLocalDiskManager.getByFilter("parentResourceId#EQUAL#" + userVm.getId());
            userLocalDiskManager.deleteAll(userLocalDisks);
            List<UserBind> userBinds = userBindManager.getByFilter("parentResourceId#EQUAL#" + userVm.getId());
            userBindManager.deleteAll(userBinds);
        }
        userVmManager.deleteAll(userVms);
        // 删除本地虚拟机
        VirtualMachine machine = virtualMachineManager.getById(vmId);
        WiseServer server =wiseServerManager.getById(machine.getWiseServerId());
        WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, server, user.getUsername(), user.getPlatpwd());
        if (bean!=null) {
            WiseOSHelper.VmOfflineRequestResult result = wiseOSHelper.submitVmOfflineRequest(AccessMode.MANAGE, server, bean.getAtoken(), vmId);
            if (result==null){
                logger.error("尽力移除用户 {} 桌面 {}，提交失败", user.getUsername(), machine.getName());
            } else {
                if (!result.isSuccess()) {
                    logger.error("尽力移除用户 {} 桌面 {}，提交失败", user.getUsername(), machine.getName());
                } else {
                    virtualMachineManager.delete(vmId);
                    logger.info("尽力移除用户 {} 桌面 {} 成功！", user.getUsername(), machine.getName());
                }
            }
        }
        OperationLogService.createOperationLog(user.getUsername(), OperationLogService.Action.UNAUTH_OPE, "桌面(" + machine.getName() + ")", true);
        return user;
    }

    @AuditLog(description = "为资源关联订单", type = "update")
    public ExternalOrder connectOrderVm(String userVmId, String orderVmId){
        //通过userVmId找到对应的关联数据，然后进行订单的修复
        List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("userResourceId#EQUAL#"+userVmId);
        ExternalOrderResource externalOrderResource = null;
        if(externalOrderResources.size() > 0){
            externalOrderResource = externalOrderResources.get(0);
        }else {
            externalOrderResource = new ExternalOrderResource();
        }
        externalOrderResource.setOrderDetailId(orderVmId);
        externalOrderResource.setUserResourceId(userVmId);
        externalOrderResource = externalOrderResourceManager.saveOrUpdate(externalOrderResource);

        //OrderVm修改相关内容
        OrderVm orderVm = orderVmManager.getById(orderVmId);
        List<ExternalOrderResource> orderResources = externalOrderResourceManager.getByFilter("orderDetailId#EQUAL#"+orderVmId);
        orderVm.setDeploy(orderResources.size());
        if(orderVm.getDeploy() == 0){
            orderVm.setStatus("未部署");
        }else if(orderVm.getDeploy().equals(orderVm.getCounts())){
            orderVm.setStatus("部署完成");
        }else if(orderVm.getDeploy() < orderVm.getCounts()){
            orderVm.setStatus("部分部署");
        }
        orderVm = orderVmManager.saveOrUpdate(orderVm);

        ExternalOrder externalOrder = externalOrderManager.getById(orderVm.getExternalOrderId());

        //关联的虚拟机修改模板
        UserVm userVm = userVmManager.getById(userVmId);
        VirtualMachine virtualMachine = virtualMachineManager.getById(userVm.getVmId());
        virtualMachine.setTemplateId(orderVm.getTemplateId());
        virtualMachine = virtualMachineManager.saveOrUpdate(virtualMachine);
        return externalOrder;
    }

    @AuditLog(description = "为虚拟机设置模板", type = "update")
    public VirtualMachine setVmTemplate(String vmId, String templateId){
        VirtualMachine virtualMachine = virtualMachineManager.getById(vmId);
        virtualMachine.setTemplateId(templateId);
        virtualMachine = virtualMachineManager.saveOrUpdate(virtualMachine);
        return virtualMachine;
    }

    @AuditLog(description = "创建documents", type = "update")
    public Documents createDocuments(Documents documents){
        if (documents.getParentId().equals("0")) {
            String documentsPath = DoucmentsUtil.generateDocumentsPath(null);
            documents.setDocumentsPath(documentsPath);
        }else {
            Documents parentDoc = documentsManager.getById(documents.getParentId());
            String documentsPath = DoucmentsUtil.generateDocumentsPath(parentDoc);
            documents.setDocumentsPath(documentsPath);
        }
        return documentsManager.saveOrUpdate(documents);
    }

    @AuditLog(description = "删除documents", type = "update")
    public List<Documents> deleteDocuments(String documentsId){
        Documents documents = documentsManager.getById(documentsId);
        List<Documents> documentsList = documentsManager.getByFilter("documentsPath#LIKE#%"+documents.getDocumentsPath()+"%");
        documentsManager.deleteAll(documentsList);
        return documentsManager.findAll();
    }

    @AuditLog(description = "更新documents", type = "update")
    public Documents updateDocuments(Documents documents){
        Documents newDocuments = documentsManager.copyUpdateProps(documents);
        return documentsManager.saveOrUpdate(newDocuments);
    }

    @AuditLog(description = "更改信息读取状态", type = "update")
    public Message markMessageAsRead(String msgId){
        return messageManager.updateMessageComplete(msgId);
    }

    @AuditLog(description = "更改信息读取状态", type = "update")
    public List<Message> markAllMessageAsRead(List<String> msgIds){
        List<Message> result = new ArrayList<>();
        for (String msgId : msgIds) {
            result.add(messageManager.updateMessageComplete(msgId));
        }
        return result;
    }

    @AuditLog(description = "创建用户授权", type = "update")
    public UserAuthorize createUserAuthorize(UserAuthorize userAuthorize) {
        return userAuthorizeManager.saveOrUpdate(userAuthorize);
    }


    @AuditLog(description = "删除用户授权", type = "update")
    public UserAuthorize deleteUserAuthorize(String userAuthorizeId) {
        return userAuthorizeManager.delete(userAuthorizeId);
    }

    @AuditLog(description = "更新用户授权", type = "update")
    public List<UserAuthorize> updateUserAuthorizes(List<String> resourceIds, String userId, String platType, Boolean isPrivate){
        List<UserAuthorize> userAuthorizes = userAuthorizeManager.getByFilter("userId#EQUAL#" + userId + "_&_isPrivate#EQUAL#" + isPrivate + "_&_platType#EQUAL#"+platType);
        List<String> resourceIdsBefore = userAuthorizes.stream().map(i->(i.getResId())).collect(Collectors.toList());
        String resourceIdsStrBefore = StringUtil.join(resourceIdsBefore);
        User user = userManager.getById(userId);
        for (String resourceId : resourceIds){
            if (resourceId.startsWith("WISEOS") && resourceIdsStrBefore.indexOf(resourceId.substring(7)) == -1){
                OperationLogService.createOperationLog(user.getUsername(), OperationLogService.Action.AUTH_OPE, "WISEOS", true);
            }
            if (resourceId.startsWith("PARAOS") && resourceIdsStrBefore.indexOf(resourceId.substring(7)) == -1){
                OperationLogService.createOperationLog(user.getUsername(), OperationLogService.Action.AUTH_OPE, "PARAOS", true);
            }
            if (resourceId.startsWith("APPSERVER") && resourceIdsStrBefore.indexOf(resourceId.substring(10)) == -1){
                AppServer appServer = appServerManager.getById(resourceId.substring(10));
                OperationLogService.createOperationLog(user.getUsername(), OperationLogService.Action.AUTH_OPE, "应用服务器(" + appServer.getName() + ")", true);
            }
            if (resourceId.startsWith("CADAPP") && resourceIdsStrBefore.indexOf(resourceId.substring(7)) == -1){
                RdApp rdApp = rdAppManager.getById(resourceId.substring(7));
                OperationLogService.createOperationLog(user.getUsername(), OperationLogService.Action.AUTH_OPE, "应用(" + rdApp.getName() + ")", true);
            }
            if (resourceId.startsWith("CAEAPP") && resourceIdsStrBefore.indexOf(resourceId.substring(7)) == -1){
                CaeApp caeApp = caeAppManager.getById(resourceId.substring(7));
                OperationLogService.createOperationLog(user.getUsername(), OperationLogService.Action.AUTH_OPE, "应用(" + caeApp.getName() + ")", true);
            }
        }
        for (UserAuthorize userAuthorize : userAuthorizes){
            String resId  = userAuthorize.getResId();
            String resType = userAuthorize.getResType();
            String newResIds = StringUtil.join(resourceIds);
            if (newResIds.indexOf(resId) == -1){
                if (resType.compareToIgnoreCase("wiseos") == 0){
                    OperationLogService.createOperationLog(user.getUsername(), OperationLogService.Action.UNAUTH_OPE, "WISEOS", true);
                }
                if (resType.compareToIgnoreCase("paraos") == 0){
                    OperationLogService.createOperationLog(user.getUsername(), OperationLogService.Action.UNAUTH_OPE, "PARAOS", true);
                }
                if (resType.compareToIgnoreCase("appServer") == 0){
                    AppServer appServer = appServerManager.getById(resId);
                    if (appServer != null) {
                        OperationLogService.createOperationLog(user.getUsername(), OperationLogService.Action.UNAUTH_OPE, "应用服务器(" + appServer.getName() + ")", true);
                    }
                }
                if (resType.compareToIgnoreCase("cadApp") == 0){
                    RdApp rdApp = rdAppManager.getById(resId);
                    if (rdApp != null) {
                        OperationLogService.createOperationLog(user.getUsername(), OperationLogService.Action.UNAUTH_OPE, "应用(" + rdApp.getName() + ")", true);
                    }
                }
                if (resType.compareToIgnoreCase("caeApp") == 0){
                    CaeApp caeApp = caeAppManager.getById(resId);
                    if (caeApp != null) {
                        OperationLogService.createOperationLog(user.getUsername(), OperationLogService.Action.UNAUTH_OPE, "应用(" + caeApp.getName() + ")", true);
                    }
                }
            }
        }
        userAuthorizeManager.deleteAll(userAuthorizes);
        for (String resourceId : resourceIds){
            UserAuthorize userAuthorize = new UserAuthorize();
            userAuthorize.setUserId(userId);
            userAuthorize.setIsPrivate(isPrivate);
            userAuthorize.setCreateTime(new Date());
            userAuthorize.setUpdateTime(new Date());
            if (resourceId.startsWith("WISEOS")){
                userAuthorize.setResId(resourceId.substring(7));
                userAuthorize.setPlatType("wiseos");
                userAuthorize.setResType("wiseos");
            }
            if (resourceId.startsWith("APPSERVER")){
                userAuthorize.setResId(resourceId.substring(10));
                userAuthorize.setPlatType("wiseos");
                userAuthorize.setResType("appServer");
            }
            if (resourceId.startsWith("CADAPP")){
                userAuthorize.setResId(resourceId.substring(7));
                userAuthorize.setPlatType("wiseos");
                userAuthorize.setResType("cadApp");
            }
            if (resourceId.startsWith("PARAOS")){
                userAuthorize.setResId(resourceId.substring(7));
                userAuthorize.setPlatType("paraos");
                userAuthorize.setResType("paraos");
            }
            if (resourceId.startsWith("CAEAPP")){
                userAuthorize.setResId(resourceId.substring(7));
                userAuthorize.setPlatType("paraos");
                userAuthorize.setResType("caeApp");
            }
            userAuthorizeManager.saveOrUpdate(userAuthorize);
        }
        return userAuthorizeManager.getByFilter("userId#EQUAL#" + userId);
    }

}

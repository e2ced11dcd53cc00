package com.norvalio.main.graphql.root;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.CloudOrder;
import com.norvalio.main.api.model.common.AccessMode;
import com.norvalio.main.api.model.console.PhysicsServer;
import com.norvalio.main.api.model.console.PhysicsServerPool;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.external.ExternalOrder;
import com.norvalio.main.api.model.external.ExternalOrderResource;
import com.norvalio.main.api.model.external.resource.OrderDisk;
import com.norvalio.main.api.model.external.resource.OrderPhysicsServerModel;
import com.norvalio.main.api.model.resource.UserBind;
import com.norvalio.main.api.model.resource.UserLocalDisk;
import com.norvalio.main.api.model.resource.UserPhysicsServer;
import com.norvalio.main.api.service.audit.AuditLog;
import com.norvalio.main.center.order.OrderService;
import com.norvalio.main.center.product.wiseDisk.actions.RequestWiseDiskAction;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.billing.CloudOrderManager;
import com.norvalio.main.module.console.PhysicsServerManager;
import com.norvalio.main.module.console.PhysicsServerPoolManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.external.ExternalOrderManager;
import com.norvalio.main.module.external.ExternalOrderResourceManager;
import com.norvalio.main.module.external.resource.OrderDiskManager;
import com.norvalio.main.module.external.resource.OrderPhysicsServerModelManager;
import com.norvalio.main.module.resource.UserBindManager;
import com.norvalio.main.module.resource.UserLocalDiskManager;
import com.norvalio.main.module.resource.UserPhysicsServerManager;
import com.norvalio.main.service.OperationLogService;
import com.norvalio.main.utils.StringUtil;
import com.norvalio.main.utils.WiseOSHelper;

import graphql.kickstart.tools.GraphQLMutationResolver;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class MutationResolver implements GraphQLMutationResolver {

    private static final Logger logger = LoggerFactory.getLogger(MutationResolver.class);

    @Lazy
    @Autowired
    private UserManager userManager;
    @Autowired
    private WiseServerManager wiseServerManager;
    @Autowired
    private WiseOSHelper wiseOSHelper;
    @Autowired
    private UserLocalDiskManager userLocalDiskManager;
    @Autowired
    private UserBindManager userBindManager;
    @Autowired
    private ExternalOrderResourceManager externalOrderResourceManager;
    @Autowired
    private UserPhysicsServerManager userPhysicsServerManager;
    @Autowired
    private CloudOrderManager cloudOrderManager;
    @Autowired
    private OrderService orderService;
    @Autowired
    private PhysicsServerManager physicsServerManager;
    @Autowired
    private PhysicsServerPoolManager physicsServerPoolManager;
    @Autowired
    private ExternalOrderManager externalOrderManager;
    @Autowired
    private OrderPhysicsServerModelManager orderPhysicsServerModelManager;
    @Autowired
    private OrderDiskManager orderDiskManager;

    @AuditLog(description = "为用户分配物理服务器", type = "update")
    public User adminAssignUserPhysicsServer(String userId, String appServerId, Date expireTime, String billType) {
        User user = userManager.getById(userId);
        UserPhysicsServer userPhysicsServer = null;
        List<UserPhysicsServer> userPhysicsServers = userPhysicsServerManager.getByFilter("userId#EQUAL#" + userId + "_&_appServerId#EQUAL#" + appServerId);
        if (userPhysicsServers.size() > 0) {
            // 重新来修改用户的物理服务器
            userPhysicsServer = userPhysicsServers.get(0);
            CloudOrder order = updateCloudOrderTime("PRO08", "request", user, billType, null, userPhysicsServer.getLastOrder(), appServerId, userPhysicsServer.getCreateTime(), userPhysicsServer.getExpireTime(), expireTime);
            userPhysicsServer.setBillType(billType);
            userPhysicsServer.setExpireTime(expireTime);
            userPhysicsServer.setUpdateTime(new Date());
            userPhysicsServer.setLastOrder(order.getId());
            userPhysicsServer = userPhysicsServerManager.saveOrUpdate(userPhysicsServer);
        } else {
            // 代表为是首次申请
            Integer hours = Math.toIntExact((expireTime.getTime() - System.currentTimeMillis()) / (1000 * 60 * 60));
            CloudOrder order = orderService.createOrder("PRO08", "request", user, billType, hours, appServerId, null, 0.0, false, false);
            order = cloudOrderManager.saveOrUpdate(order);
            orderService.processOrder(order);
        }

        PhysicsServer physicsServer = physicsServerManager.getById(appServerId);
        OperationLogService.createOperationLog(user.getUsername(), OperationLogService.Action.AUTH_OPE, "物理服务器(" + physicsServer.getHostName() + ")", true);
        return user;
    }

    @AuditLog(description = "为用户组延期分配物理服务器", type = "update")
    public User adminExtensionUserPhysicsServer(String userId, String appServerId, Date expireTime, String billType) {
        List<UserPhysicsServer> userPhysicsServers = userPhysicsServerManager.getByFilter("userId#EQUAL#" + userId + "_&_appServerId#EQUAL#" + appServerId);
        Integer hours = 0;
        if (userPhysicsServers.size() > 0) {
            hours = Math.toIntExact((expireTime.getTime() - userPhysicsServers.get(0).getExpireTime().getTime()) / (1000 * 60 * 60));
        } else {
            hours = Math.toIntExact((expireTime.getTime() - System.currentTimeMillis()) / (1000 * 60 * 60));
        }
        User user = userManager.getById(userId);
        CloudOrder order = orderService.createOrder("PRO08", "extension", user, billType, hours, appServerId, null, 0.0, false, false);
        order = cloudOrderManager.saveOrUpdate(order);
        orderService.processOrder(order);
        return user;
    }

    @AuditLog(description = "为用户祛除物理服务器", type = "update")
    public User adminUnassignUserPhysicsServer(String userId, String appServerId) {
        /**
         * 1.  先把所有用户对这个appServerid进行does的删除
         * 2.  调用wiseos去除用户权限
         */

        User user = userManager.getById(userId);
        List<UserPhysicsServer> userPhysicsServers = userPhysicsServerManager.getByFilter("userId#EQUAL#" + userId + "_&_appServerId#EQUAL#" + appServerId);
        for(UserPhysicsServer userPhysicsServer:userPhysicsServers) {
            List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("userResourceId#EQUAL#" + userPhysicsServer.getId());
            externalOrderResourceManager.deleteAll(externalOrderResources);
            List<UserLocalDisk> userLocalDisks = userLocalDiskManager.getByFilter("parentResourceId#EQUAL#" + userPhysicsServer.getId());
            userLocalDiskManager.deleteAll(userLocalDisks);
            List<UserBind> userBinds = userBindManager.getByFilter("parentResourceId#EQUAL#" + userPhysicsServer.getId());
            userBindManager.deleteAll(userBinds);
        }
        userPhysicsServerManager.deleteAll(userPhysicsServers);
        PhysicsServer physicsServer = physicsServerManager.getById(appServerId);
        WiseServer server = wiseServerManager.getById(physicsServer.getWiseServerId());
        PhysicsServerPool physicsServerPool = physicsServerPoolManager.getById(physicsServer.getPoolId());
        WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, server, server.getUsername(), server.getPassword());
        if (bean == null) {
            logger.error("WiseServer {} 登录失败，不能进行用户的同步！", server.getManagement());
        } else {
            wiseOSHelper.mantainPoolUser(AccessMode.MANAGE, server, bean.getAtoken(), physicsServerPool, user.getUsername(), false);
        }
        OperationLogService.createOperationLog(user.getUsername(), OperationLogService.Action.UNAUTH_OPE, "物理服务器(" + physicsServer.getHostName() + ")", true);

        return user;
    }

    @AuditLog(description = "为用户分配物理服务器", type = "update")
    public User assignUserPhysicsServer(String userId, String appServerId) {
        /**
         * 1.  成功为用户分配了云桌面服务器则需要进行相应的处理
         * 2.  首先判断当前用户是否已经有当前的物理云桌面服务器则直接跳过
         */
        User user = userManager.getById(userId);
        List<UserPhysicsServer> checkUserPhysicsServers = userPhysicsServerManager.getByFilter("appServerId#EQUAL#" + appServerId + "_&_userId#EQUAL#" + userId);
        if (checkUserPhysicsServers.size() > 0) {
            return user;
        }

        PhysicsServer physicsServer = physicsServerManager.getById(appServerId);
        WiseServer server = wiseServerManager.getById(physicsServer.getWiseServerId());
        PhysicsServerPool physicsServerPool = physicsServerPoolManager.getById(physicsServer.getPoolId());
        WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, server, server.getUsername(), server.getPassword());
        if (bean != null) {
            // 登录成功的话把用户加入资源池
            WiseOSHelper.NomalResult result = wiseOSHelper.mantainPoolUser(AccessMode.MANAGE, server, bean.getAtoken(), physicsServerPool, user.getUsername(), true);
            if (result != null && result.isSuccess()) {
                // 然后把这台物理服务器分配给当前的用户
                List<UserPhysicsServer> userPhysicsServers = userPhysicsServerManager.getByFilter("appServerId#EQUAL#" + appServerId + "_&_targetId#EQUAL#" + user.getGroupId());
                UserPhysicsServer master = null;
                for (UserPhysicsServer userPhysicsServer : userPhysicsServers) {
                    if (userPhysicsServer.getMaster()) {
                        master = userPhysicsServer;
                    }
                }
                UserPhysicsServer userPhysicsServer = null;
                if (master != null) {
                    userPhysicsServer = master;
                    userPhysicsServer.setId(null);
                    userPhysicsServer.setUserId(userId);
                    userPhysicsServer.setCreateTime(new Date());
                    userPhysicsServer.setMaster(false);
                } else if (userPhysicsServers.size() > 0) {
                    //随便找到一个，创建一个新的对象给当前用户
                    userPhysicsServer = userPhysicsServers.get(0);
                    userPhysicsServer.setId(null);
                    userPhysicsServer.setUserId(userId);
                    userPhysicsServer.setCreateTime(new Date());
                    userPhysicsServer.setMaster(true);
                } else {
                    // 创建一个新的订单给用户
                    DateTime exTime = DateTime.now().plusYears(1);
                    Integer hours = Math.toIntExact((exTime.getMillis() - System.currentTimeMillis()) / (1000 * 60 * 60));
                    CloudOrder order = orderService.createOrder("PRO08", "request", user, "month", hours, physicsServer.getId(), null, 0.0, false, false);
                    // 手动设置订单的状态和时间
                    DateTime dateTime = DateTime.now();
                    order.setStatus("succ_payment");
                    order.setStartTime(dateTime.toDate());
                    order.setEndTime(exTime.toDate());
                    order = cloudOrderManager.saveOrUpdate(order);
                    // 创建一个新的UserPhyisicsServer
                    userPhysicsServer = new UserPhysicsServer();
                    userPhysicsServer.setDiscount(1.0);
                    userPhysicsServer.setStartBill(false);
                    userPhysicsServer.setRegionId(physicsServer.getRegionId());
                    userPhysicsServer.setWiseServerId(physicsServer.getWiseServerId());
                    userPhysicsServer.setZoneId(physicsServer.getZoneId());
                    userPhysicsServer.setAppServerId(physicsServer.getId());
                    userPhysicsServer.setUserId(userId);
                    userPhysicsServer.setTargetId(user.getGroupId());
                    userPhysicsServer.setBillType("month");
                    userPhysicsServer.setActive(true);
                    userPhysicsServer.setMaster(true);
                    userPhysicsServer.setTrial(order.getTrail());
                    userPhysicsServer.setLastOrder(order.getId());
                    userPhysicsServer.setStatus("初始设置");
                    userPhysicsServer.setExpireTime(dateTime.plusHours(order.getPeriod()).toDate());
                    userPhysicsServer.setUpdateTime(new Date());
                    userPhysicsServer.setCreateTime(new Date());
                }
                userPhysicsServer = userPhysicsServerManager.saveOrUpdate(userPhysicsServer);
            }
        }
        return user;
    }

    @AuditLog(description = "为用户解除分配物理服务器", type = "update")
    public User unassignUserPhysicsServer(String userId, String appServerId) {
        User user = userManager.getById(userId);
        List<UserPhysicsServer> userPhysicsServers = userPhysicsServerManager.getByFilter("userId#EQUAL#" + userId + "_&_appServerId#EQUAL#" + appServerId);
        if (userPhysicsServers.size() == 0) {
            return user;
        }
        PhysicsServer physicsServer = physicsServerManager.getById(appServerId);
        WiseServer server = wiseServerManager.getById(physicsServer.getWiseServerId());
        PhysicsServerPool physicsServerPool = physicsServerPoolManager.getById(physicsServer.getPoolId());
        WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, server, server.getUsername(), server.getPassword());
        if (bean != null) {
            // 登录成功的话把用户移出资源池
            WiseOSHelper.NomalResult result = wiseOSHelper.mantainPoolUser(AccessMode.MANAGE, server, bean.getAtoken(), physicsServerPool, user.getUsername(), false);
            if (result != null && result.isSuccess()) {
                // 然后删除这些订阅信息
                userPhysicsServerManager.deleteAll(userPhysicsServers);
            }
        }
        return user;
    }

    @AuditLog(description = "为资源关联订单", type = "update")
    public ExternalOrder connectOrderPhysicsServer(String userPhysicsServerId, String orderPhysicsServerId) {

        List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("userResourceId#EQUAL#" + userPhysicsServerId);
        ExternalOrderResource externalOrderResource = null;
        if (externalOrderResources.size() > 0) {
            externalOrderResource = externalOrderResources.get(0);
        } else {
            externalOrderResource = new ExternalOrderResource();
        }

        externalOrderResource.setOrderDetailId(orderPhysicsServerId);
        externalOrderResource.setUserResourceId(userPhysicsServerId);
        externalOrderResource = externalOrderResourceManager.saveOrUpdate(externalOrderResource);

        OrderPhysicsServerModel orderPhysicsServerModel = orderPhysicsServerModelManager.getById(orderPhysicsServerId);
        List<ExternalOrderResource> orderResources = externalOrderResourceManager.getByFilter("orderDetailId#EQUAL#" + orderPhysicsServerId);
        orderPhysicsServerModel.setDeploy(orderResources.size());

        if (orderPhysicsServerModel.getDeploy() == 0) {
            orderPhysicsServerModel.setStatus("未部署");
        } else if (orderPhysicsServerModel.getDeploy().equals(orderPhysicsServerModel.getCounts())) {
            orderPhysicsServerModel.setStatus("部署完成");
        } else if (orderPhysicsServerModel.getDeploy() < orderPhysicsServerModel.getCounts()) {
            orderPhysicsServerModel.setStatus("部分部署");
        }
        orderPhysicsServerModel = orderPhysicsServerModelManager.saveOrUpdate(orderPhysicsServerModel);

        ExternalOrder externalOrder = externalOrderManager.getById(orderPhysicsServerModel.getExternalOrderId());

        return externalOrder;
    }

    @AuditLog(description = "为用户分配磁盘容量", type = "update")
    public User customAssignUserDisk(String userId, Integer size) throws com.fasterxml.jackson.core.JsonProcessingException {
        User user = userManager.getById(userId);
        RequestWiseDiskAction.DiskConfig config = new RequestWiseDiskAction.DiskConfig();
        config.setDiskPackageId(null);
        config.setSize(size);
        ObjectMapper objectMapper = new ObjectMapper();
        Integer hours = 876000;
        CloudOrder order = orderService.createOrder("PRO06", "request", user, "package", hours, "", objectMapper.writeValueAsString(config), 0.0, false, false);
        order = cloudOrderManager.saveOrUpdate(order);
        orderService.processOrder(order);

        return user;
    }

    @AuditLog(description = "为用户分配磁盘容量", type = "update")
    public List<User> customAssignUserDiskBatch(String userIds, Integer size) throws com.fasterxml.jackson.core.JsonProcessingException {
        String[] userIdList = userIds.split(";");
        List<User> result = new ArrayList<>();
        for (String userId : userIdList) {
            result.add(customAssignUserDisk(userId, size));
        }
        return result;
    }

    @AuditLog(description = "为用户分配磁盘容量", type = "update")
    public User adminAssignUserDisk(String userId, String diskPackageId, Date expireTime, String billType) throws com.fasterxml.jackson.core.JsonProcessingException {
        User user = userManager.getById(userId);
        RequestWiseDiskAction.DiskConfig config = new RequestWiseDiskAction.DiskConfig();
        config.setDiskPackageId(diskPackageId);
        ObjectMapper objectMapper = new ObjectMapper();
        Integer hours = Math.toIntExact((expireTime.getTime() - System.currentTimeMillis()) / (1000 * 60 * 60));
        CloudOrder order = orderService.createOrder("PRO06", "request", user, billType, hours, "", objectMapper.writeValueAsString(config), 0.0, false, false);
        order = cloudOrderManager.saveOrUpdate(order);
        orderService.processOrder(order);

        OperationLogService.createOperationLog(user.getUsername(), OperationLogService.Action.AUTH_OPE, "存储包", true);

        return user;
    }

    @AuditLog(description = "为用户分配磁盘容量", type = "update")
    public List<User> adminAssignUserDiskBatch(String userIds, String diskPackageId, Date expireTime, String billType) throws com.fasterxml.jackson.core.JsonProcessingException {
        String[] userIdList = userIds.split(";");
        List<User> result = new ArrayList<>();
        for (String userId : userIdList) {
            result.add(adminAssignUserDisk(userId, diskPackageId, expireTime, billType));
        }
        List<String> usernames = userManager.getByFilter("id#IN#" + userIds).stream().map(i -> i.getUsername()).collect(Collectors.toList());
        OperationLogService.createOperationLog(StringUtil.join(usernames), OperationLogService.Action.AUTH_OPE, "存储包", true);
        return result;
    }

    @AuditLog(description = "为资源关联订单", type = "update")
    public ExternalOrder connectOrderDisk(String userDiskId, String orderDiskId) {

        List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("userResourceId#EQUAL#" + userDiskId);
        ExternalOrderResource externalOrderResource = null;
        if (externalOrderResources.size() > 0) {
            externalOrderResource = externalOrderResources.get(0);
        } else {
            externalOrderResource = new ExternalOrderResource();
        }

        externalOrderResource.setOrderDetailId(orderDiskId);
        externalOrderResource.setUserResourceId(userDiskId);
        externalOrderResource = externalOrderResourceManager.saveOrUpdate(externalOrderResource);

        OrderDisk orderDisk = orderDiskManager.getById(orderDiskId);
        List<ExternalOrderResource> orderResources = externalOrderResourceManager.getByFilter("orderDetailId#EQUAL#" + orderDiskId);
        orderDisk.setDeploy(orderResources.size());

        if (orderDisk.getDeploy() == 0) {
            orderDisk.setStatus("未部署");
        } else if (orderDisk.getDeploy().equals(orderDisk.getCounts())) {
            orderDisk.setStatus("部署完成");
        } else if (orderDisk.getDeploy() < orderDisk.getCounts()) {
            orderDisk.setStatus("部分部署");
        }
        orderDisk = orderDiskManager.saveOrUpdate(orderDisk);

        ExternalOrder externalOrder = externalOrderManager.getById(orderDisk.getExternalOrderId());

        return externalOrder;
    }
}

package com.norvalio.main.graphql.root;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.GroupBus;
import com.norvalio.main.api.model.account.Org;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.account.UserSync;
import com.norvalio.main.api.model.billing.CloudOrder;
import com.norvalio.main.api.model.common.AccessMode;
import com.norvalio.main.api.model.common.Property;
import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.api.model.console.VirtualMachine;
import com.norvalio.main.api.model.console.VmTemplate;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.paracloud.CaeApp;
import com.norvalio.main.api.model.paracloud.ParaCloud;
import com.norvalio.main.api.model.resource.UserApp;
import com.norvalio.main.api.model.resource.UserVm;
import com.norvalio.main.api.model.resource.UserNorvaLio;
import com.norvalio.main.api.service.audit.AuditLog;
import com.norvalio.main.center.infrastructure.InfrastructureService;
import com.norvalio.main.center.order.OrderService;
import com.norvalio.main.module.account.GroupBusManager;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.OrgManager;
import com.norvalio.main.module.account.ShareGroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.account.UserSyncManager;
import com.norvalio.main.module.billing.CloudOrderManager;
import com.norvalio.main.module.console.RdAppManager;
import com.norvalio.main.module.console.VirtualMachineManager;
import com.norvalio.main.module.console.VmTemplateManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.paracloud.CaeAppManager;
import com.norvalio.main.module.paracloud.ParaCloudManager;
import com.norvalio.main.module.resource.UserAppManager;
import com.norvalio.main.module.resource.UserVmManager;
import com.norvalio.main.module.resource.UserNorvaLioManager;
import com.norvalio.main.utils.ActivitiUtils;
import com.norvalio.main.utils.BeanUtils;
import com.norvalio.main.utils.CloudUtils;
import com.norvalio.main.utils.OrgUtil;
import com.norvalio.main.utils.ParaOSHelper;
import com.norvalio.main.utils.WiseOSHelper;

import graphql.kickstart.tools.GraphQLMutationResolver;
import java.util.Date;
import java.util.List;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class MutationResolver implements GraphQLMutationResolver {

@Lazy
@Autowired
private UserManager userManager;

@Autowired
private OrgManager orgManager;

@Autowired
private WiseServerManager wiseServerManager;

@Autowired
private UserSyncManager userSyncManager;

@Autowired
private GroupBusManager groupBusManager;

@Autowired
private GroupManager groupManager;

@Autowired
private WiseOSHelper wiseOSHelper;

@Autowired
private UserAppManager userAppManager;

@Autowired
private RdAppManager rdAppManager;

@Autowired
private UserVmManager userVmManager;

@Autowired
private UserNorvaLioManager userNorvaLioManager;

@Autowired
private VirtualMachineManager virtualMachineManager;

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
private InfrastructureService infrastructureService;

@Autowired
private VmTemplateManager vmTemplateManager;

@Autowired
private ShareGroupManager shareGroupManager;

@AuditLog(description = "同步WiseServer", type = "update")
public WiseServer syncWiseServer(String serverId) {
    WiseServer server = wiseServerManager.getById(serverId);
    Thread thread = new Thread(new Runnable() {

        @Override
        public void run() {
            infrastructureService.getWiseOSContext().syncWiseServer(server);
        }
    });

    thread.start();
    return server;
}

@AuditLog(description = "同步虚拟机模板", type = "update")
public List<VmTemplate> syncVmTemplate() {
    Thread thread = new Thread(new Runnable() {

        @Override
        public void run() {
            List<WiseServer> wiseServers = wiseServerManager.findAll();
            for (WiseServer server : wiseServers) {
                WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, server, server.getUsername(), server.getPassword());
                if (bean != null) {
                    infrastructureService.getWiseOSContext().syncVmTemplate(server, bean);
                }
            }
        }
    });

    thread.start();
    return vmTemplateManager.findAll();
}

@AuditLog(description = "更新WiseServer", type = "update")
public WiseServer updateWiseServer(WiseServer server) {
    WiseServer oldServer = wiseServerManager.getById(server.getId());
    if (oldServer.getGroupId() != null) {
        List<UserNorvaLio> userWiseClouds = userNorvaLioManager.getByFilter("targetId#EQUAL#" + oldServer.getGroupId());
        userNorvaLioManager.deleteAll(userWiseClouds);
    }

    BeanUtils.copyNotNullProperties(server, oldServer);

    WiseServer newServer = wiseServerManager.saveOrUpdate(oldServer);
    if (newServer.getGroupId() != null && newServer.getGroupId().compareToIgnoreCase("-1") != 0) {
        Integer hours = Math.toIntExact((DateTime.now().plusYears(1).getMillis() - System.currentTimeMillis()) / 3600000L);
        User user = new User();
        user.setId("");
        user.setGroupId(newServer.getGroupId());
        CloudOrder order = orderService.createOrder("PRO05", "request", user, "package", hours, newServer.getId(), null, 0.0, false, false);
        order = cloudOrderManager.saveOrUpdate(order);
        orderService.processOrder(order);
    }

    return newServer;
}

@AuditLog(description = "创建ParaCloud", type = "update")
public ParaCloud createParaCloud(ParaCloud server) {
    ParaCloud newServer = paraCloudManager.saveOrUpdate(server);
    return newServer;
}

@AuditLog(description = "删除ParaCloud", type = "update")
public ParaCloud deleteParaCloud(String serverId) {
    List<UserSync> userSyncs = userSyncManager.getByFilter("serverId#EQUAL#" + serverId);
    userSyncManager.deleteAll(userSyncs);
    return paraCloudManager.delete(serverId);
}

@AuditLog(description = "同步ParaCloud", type = "update")
public ParaCloud syncParaCloud(String serverId) {
    ParaCloud server = paraCloudManager.getById(serverId);
    Thread thread = new Thread(new Runnable() {

        @Override
        public void run() {
            infrastructureService.getParaOSContext().syncParaCloud(server);
        }
    });

    thread.start();
    return server;
}

@AuditLog(description = "更新ParaCloud", type = "update")
public ParaCloud updateParaCloud(ParaCloud server) {
    ParaCloud newServer = paraCloudManager.copyUpdateProps(server);
    return paraCloudManager.saveOrUpdate(newServer);
}

@AuditLog(description = "为用户授权APP", type = "update")
@Deprecated
public Boolean assignUserApp(String userid, String wiseServerId, Integer appId) {
    WiseServer server = wiseServerManager.getById(wiseServerId);
    User user = userManager.getById(userid);
    WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, server, server.getUsername(), server.getPassword());
    if (bean != null) {
        WiseOSHelper.NomalResult result = wiseOSHelper.assignUserApp(AccessMode.MANAGE, server, bean.getAtoken(), user.getUsername(), String.valueOf(appId), "0");
        return result.isSuccess();
    }
    return false;
}

@AuditLog(description = "为用户去除授权APP", type = "update")
@Deprecated
public Boolean unassignUserApp(String userid, String wiseServerId, Integer appId) {
    WiseServer server = wiseServerManager.getById(wiseServerId);
    User user = userManager.getById(userid);
    WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, server, server.getUsername(), server.getPassword());
    if (bean != null) {
        WiseOSHelper.NomalResult result = wiseOSHelper.unassignUserApp(AccessMode.MANAGE, server, bean.getAtoken(), user.getUsername(), String.valueOf(appId), "0");
        return result.isSuccess();
    }
    return false;
}

@AuditLog(description = "为用户授权APP", type = "update")
@Deprecated
public Boolean assignUserCaeApp(String userid, String paraCloudId, String appId) {
    ParaCloud server = paraCloudManager.getById(paraCloudId);
    CaeApp caeApp = caeAppManager.getById(appId);
    User user = userManager.getById(userid);
    ParaOSHelper.LoginBean bean = paraOSHelper.loginParaOS(server, server.getUsername(), server.getPassword());
    if (bean != null) {
        ParaOSHelper.NomalResult result = paraOSHelper.assignApp(server, bean.getAtoken(), caeApp.getRemoteId(), user.getUsername());
        return result.isSuccess();
    }
    return false;
}

@AuditLog(description = "为用户去除授权APP", type = "update")
@Deprecated
public Boolean unassignUserCaeApp(String userid, String paraCloudId, String appId) {
    ParaCloud server = paraCloudManager.getById(paraCloudId);
    CaeApp caeApp = caeAppManager.getById(appId);
    User user = userManager.getById(userid);
    ParaOSHelper.LoginBean bean = paraOSHelper.loginParaOS(server, server.getUsername(), server.getPassword());
    if (bean != null) {
        ParaOSHelper.NomalResult result = paraOSHelper.unassignApp(server, bean.getAtoken(), caeApp.getRemoteId(), user.getUsername());
        return result.isSuccess();
    }
    return false;
}

@AuditLog(description = "为用户授权APP", type = "update")
public UserApp reassignApp(String userAppId, String userId) {
    // 首先去除先去授权
    UserApp userApp = userAppManager.getById(userAppId);
    RdApp rdApp = rdAppManager.getById(userApp.getAppId());
    WiseServer server = wiseServerManager.getById(userApp.getWiseServerId());

    WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, server, server.getUsername(), server.getPassword());

    if (!userApp.getUserId().isEmpty()) {
        User user = userManager.getById(userApp.getUserId());
        if (bean != null) {
            WiseOSHelper.NomalResult result = wiseOSHelper.unassignUserApp(AccessMode.MANAGE, server, bean.getAtoken(), user.getUsername(), String.valueOf(rdApp.getRemoteId()), "0");
            if (result.isSuccess()) {
                userApp.setUserId("");
                userApp = userAppManager.saveOrUpdate(userApp);
                if (!userId.isEmpty()) {
                    // 再进行授权
                    User user0 = userManager.getById(userId);
                    WiseOSHelper.NomalResult result0 = wiseOSHelper.assignUserApp(AccessMode.MANAGE, server, bean.getAtoken(), user0.getUsername(), String.valueOf(rdApp.getRemoteId()),
                            "0");
                    if (result0.isSuccess()) {
                        userApp.setUserId(user0.getId());
                        userApp = userAppManager.saveOrUpdate(userApp);
                    }
                }
            }
        }
    }
    return userApp;
}

@AuditLog(description = "为用户授权VM", type = "update")
public UserVm reassignVm(String userVmId, String userId) {
    UserVm userVm = userVmManager.getById(userVmId);
    VirtualMachine virtualMachine = virtualMachineManager.getById(userVm.getVmId());
    WiseServer server = wiseServerManager.getById(userVm.getWiseServerId());
    WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, server, server.getUsername(), server.getPassword());
    if (!userVm.getUserId().isEmpty() && bean != null) {
        WiseOSHelper.NomalResult result = wiseOSHelper.assignUserVm(AccessMode.MANAGE, server, bean.getAtoken(), "", String.valueOf(virtualMachine.getRemoteId()));
        if (result.isSuccess()) {
            userVm.setUserId("");
            userVm = userVmManager.saveOrUpdate(userVm);
            if (!userId.isEmpty()) {
                // 再进行授权
                User user = userManager.getById(userId);
                WiseOSHelper.NomalResult result0 = wiseOSHelper.assignUserVm(AccessMode.MANAGE, server, bean.getAtoken(), user.getUsername(), String.valueOf(virtualMachine.getRemoteId()));
                if (result0.isSuccess()) {
                    userVm.setUserId(user.getId());
                    userVm = userVmManager.saveOrUpdate(userVm);
                }
            }
        }
    }

    return userVm;
}

@AuditLog(description = "同步WiseServer账户", type = "update")
public User syncWiseServersAccount(String userId, List<String> serverIds) {
    User user = userManager.getById(userId);
    if (!user.getPlatpwd().isEmpty() && !user.getPassword().isEmpty()) {
        for (String serverId : serverIds) {
            WiseServer server = wiseServerManager.getById(serverId);
            WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, server, server.getUsername(), server.getPassword());
            if (bean != null) {
                Org org = orgManager.getById(user.getOrgId());
                Group group = groupManager.getById(user.getGroupId());
                WiseOSHelper.UserIns result = wiseOSHelper.createUser(AccessMode.MANAGE, server, bean.getAtoken(), user.getUsername(), user.getPlatpwd(), group.getGroupOu(), user.getEmail(),
                        user.getAlias(), user.getPhone());
                boolean success = result.isSuccess();
                // 用户已存在时也视为同步成功
                if (!result.isSuccess() && result.getMsg().indexOf("已存在") > -1) {
                    success = true;
                }
                List<UserSync> userSyncs = userSyncManager.getByFilter("userId#EQUAL#" + user.getId() + "_&_serverId#EQUAL#" + server.getId());
                UserSync userSync = null;
                if (userSyncs.size() == 0) {
                    userSync = new UserSync();
                    userSync.setSync(false);
                    userSync.setUserId(user.getId());
                    userSync.setServerId(server.getId());
                    userSync.setServerName(server.getName());
                    userSync.setServerType("wiseserver");
                    userSync = userSyncManager.saveOrUpdate(userSync);
                } else {
                    userSync = userSyncs.get(0);
                }
                userSync.setSync(success);
                userSync.setMessage(success ? "用户同步成功！" : result.getMsg());
                userSyncManager.saveOrUpdate(userSync);
            }
        }
        return user;
    }
    return null;
}

@AuditLog(description = "同步ParaCloud账户", type = "update")
public User syncParaCloudAccount(String userId, List<String> serverIds) {
    User user = userManager.getById(userId);

    if (!user.getPlatpwd().isEmpty() && !user.getPassword().isEmpty()) {
        for (String serverId : serverIds) {
            ParaCloud server = paraCloudManager.getById(serverId);
            ParaOSHelper.LoginBean bean = paraOSHelper.loginParaOS(server, server.getUsername(), server.getPassword());
            if (bean != null) {
                Org org = orgManager.getById(user.getOrgId());
                ParaOSHelper.UserIns result = paraOSHelper.createUser(server, bean.getAtoken(), user.getUsername(), user.getPlatpwd());
                boolean success = result != null;
                List<UserSync> userSyncs = userSyncManager.getByFilter("userId#EQUAL#" + user.getId() + "_&_serverId#EQUAL#" + server.getId());
                UserSync userSync = null;
                if (userSyncs.size() == 0) {
                    userSync = new UserSync();
                    userSync.setSync(false);
                    userSync.setUserId(user.getId());
                    userSync.setServerId(server.getId());
                    userSync.setServerName(server.getName());
                    userSync.setServerType("paracloud");
                    userSync = userSyncManager.saveOrUpdate(userSync);
                } else {
                    userSync = userSyncs.get(0);
                }
                userSync.setSync(success);
                userSync.setMessage(success ? "创建账户成功" : "创建账户失败");
                userSyncManager.saveOrUpdate(userSync);
            }
        }
        return user;
    }
    return null;
}

@AuditLog(description = "创建Group", type = "update")
public Group createGroup(Group group, List<String> busIds, List<String> serverIds) {
    // 首先，创建分组
    group.setName(group.getName().trim());
    group.setAddomain("cloud.com");
    group.setPropCloud(false);
    group = groupManager.saveOrUpdate(group);

    List<Property> properties = group.getExtendProps();
    for (Property property : properties) {
        property.setTargetId(group.getId());
    }
    groupManager.saveOrUpdateRefreshProps(group);

    //创建业务信息
    for (String busId : busIds) {
        GroupBus groupBus = new GroupBus(group.getId(), busId);
        groupBusManager.saveOrUpdate(groupBus);
    }

    // 判读该分组，是否已经存在根部门
    List<Org> orgs = orgManager.getByFilter("name#EQUAL#根部门_&_groupId#EQUAL#" + group.getId());
    if (orgs.size() == 0) {
        Org org = new Org();
        org.setCreateTime(new Date());
        org.setGroupId(group.getId());
        org.setManager("");
        org.setName("根部门");
        org.setOrgPath(OrgUtil.generateOrgPath(null));
        org.setParent(null);
        org.setRsystem(true);
        org.setUpdateTime(new Date());
        org = orgManager.saveOrUpdate(org);
    }

    //群同步
    ActivitiUtils.createActivitiGroup(group);

    // 创建分享组
    WiseServer wiseServer = CloudUtils.getPreferWiseServer(group);
    shareGroupManager.createShareGroup(wiseServer, group.getId(), group.getName() + "_分享组", group.getName() + "_分享组");

    //新建组的时候，为新建组默认分配所选云资源，有效时间为2099-12-31 00:00:00
    for (String serverId : serverIds) {
        adminAssignGroupNorvaLio(group.getId(), serverId, DateTime.parse("2099-12-31 00:00:00", DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")).toDate(), "package");
    }
    return group;
}

@AuditLog(description = "更新Group", type = "update")
public Group updateGroup(Group group, List<String> busIds) {
    List<GroupBus> groupBuses = groupBusManager.getByFilter("groupId#EQUAL#" + group.getId());
    groupBusManager.deleteAll(groupBuses);
    Group newGroup = groupManager.copyUpdateProps(group);
    groupManager.saveOrUpdateRefreshProps(newGroup);
    group = groupManager.saveOrUpdate(newGroup);
    //创建业务信息
    for (String busId : busIds) {
        GroupBus groupBus = new GroupBus(group.getId(), busId);
        groupBusManager.saveOrUpdate(groupBus);
    }
    //群同步
    ActivitiUtils.updateActivitiGroup(group);
    return group;
}

@AuditLog(description = "更新Group信息", type = "update")
public Group updateGroupInfo(Group group) {
    Group newGroup = groupManager.copyUpdateProps(group);
    group = groupManager.saveOrUpdate(newGroup);
    //群同步
    ActivitiUtils.updateActivitiGroup(group);
    return group;
}

}

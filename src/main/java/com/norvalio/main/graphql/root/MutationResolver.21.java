package com.norvalio.main.graphql.root;
import com.norvalio.main.api.model.account.Business;
import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.GroupBus;
import com.norvalio.main.api.model.account.Org;
import com.norvalio.main.api.model.account.Role;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.account.UserRole;
import com.norvalio.main.api.model.common.AccessMode;
import com.norvalio.main.api.model.console.CloudNat;
import com.norvalio.main.api.model.console.GroupNat;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.external.resDistribution.OrderUser;
import com.norvalio.main.api.model.online.OnlineAdmin;
import com.norvalio.main.api.model.online.OnlineOrder;
import com.norvalio.main.api.model.online.OnlineServer;
import com.norvalio.main.api.model.online.OnlineServerModel;
import com.norvalio.main.api.model.online.OnlineUser;
import com.norvalio.main.api.model.online.OnlineVm;
import com.norvalio.main.api.service.audit.AuditLog;
import com.norvalio.main.module.account.BusinessManager;
import com.norvalio.main.module.account.GroupBusManager;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.OrgManager;
import com.norvalio.main.module.account.RoleManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.account.UserRoleManager;
import com.norvalio.main.module.console.CloudNatManager;
import com.norvalio.main.module.console.GroupNatManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.external.resDistribution.OrderUserManager;
import com.norvalio.main.module.online.OnlineAdminManager;
import com.norvalio.main.module.online.OnlineOrderManager;
import com.norvalio.main.module.online.OnlineServerManager;
import com.norvalio.main.module.online.OnlineServerModelManager;
import com.norvalio.main.module.online.OnlineUserManager;
import com.norvalio.main.module.online.OnlineVmManager;
import com.norvalio.main.module.process.ProcessManager;
import com.norvalio.main.setting.SystemConfig;
import com.norvalio.main.utils.DateUtil;
import com.norvalio.main.utils.OrgUtil;
import com.norvalio.main.utils.SSHHelper;
import com.norvalio.main.utils.WiseOSHelper;

import graphql.kickstart.tools.GraphQLMutationResolver;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.authc.credential.PasswordService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class MutationResolver implements GraphQLMutationResolver {

    @Lazy
    @Autowired
    private UserManager userManager;

    @Autowired
    private PasswordService passwordService;

    @Autowired
    private OrgManager orgManager;

    @Autowired
    private RoleManager roleManager;

    @Autowired
    private UserRoleManager userRoleManager;

    @Autowired
    private SystemConfig systemConfig;

    @Autowired
    private WiseServerManager wiseServerManager;

    @Autowired
    private GroupBusManager groupBusManager;

    @Autowired
    private GroupManager groupManager;

    @Autowired
    private BusinessManager businessManager;

    @Autowired
    private WiseOSHelper wiseOSHelper;

    @Autowired
    private OrderUserManager orderUserManager;

    @Autowired
    private ProcessManager processManager;

    @Autowired
    private CloudNatManager cloudNatManager;

    @Autowired
    private GroupNatManager groupNatManager;

    @Autowired
    private OnlineOrderManager onlineOrderManager;

    @Autowired
    private OnlineAdminManager onlineAdminManager;

    @Autowired
    private OnlineServerManager onlineServerManager;

    @Autowired
    private OnlineUserManager onlineUserManager;

    @Autowired
    private OnlineVmManager onlineVmManager;

    @Autowired
    private OnlineServerModelManager onlineServerModelManager;

    @AuditLog(description = "更新Process", type = "update")
    public com.norvalio.main.api.model.process.Process updateProcess(com.norvalio.main.api.model.process.Process process) {
        com.norvalio.main.api.model.process.Process newProcess = processManager.copyUpdateProps(process);

        return processManager.saveOrUpdate(newProcess);
    }

    @AuditLog(description = "创建CloudNat", type = "update")
    public CloudNat createCloudNat(CloudNat cloudNat) {
        return cloudNatManager.saveOrUpdate(cloudNat);
    }

    @AuditLog(description = "部署CloudNat", type = "update")
    public CloudNat deployCloudNat(String cloudNatId) {
        CloudNat cloudNat = cloudNatManager.getById(cloudNatId);
        List<GroupNat> groupNats = groupNatManager.getByFilter("groupId#EQUAL#" + cloudNat.getGroupId());
        if (groupNats.size() > 0) {
            String cmd = systemConfig.getNatScript() + " add " + shellQuote(groupNats.get(0).getAddress()) + " " + shellQuote(cloudNat.getNatAddress()) + " " + shellQuote(cloudNat.getInnerAddress());
            try {
                SSHHelper.execCmd(cmd, groupNats.get(0).getUsername(), groupNats.get(0).getPassword(), groupNats.get(0).getAddress(), groupNats.get(0).getPort());
                cloudNat.setSyncTime(new Date());
                cloudNat = cloudNatManager.saveOrUpdate(cloudNat);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            if (cloudNat.getWiseServerId() != null && !cloudNat.getWiseServerId().isEmpty()) {
                WiseServer wiseServer = wiseServerManager.getById(cloudNat.getWiseServerId());
                WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, wiseServer, wiseServer.getUsername(), wiseServer.getPassword());
                if (bean != null) {
                    WiseOSHelper.CreateNatResult createNatResult = wiseOSHelper.createNat(AccessMode.MANAGE, wiseServer, bean.getAtoken(), cloudNat);
                    if (createNatResult != null) {
                        cloudNat.setRemoteNatId(createNatResult.getData().getId());
                        cloudNat = cloudNatManager.saveOrUpdate(cloudNat);
                    }
                }
            }
        }
        return cloudNat;
    }

    @AuditLog(description = "部署CloudNat", type = "update")
    public List<CloudNat> deployCloudNats(String groupId) {
        List<CloudNat> result = new ArrayList<>();
        List<GroupNat> groupNats = groupNatManager.getByFilter("groupId#EQUAL#" + groupId);
        if (groupNats.size() > 0) {
            List<CloudNat> cloudNats = cloudNatManager.getByFilter("groupId#EQUAL#" + groupId);
            for (CloudNat cloudNat : cloudNats) {
                if (cloudNat.getSyncTime() != null) {
                    //已经同步，跳过
                    continue;
                }
                String cmd = systemConfig.getNatScript() + " add " + shellQuote(groupNats.get(0).getAddress()) + " " + shellQuote(cloudNat.getNatAddress()) + " " + shellQuote(cloudNat.getInnerAddress());
                try {
                    SSHHelper.execCmd(cmd, groupNats.get(0).getUsername(), groupNats.get(0).getPassword(), groupNats.get(0).getAddress(), groupNats.get(0).getPort());
                    cloudNat.setSyncTime(new Date());
                    cloudNat = cloudNatManager.saveOrUpdate(cloudNat);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }

                if (cloudNat.getWiseServerId() != null && !cloudNat.getWiseServerId().isEmpty()) {
                    WiseServer wiseServer = wiseServerManager.getById(cloudNat.getWiseServerId());
                    WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, wiseServer, wiseServer.getUsername(), wiseServer.getPassword());
                    if (bean != null) {
                        WiseOSHelper.CreateNatResult createNatResult = wiseOSHelper.createNat(AccessMode.MANAGE, wiseServer, bean.getAtoken(), cloudNat);
                        if (createNatResult != null) {
                            cloudNat.setRemoteNatId(createNatResult.getData().getId());
                            cloudNat = cloudNatManager.saveOrUpdate(cloudNat);
                        }
                    }
                }
                result.add(cloudNat);
            }
        }
        return result;
    }

    @AuditLog(description = "删除CloudNat", type = "update")
    public CloudNat deleteCloudNat(String cloudNatId) {
        CloudNat cloudNat = cloudNatManager.getById(cloudNatId);
        List<GroupNat> groupNats = groupNatManager.getByFilter("groupId#EQUAL#" + cloudNat.getGroupId());
        if (groupNats.size() > 0) {
            if (cloudNat.getSyncTime() != null) {
                String cmd = systemConfig.getNatScript() + " del " + shellQuote(groupNats.get(0).getAddress()) + " " + shellQuote(cloudNat.getNatAddress()) + " " + shellQuote(cloudNat.getInnerAddress());
                try {
                    SSHHelper.execCmd(cmd, groupNats.get(0).getUsername(), groupNats.get(0).getPassword(), groupNats.get(0).getAddress(), groupNats.get(0).getPort());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                if (cloudNat.getWiseServerId() != null && !cloudNat.getWiseServerId().isEmpty() && cloudNat.getRemoteNatId() != null) {
                    WiseServer wiseServer = wiseServerManager.getById(cloudNat.getWiseServerId());
                    WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, wiseServer, wiseServer.getUsername(), wiseServer.getPassword());
                    if (bean != null) {
                        wiseOSHelper.deleteNat(AccessMode.MANAGE, wiseServer, bean.getAtoken(), cloudNat.getRemoteNatId());
                    }
                }
            }
        }
        return cloudNatManager.delete(cloudNatId);
    }

    @AuditLog(description = "更新CloudNat", type = "update")
    public CloudNat updateCloudNat(CloudNat cloudNat) {
        CloudNat newCloudNat = cloudNatManager.copyUpdateProps(cloudNat);

        return cloudNatManager.saveOrUpdate(newCloudNat);
    }

    @AuditLog(description = "创建GroupNat", type = "update")
    public GroupNat createGroupNat(GroupNat groupNat) {
        return groupNatManager.saveOrUpdate(groupNat);
    }

    @AuditLog(description = "删除GroupNat", type = "update")
    public GroupNat deleteGroupNat(String groupNatId) {
        return groupNatManager.delete(groupNatId);
    }

    @AuditLog(description = "更新GroupNat", type = "update")
    public GroupNat updateGroupNat(GroupNat groupNat) {
        GroupNat newGroupNat = groupNatManager.copyUpdateProps(groupNat);

        return groupNatManager.saveOrUpdate(newGroupNat);
    }

    @AuditLog(description = "创建onlineOrder", type = "update")
    public OnlineOrder createOnlineOrder(OnlineOrder onlineOrder) {
        String today = DateUtil.formatDate(new Date(), "yyyyMMdd");
        List<OnlineOrder> onlineOrders = onlineOrderManager.getByFilter("orderNo#LIKE#SO-" + DateUtil.formatDate(new Date(), "yyyyMMdd") + "%");
        onlineOrder.setOrderNo("SO-" + today + StringUtils.leftPad(String.valueOf(onlineOrders.size() + 1), 4, "0"));
        return onlineOrderManager.saveOrUpdate(onlineOrder);
    }

    @AuditLog(description = "删除OnlineOrder", type = "update")
    public OnlineOrder deleteOnlineOrder(String onlineOrderId) {
        return onlineOrderManager.delete(onlineOrderId);
    }

    @AuditLog(description = "更新OnlineOrder", type = "update")
    public OnlineOrder updateOnlineOrder(OnlineOrder onlineOrder) {
        OnlineOrder newOnlineOrder = onlineOrderManager.copyUpdateProps(onlineOrder);

        return onlineOrderManager.saveOrUpdate(newOnlineOrder);
    }

    @AuditLog(description = "创建onlineAdmin", type = "update")
    public OnlineAdmin createOnlineAdmin(OnlineAdmin onlineAdmin) {
        List<OnlineAdmin> existAdmins = onlineAdminManager.getByFilter("username#EQUAL#" + onlineAdmin.getUsername());
        if (existAdmins.size() > 0) {
            return null;
        }
        onlineAdmin.setPlatpwd(onlineAdmin.getPassword());

        String password = passwordService.encryptPassword(onlineAdmin.getPassword());
        onlineAdmin.setPassword(password);
        onlineAdmin = onlineAdminManager.saveOrUpdate(onlineAdmin);

        List<Group> groups = groupManager.getByFilter("name#EQUAL#在线管理域");
        List<Business> businesses = businessManager.getByFilter("name#EQUAL#在线设备业务");

        Group group = null;
        Org org = null;
        if (groups.size() >= 1) {
            group = groups.get(0);
            List<Org> orgs = orgManager.getByFilter("name#EQUAL#根部门" + "_&_" + "groupId#EQUAL#" + group.getId());
            org = orgs.get(0);
        } else {
            //生成group
            group = new Group();
            group.setName("在线管理域");
            group.setPreferArrearage(false);
            group.setAddomain("cloud.com");
            group.setPropCloud(false);
            group.setPrivateLine(false);
            group.setAccountType("global");
            group.setDescri("");
            group.setRsystem(true);
            group.setCreateTime(new Date());
            group = groupManager.saveOrUpdate(group);

            //添加在线设备业务至在线管理域
            if (businesses.size() == 1) {
                GroupBus groupBus = new GroupBus(group.getId(), businesses.get(0).getId());
                groupBusManager.saveOrUpdate(groupBus);
            }

            //创建组织根目录
            List<Org> orgs = orgManager.getByFilter("name#EQUAL#根部门" + "_&_" + "groupId#EQUAL#" + group.getId());
            if (orgs.size() == 0) {
                org = new Org();
                org.setCreateTime(new Date());
                //设置groupid
                org.setGroupId(group.getId());
                org.setManager("");
                org.setName("根部门");
                org.setOrgPath(OrgUtil.generateOrgPath(null));
                org.setParent(null);
                org.setRsystem(true);
                org.setUpdateTime(new Date());
                org = orgManager.saveOrUpdate(org);
            }
        }

        //生成用户
        User user = new User();
        user.setId(onlineAdmin.getId());
        user.setUsername(onlineAdmin.getUsername());
        user.setAlias(onlineAdmin.getUsername());
        user.setEmail("");
        user.setFirstLogin(true);
        user.setDeleted(false);
        user.setCreateTime(new Date());
        user.setLocked(false);
        user.setPhone("");
        user.setOrgId(org.getId());
        user.setGroupId(group.getId());
        user.setPassword(passwordService.encryptPassword(onlineAdmin.getPlatpwd()));
        user.setPlatpwd(onlineAdmin.getPlatpwd());
        user.setPasswordUpdateTime(System.currentTimeMillis());
        user.setSalt("");
        user.setSetting("");
        user.setUpdateTime(new Date());
        user = userManager.saveOrUpdate(user);

        //分配管理权限
        List<Role> roles = roleManager.getByFilter("businessId#EQUAL#" + businesses.get(0).getId() + "_&_" + "name#EQUAL#" + "在线设备管理员");
        UserRole userRole = new UserRole(user.getId(), roles.get(0).getId());
        userRole = userRoleManager.saveOrUpdate(userRole);

        return onlineAdmin;
    }

    @AuditLog(description = "删除OnlineAdmin", type = "update")
    public OnlineAdmin deleteOnlineAdmin(String onlineAdminId) {
        User user = userManager.getById(onlineAdminId);
        if (user != null) {
            List<UserRole> userRoles = userRoleManager.getByFilter("userId#EQUAL#" + user.getId());
            userRoleManager.deleteAll(userRoles);
            userManager.delete(onlineAdminId);
        }
        return onlineAdminManager.delete(onlineAdminId);
    }

    @AuditLog(description = "更新OnlineAdmin", type = "update")
    public OnlineAdmin updateOnlineAdmin(OnlineAdmin onlineAdmin) {
        onlineAdmin.setPlatpwd(onlineAdmin.getPassword());

        String password = passwordService.encryptPassword(onlineAdmin.getPassword());
        onlineAdmin.setPassword(password);

        //更新平台用户account对应的用户名和密码
        User user = userManager.getById(onlineAdmin.getId());
        if (user != null) {
            user.setUsername(onlineAdmin.getUsername());
            user.setAlias(onlineAdmin.getUsername());
            user.setPassword(password);
            user.setPlatpwd(onlineAdmin.getPlatpwd());
            user = userManager.saveOrUpdate(user);
        }

        OnlineAdmin newOnlineAdmin = onlineAdminManager.copyUpdateProps(onlineAdmin);

        return onlineAdminManager.saveOrUpdate(newOnlineAdmin);
    }

    @AuditLog(description = "创建onlineServer", type = "update")
    public OnlineServer createOnlineServer(OnlineServer onlineServer) {
        return onlineServerManager.saveOrUpdate(onlineServer);
    }

    @AuditLog(description = "删除OnlineServer", type = "update")
    public OnlineServer deleteOnlineServer(String onlineServerId) {
        return onlineServerManager.delete(onlineServerId);
    }

    @AuditLog(description = "更新OnlineServer", type = "update")
    public OnlineServer updateOnlineServer(OnlineServer onlineServer) {
        OnlineServer newOnlineServer = onlineServerManager.copyUpdateProps(onlineServer);

        return onlineServerManager.saveOrUpdate(newOnlineServer);
    }

    @AuditLog(description = "创建onlineUser", type = "update")
    public OnlineUser createOnlineUser(OnlineUser onlineUser) {
        onlineUser.setPlatpwd(onlineUser.getPassword());

        String password = passwordService.encryptPassword(onlineUser.getPassword());
        onlineUser.setPassword(password);
        onlineUser = onlineUserManager.saveOrUpdate(onlineUser);

        OnlineServer server = onlineServerManager.getById(onlineUser.getOnlineServerId());
        OnlineServerModel serverModel = onlineServerModelManager.getById(server.getModelId());

        OnlineVm onlineVm = new OnlineVm();
        onlineVm.setOnlineUserId(onlineUser.getId());
        onlineVm.setVmname(onlineUser.getUsername() + "-vm");
        onlineVm.setCpucore(serverModel.getVcpu());
        onlineVm.setMemory(serverModel.getVmem());
        onlineVm.setDisk(serverModel.getVdisk());
        onlineVm.setDisk(serverModel.getVdisk());
        onlineVm.setGpupv(serverModel.getVgpu());
        onlineVm.setOnlineServerId(onlineUser.getOnlineServerId());
        onlineVm.setOrderId(server.getOrderId());
        onlineVm.setDeployPercent(onlineUser.getDeployPercent());
        onlineVm.setDeployState(onlineUser.getDeployState());
        onlineVm.setDeployMsg(onlineUser.getDeployMsg());
        onlineVm.setAction("create");
        onlineVm = onlineVmManager.saveOrUpdate(onlineVm);

        return onlineUser;
    }

    @AuditLog(description = "删除OnlineUser", type = "update")
    public OnlineUser deleteOnlineUser(String onlineUserId) {
        return onlineUserManager.delete(onlineUserId);
    }

    @AuditLog(description = "更新OnlineUser", type = "update")
    public OnlineUser updateOnlineUser(OnlineUser onlineUser) {
        if (onlineUser.getPassword() != null) {
            onlineUser.setPlatpwd(onlineUser.getPassword());

            String password = passwordService.encryptPassword(onlineUser.getPassword());
            onlineUser.setPassword(password);
        }

        if ("delete".equalsIgnoreCase(onlineUser.getAction())) {
            List<OnlineVm> onlineVms = onlineVmManager.getByFilter("onlineUserId#EQUAL#" + onlineUser.getId());
            for (OnlineVm vm : onlineVms) {
                vm.setAction("delete");
                onlineVmManager.saveOrUpdate(vm);
            }
        }

        OnlineUser newOnlineUser = onlineUserManager.copyUpdateProps(onlineUser);

        return onlineUserManager.saveOrUpdate(newOnlineUser);
    }

    @AuditLog(description = "创建onlineServerModel", type = "update")
    public OnlineServerModel createOnlineServerModel(OnlineServerModel onlineServerModel) {
        return onlineServerModelManager.saveOrUpdate(onlineServerModel);
    }

    @AuditLog(description = "删除OnlineServerModel", type = "update")
    public OnlineServerModel deleteOnlineServerModel(String onlineServerModelId) {
        return onlineServerModelManager.delete(onlineServerModelId);
    }

    @AuditLog(description = "更新OnlineServerModel", type = "update")
    public OnlineServerModel updateOnlineServerModel(OnlineServerModel onlineServerModel) {
        OnlineServerModel newOnlineServerModel = onlineServerModelManager.copyUpdateProps(onlineServerModel);

        return onlineServerModelManager.saveOrUpdate(newOnlineServerModel);
    }

    @AuditLog(description = "创建OrderUser", type = "update")
    public OrderUser createOrderUser(OrderUser orderUser) {
        return orderUserManager.saveOrUpdate(orderUser);
    }

    @AuditLog(description = "更新OrderUser", type = "update")
    public OrderUser updateOrderUser(OrderUser orderUser) {
        OrderUser newOrderUser = orderUserManager.copyUpdateProps(orderUser);

        return orderUserManager.saveOrUpdate(newOrderUser);
    }

    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }


}

package com.norvalio.main.graphql.root;

import com.norvalio.main.api.model.account.Business;
import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.GroupBus;
import com.norvalio.main.api.model.account.Org;
import com.norvalio.main.api.model.account.Perm;
import com.norvalio.main.api.model.account.Role;
import com.norvalio.main.api.model.account.RolePerm;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.account.UserRole;
import com.norvalio.main.api.model.account.dataperm.DataPerm;
import com.norvalio.main.api.model.account.dataperm.QueryCriteria;
import com.norvalio.main.api.model.billing.CloudOrder;
import com.norvalio.main.api.model.console.AvaliableZone;
import com.norvalio.main.api.model.console.Region;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.resource.UserApp;
import com.norvalio.main.api.model.resource.UserAppLicense;
import com.norvalio.main.api.model.resource.UserAppServer;
import com.norvalio.main.api.model.resource.UserPhysicsServer;
import com.norvalio.main.api.model.resource.UserVm;
import com.norvalio.main.api.model.resource.UserNorvaLio;
import com.norvalio.main.api.service.audit.AuditLog;
import com.norvalio.main.center.order.OrderService;
import com.norvalio.main.center.user.UserService;
import com.norvalio.main.module.account.BusinessManager;
import com.norvalio.main.module.account.GroupBusManager;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.OrgManager;
import com.norvalio.main.module.account.PermManager;
import com.norvalio.main.module.account.RoleManager;
import com.norvalio.main.module.account.RolePermManager;
import com.norvalio.main.module.account.ShareGroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.account.UserRoleManager;
import com.norvalio.main.module.account.dataperm.DataPermManager;
import com.norvalio.main.module.account.dataperm.QueryCriteriaManager;
import com.norvalio.main.module.billing.CloudOrderManager;
import com.norvalio.main.module.console.AvaliableZoneManager;
import com.norvalio.main.module.console.RegionManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.resource.UserAppLicenseManager;
import com.norvalio.main.module.resource.UserAppManager;
import com.norvalio.main.module.resource.UserAppServerManager;
import com.norvalio.main.module.resource.UserPhysicsServerManager;
import com.norvalio.main.module.resource.UserVmManager;
import com.norvalio.main.module.resource.UserNorvaLioManager;
import com.norvalio.main.service.EmailTemplate;
import com.norvalio.main.service.OperationLogService;
import com.norvalio.main.utils.CloudUtils;
import com.norvalio.main.utils.OrgUtil;
import com.norvalio.main.utils.StringUtil;

import graphql.kickstart.tools.GraphQLMutationResolver;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import org.apache.shiro.authc.credential.PasswordService;
import org.joda.time.DateTime;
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
    private DataPermManager dataPermManager;

    @Autowired
    private QueryCriteriaManager queryCriteriaManager;

    @Autowired
    private RolePermManager rolePermManager;

    @Autowired
    private PermManager permManager;

    @Autowired
    private RegionManager regionManager;

    @Autowired
    private AvaliableZoneManager avaliableZoneManager;

    @Autowired
    private WiseServerManager wiseServerManager;

    @Autowired
    private GroupBusManager groupBusManager;

    @Autowired
    private GroupManager groupManager;

    @Autowired
    private BusinessManager businessManager;

    @Autowired
    private UserAppManager userAppManager;

    @Autowired
    private UserAppLicenseManager userAppLicenseManager;

    @Autowired
    private UserVmManager userVmManager;

    @Autowired
    private UserAppServerManager userAppServerManager;

    @Autowired
    private UserPhysicsServerManager userPhysicsServerManager;

    @Autowired
    private UserNorvaLioManager userNorvaLioManager;

    @Autowired
    private CloudOrderManager cloudOrderManager;

    @Autowired
    private OrderService orderService;

    @Autowired
    private UserService userService;

    @Autowired
    private ShareGroupManager shareGroupManager;

    @AuditLog(description = "升级为企业账户", type = "update")
    public Group upgradeEnterprise(String userId, String name) {
        // 1. 创建新团队
        Group group = new Group();
        group.setName(name);
        group.setCreateTime(new Date());
        group.setDescri(name + " 企业账户");
        group.setRsystem(false);
        group.setAddomain("cloud.com");
        group.setPropCloud(false);
        group.setPrivateLine(false);
        group.setPreferArrearage(false);
        group = groupManager.saveOrUpdate(group);
        // 2. 关联公有云业务
        List<Business> businesses = businessManager.getByFilter("name#EQUAL#公有云业务");
        GroupBus groupBus = new GroupBus();
        groupBus.setGroupId(group.getId());
        groupBus.setBusId(businesses.get(0).getId());
        groupBus = groupBusManager.saveOrUpdate(groupBus);
        // 3. 创建根组织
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
        // 4. 升级用户属于团队并加入根组织
        User user = userManager.getById(userId);
        user.setGroupId(group.getId());
        user.setOrgId(org.getId());
        user.setUpdateTime(new Date());
        user = userManager.saveOrUpdate(user);
        // 5. 赋予用户企业管理员角色
        List<Role> roles = roleManager.getByFilter("name#EQUAL#企业管理员");
        UserRole userRole = new UserRole();
        userRole.setRoleId(roles.get(0).getId());
        userRole.setUserId(user.getId());
        userRole = userRoleManager.saveOrUpdate(userRole);
        // 6. 把资源从用户迁移到团队
        List<UserApp> userApps = userAppManager.getByFilter("userId#EQUAL#" + userId);
        for (UserApp ua : userApps) {
            ua.setTargetId(group.getId());
            userAppManager.saveOrUpdate(ua);
        }
        List<UserAppLicense> userAppLicenses = userAppLicenseManager.getByFilter("userId#EQUAL#" + userId);
        for (UserAppLicense ua : userAppLicenses) {
            ua.setTargetId(group.getId());
            userAppLicenseManager.saveOrUpdate(ua);
        }
        List<UserVm> userVms = userVmManager.getByFilter("userId#EQUAL#" + userId);
        for (UserVm uv : userVms) {
            uv.setTargetId(group.getId());
            userVmManager.saveOrUpdate(uv);
        }

        List<UserPhysicsServer> userPhysicsServers = userPhysicsServerManager.getByFilter("userId#EQUAL#" + userId);
        for (UserPhysicsServer uh : userPhysicsServers) {
            uh.setTargetId(group.getId());
            userPhysicsServerManager.saveOrUpdate(uh);
        }

        List<UserNorvaLio> userWiseClouds = userNorvaLioManager.getByFilter("targetId#EQUAL#" + userId);
        for (UserNorvaLio uw : userWiseClouds) {
            uw.setTargetId(group.getId());
            userNorvaLioManager.saveOrUpdate(uw);
        }
        List<UserAppServer> userAppServers = userAppServerManager.getByFilter("targetId#EQUAL#" + userId);
        for (UserAppServer uh : userAppServers) {
            uh.setTargetId(group.getId());
            userAppServerManager.saveOrUpdate(uh);
        }
        //把订单也迁移到团队
        List<CloudOrder> cloudOrders = cloudOrderManager.getByFilter("userId#EQUAL#" + userId);
        for (CloudOrder co : cloudOrders) {
            co.setUserId(group.getId());
            cloudOrderManager.saveOrUpdate(co);
        }

        //为新团队创建分享组
        WiseServer wiseServer = CloudUtils.getPreferWiseServer(group);
        shareGroupManager.createShareGroup(wiseServer, group.getId(),group.getName()+"_分享组",group.getName()+"_分享组");
        return group;
    }

    @AuditLog(description = "重置密码", type = "update")
    public String resetPassword(String userId, String password) {
        User user = userManager.getById(userId);
        if (user.getPlatpwd() == null || user.getPlatpwd().isEmpty()) {
            return "当前用户没有登录过，不能重置！";
        }
        boolean isCloudMember = CloudUtils.isCloudUser(user);
        if (isCloudMember){
            UserService.ResetResult result = userService.syncUserNewPassword(user, password);
            if(!result.isSuccess()){
                return result.getMessage();
            }
        }
        String encryptPassword = passwordService.encryptPassword(password);
        user.setPassword(encryptPassword);
        user.setPlatpwd(password);
        user.setPasswordUpdateTime(System.currentTimeMillis());
        user.setToken(null);
        user.setExpireTime(null);
        user.setHeartBeat(null);
        user.setClientType(null);
        user = userManager.saveOrUpdate(user);
        OperationLogService.createOperationLog(user.getUsername(), OperationLogService.Action.UPDATE_PASSWORD_OPE, "密码", true);
        if (user.getEmail() != null && !user.getEmail().isEmpty()) {
            EmailTemplate.sendResetNotify(user, new HashSet<>(), new HashSet<>(), null);
        }
        return "重置密码成功";
    }

    @AuditLog(description = "更新用户组织", type = "update")
    public User updateUserOrg(String userId, String orgId) {
        User user = userManager.getById(userId);
        user.setOrgId(orgId);
        return userManager.saveOrUpdate(user);
    }

    @AuditLog(description = "给用户添加角色", type = "update")
    public User addUserRole(String userId, String roleId) {
        List<UserRole> userRoles = userRoleManager.getByFilter("userId#EQUAL#" + userId + "_&_roleId#EQUAL#" + roleId);
        if (userRoles.size() == 0) {
            UserRole userRole = new UserRole();
            userRole.setRoleId(roleId);
            userRole.setUserId(userId);
            userRoleManager.saveOrUpdate(userRole);
        }
        return userManager.getById(userId);
    }

    @AuditLog(description = "给用户删除角色", type = "update")
    public User removeUserRole(String userId, String roleId) {
        List<UserRole> userRoles = userRoleManager.getByFilter("userId#EQUAL#" + userId + "_&_roleId#EQUAL#" + roleId);
        if (userRoles.size() > 0) {
            UserRole userRole = userRoles.get(0);
            userRoleManager.delete(userRole.getId());
        }
        return userManager.getById(userId);
    }

    @AuditLog(description = "给用户重新设置角色", type = "update")
    public User updateUserRoles(String userId, List<String> roleIds) throws InterruptedException {
        User user = userManager.getById(userId);
        List<UserRole> userRoles = userRoleManager.getByFilter("userId#EQUAL#" + userId);
        userRoleManager.deleteAll(userRoles);
        for (String roleId : roleIds) {
            UserRole userRole = new UserRole();
            userRole.setRoleId(roleId);
            userRole.setUserId(userId);
            userRoleManager.saveOrUpdate(userRole);
        }
        if(CloudUtils.isCloudUser(user)) {
            syncUserAccount(userManager.getById(userId));

            syncParaUserAccount(userManager.getById(userId));
        }
        return userManager.getById(userId);
    }

    @AuditLog(description = "创建组织", type = "update")
    public Org createOrg(Org org) {
        return orgManager.saveOrUpdate(org);
    }

    @AuditLog(description = "删除组织", type = "update")
    public Org deleteOrg(String orgId) {
        return orgManager.delete(orgId);
    }

    @AuditLog(description = "更新组织", type = "update")
    public Org updateOrg(Org org) {
        Org newOrg = orgManager.copyUpdateProps(org);
        return orgManager.saveOrUpdate(newOrg);
    }

    @AuditLog(description = "创建角色", type = "update")
    public Role createRole(Role role) {
        return roleManager.saveOrUpdate(role);
    }

    @AuditLog(description = "删除角色", type = "update")
    public Role deleteRole(String roleId) {
        return roleManager.delete(roleId);
    }

    @AuditLog(description = "更新角色", type = "update")
    public Role updateRole(Role role) {
        Role newRole = roleManager.copyUpdateProps(role);
        return roleManager.saveOrUpdate(newRole);
    }

    @AuditLog(description = "给角色增加权限", type = "update")
    public List<Perm> addRolePerms(String roleId, List<String> permIds) {
        List<Perm> permList = new ArrayList<>();
        for (String input : permIds) {
            RolePerm rolePerm = new RolePerm();
            rolePerm.setPermId(input);
            rolePerm.setRoleId(roleId);
            rolePermManager.saveOrUpdate(rolePerm);
            permList.add(permManager.getById(input));
        }
        return permList;
    }

    @AuditLog(description = "删除角色权限", type = "update")
    public List<Perm> removeRolePerms(String roleId, List<String> permIds) {
        List<Perm> permList = new ArrayList<>();
        List<RolePerm> rolePerms = rolePermManager.getByFilter("roleId#EQUAL#" + roleId + "_&_permId#IN#" + StringUtil.join(permIds));
        for (RolePerm rolePerm : rolePerms) {
            rolePermManager.delete(rolePerm.getId());
            permList.add(permManager.getById(rolePerm.getPermId()));
        }
        return permList;
    }

    @AuditLog(description = "给角色增加数据权限", type = "update")
    public DataPerm addRoleDataPerm(String roleId, DataPerm dataPerm) {
        for (QueryCriteria queryCriteria : dataPerm.getQueryCriterias()) {
            queryCriteriaManager.saveOrUpdate(queryCriteria);
        }
        dataPerm.setRoleId(roleId);
        return dataPermManager.saveOrUpdate(dataPerm);
    }

    @AuditLog(description = "删除角色数据权限", type = "update")
    public DataPerm removeRoleDataPerm(String roleId, String dataPermId) {
        List<QueryCriteria> queryCriteriaList = queryCriteriaManager.getByFilter("dataPermId#EQUAL#" + dataPermId);
        queryCriteriaManager.deleteAll(queryCriteriaList);
        return dataPermManager.delete(dataPermId);
    }

    @AuditLog(description = "给DataPerm增加数据权限", type = "update")
    public QueryCriteria addDataPermQueryCriteria(String dataPermId, QueryCriteria queryCriteria) {
        queryCriteria.setDataPermId(dataPermId);
        return queryCriteriaManager.saveOrUpdate(queryCriteria);
    }

    @AuditLog(description = "给DataPerm更新数据权限", type = "update")
    public QueryCriteria updateDataPermQueryCriteria(String dataPermId, QueryCriteria queryCriteria) {
        QueryCriteria newQueryCriteria = queryCriteriaManager.copyUpdateProps(queryCriteria);
        newQueryCriteria.setDataPermId(dataPermId);
        return queryCriteriaManager.saveOrUpdate(newQueryCriteria);
    }

    @AuditLog(description = "删除DataPerm数据权限", type = "update")
    public QueryCriteria removeDataPermQueryCriteria(String dataPermId, String queryCriteriaId) {
        return queryCriteriaManager.delete(queryCriteriaId);
    }

    @AuditLog(description = "创建Region", type = "update")
    public Region createRegion(Region region) {
        return regionManager.saveOrUpdate(region);
    }

    @AuditLog(description = "删除Region", type = "update")
    public Region deleteRegion(String regionId) {
        return regionManager.delete(regionId);
    }

    @AuditLog(description = "更新Region", type = "update")
    public Region updateRegion(Region region) {
        Region newRegion = regionManager.copyUpdateProps(region);
        return regionManager.saveOrUpdate(newRegion);
    }

    @AuditLog(description = "创建AvaliableZone", type = "update")
    public AvaliableZone createAvaliableZone(AvaliableZone zone) {
        return avaliableZoneManager.saveOrUpdate(zone);
    }

    @AuditLog(description = "删除AvaliableZone", type = "update")
    public AvaliableZone deleteAvaliableZone(String zoneId) {
        return avaliableZoneManager.delete(zoneId);
    }

    @AuditLog(description = "更新AvaliableZone", type = "update")
    public AvaliableZone updateAvaliableZone(AvaliableZone zone) {
        AvaliableZone newZone = avaliableZoneManager.copyUpdateProps(zone);
        return avaliableZoneManager.saveOrUpdate(newZone);
    }

    @AuditLog(description = "创建WiseServer", type = "update")
    public WiseServer createWiseServer(WiseServer server) {
        WiseServer newServer = wiseServerManager.saveOrUpdate(server);
        if (server.getGroupId() != null && server.getGroupId().compareToIgnoreCase("-1") != 0){
            // 一年的小时数
            Integer hours = Math.toIntExact((DateTime.now().plusYears(1).getMillis() - System.currentTimeMillis()) / 3600000L);
            User user = new User();
            user.setId("");
            user.setGroupId(server.getGroupId());
            CloudOrder order = orderService.createOrder("PRO05", "request", user, "package", hours, newServer.getId(), null, 0D, false, false);
            order = cloudOrderManager.saveOrUpdate(order);
            orderService.processOrder(order);
        }
        syncWiseServerConfigs(newServer.getId());
        return newServer;
    }

}

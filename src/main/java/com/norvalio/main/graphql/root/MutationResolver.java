package com.norvalio.main.graphql.root;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.cp.lock.FencedLock;
import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.Org;
import com.norvalio.main.api.model.account.Role;
import com.norvalio.main.api.model.account.SettingType;
import com.norvalio.main.api.model.account.ShareGroup;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.account.UserRole;
import com.norvalio.main.api.model.account.UserSync;
import com.norvalio.main.api.model.common.Message;
import com.norvalio.main.api.model.common.Property;
import com.norvalio.main.api.model.console.DiskPackage;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.paracloud.ParaCloud;
import com.norvalio.main.api.model.service.MailAccount;
import com.norvalio.main.api.service.audit.AuditLog;
import com.norvalio.main.module.account.DownloadUserManager;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.OrgManager;
import com.norvalio.main.module.account.RoleManager;
import com.norvalio.main.module.account.ShareGroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.account.UserRoleManager;
import com.norvalio.main.module.account.UserSettingManager;
import com.norvalio.main.module.account.UserSyncManager;
import com.norvalio.main.module.billing.price.AppLicenseDisPriceManager;
import com.norvalio.main.module.billing.price.AppLicensePriceManager;
import com.norvalio.main.module.common.MessageManager;
import com.norvalio.main.module.common.PropertyManager;
import com.norvalio.main.module.console.AppLicenseModelManager;
import com.norvalio.main.module.console.DiskPackageManager;
import com.norvalio.main.module.diskexplore.DataClassifiedManager;
import com.norvalio.main.module.diskexplore.WebdavLogManager;
import com.norvalio.main.module.external.DutyCalendarManager;
import com.norvalio.main.module.fileapproval.FileDownloadApprovalMappingManager;
import com.norvalio.main.module.market.DownloadWaterBillsManager;
import com.norvalio.main.module.market.ModelTreeManager;
import com.norvalio.main.module.market.ShareModelManager;
import com.norvalio.main.module.online.OnlineAdminManager;
import com.norvalio.main.module.online.OnlineServerManager;
import com.norvalio.main.module.online.OnlineServerModelManager;
import com.norvalio.main.module.online.OnlineUserManager;
import com.norvalio.main.module.online.OnlineVmManager;
import com.norvalio.main.module.operation.ProfileManager;
import com.norvalio.main.module.paracloud.ParaCloudManager;
import com.norvalio.main.module.resource.GroupAppManager;
import com.norvalio.main.module.resource.GroupCaeAppManager;
import com.norvalio.main.module.sales.AutoDemoManager;
import com.norvalio.main.module.service.MailAccountManager;
import com.norvalio.main.module.threede.ThreeDEApprovalManager;
import com.norvalio.main.module.threede.ThreeDEGroupManager;
import com.norvalio.main.module.threede.ThreeDEUserManager;
import com.norvalio.main.service.EmailTemplate;
import com.norvalio.main.service.OperationLogService;
import com.norvalio.main.setting.SystemConfig;
import com.norvalio.main.utils.ActivitiUtils;
import com.norvalio.main.utils.BeanUtils;
import com.norvalio.main.utils.CloudUtils;
import com.norvalio.main.utils.JWTHelper;
import com.norvalio.main.utils.NewParaOSHelper;
import com.norvalio.main.utils.SpringContextHelper;
import com.norvalio.main.utils.StringUtil;
import com.norvalio.main.utils.WiseRouterHelper;

import graphql.kickstart.tools.GraphQLMutationResolver;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.authc.credential.PasswordService;
import org.joda.time.DateTime;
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
    @Autowired
    @Lazy
    private UserManager userManager;

    @Autowired
    private MailAccountManager mailAccountManager;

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
    private DiskPackageManager diskPackageManager;

    @Autowired
    private UserSyncManager userSyncManager;

    @Autowired
    private PropertyManager propertyManager;

    @Autowired
    private GroupManager groupManager;

    @Autowired
    private WiseRouterHelper wiseRouterHelper;

    @Autowired
    private ParaCloudManager paraCloudManager;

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

    @Autowired
    private ShareModelManager shareModelManager;

    @Autowired
    private DownloadWaterBillsManager downloadWaterBillsManager;

    @Autowired
    private ModelTreeManager modelTreeManager;

    @Autowired
    private ShareGroupManager shareGroupManager;

    @Autowired
    private DownloadUserManager downloadUserManager;

    @Autowired
    private AutoDemoManager autoDemoManager;

    @Autowired
    private UserSettingManager userSettingManager;

    @Autowired
    private ProfileManager profileManager;

    @Autowired
    private AppLicenseModelManager appLicenseModelManager;

    @Autowired
    private AppLicensePriceManager appLicensePriceManager;

    @Autowired
    private AppLicenseDisPriceManager appLicenseDisPriceManager;

    @Autowired
    private WebdavLogManager webdavLogManager;

    @Autowired
    private ThreeDEGroupManager threeDEGroupManager;
    @Autowired
    private ThreeDEUserManager threeDEUserManager;
    @Autowired
    private ThreeDEApprovalManager threeDEApprovalManager;
    @Autowired
    private DutyCalendarManager dutyCalendarManager;

    @Autowired
    private DataClassifiedManager dataClassifiedManager;

    @Autowired
    private FileDownloadApprovalMappingManager fileDownloadApprovalMappingManager;

    @Autowired
    private GroupAppManager groupAppManager;

    @Autowired
    private GroupCaeAppManager groupCaeAppManager;

    @Autowired
    private HazelcastInstance hazelcastInstance;

    @AuditLog(description = "创建推送消息", type = "update")
    public List<Message> createMessage(List<Message> inputs) {
        List<Message> result = new ArrayList<>();

        return result;
    }

    @AuditLog(description = "消息已读", type = "update")
    public User seenMessages(String userId) {
        if (userId == null || StringUtils.isEmpty(userId)) {
            return null;
        }
        messageManager.updateMessageCompleteByUserId(userId);
        User byId = userManager.getById(userId);

        return byId;
    }

    @AuditLog(description = "更新用户信息", type = "update")
    public User updateUserInfo(User newUser) {

        User user = userManager.getById(newUser.getId());
        boolean preActive = user.isLocked();

        if (newUser.getActive() != null
                && newUser.getActive().compareTo(user.getActive()) != 0) {

            // JWT解析当前用户
            JWTHelper.VerifResult verifResult = JWTHelper.getLoginUser();
            User loginUser = verifResult.getUser();

            newUser.setMsg(loginUser.getUsername() + (newUser.getActive() ? "激活用户" : "锁定用户"));
            if (newUser.getActive()) {
                newUser.setLoginTimes(0);
            }
            String msg = newUser.getActive() ? "激活用户 -> 锁定用户" : "锁定用户 -> 激活用户";
            OperationLogService.createOperationLog(user.getUsername(), OperationLogService.Action.EDIT_OPE, "登录状态(" + msg + ")",true);

            List<UserSync> userSyncs = userSyncManager.getByFilter("userId#EQUAL#" + newUser.getId());

            if (newUser.getActive() && userSyncs.size() == 0) {
                try {
                    logger.info("激活用户同步到wiseos:{}", newUser.getUsername());
                    syncUserAccount(newUser);
                } catch (InterruptedException ex) {
                    logger.error("激活用户同步wiseos出错，错误信息:{}", ex.getMessage());
                }
            }
        }
        Map<String, String> classifiedLevel = new HashMap<>();
        classifiedLevel.put("UNCLASSIFIED_LEVEL", "非涉密");
        classifiedLevel.put("GENERAL_LEVEL", "一般");
        classifiedLevel.put("IMPORTANT_LEVEL", "重要");
        classifiedLevel.put("CORE_LEVEL", "核心");
        if
        (newUser.getClassifiedLevel()!=null
                &&user.getClassifiedLevel()!=null
                && newUser.getClassifiedLevel().compareTo(user.getClassifiedLevel())==-1){
            OperationLogService.createOperationLog(user.getUsername(), OperationLogService.Action.EDIT_OPE, "涉密等级(" + classifiedLevel.get(user.getClassifiedLevel().toString()) + " -> " + classifiedLevel.get(newUser.getClassifiedLevel().toString()) + ")",true);
        }


        BeanUtils.copyNotNullProperties(newUser, user);
        user = userManager.saveOrUpdate(user);

        boolean postActive = user.isLocked();
        if (preActive != postActive) {
            List<WiseServer> prefers = CloudUtils.getUserPreferWiseServers(user);
            controlUserAccount(user, prefers, postActive);
        }

        ActivitiUtils.updateActivitiUser(user);

        return user;
    }

    @AuditLog(description = "用户操作记录", type = "update")
    public String operationInfoRecord(String operation) {
        JWTHelper.VerifResult verifResult = JWTHelper.getLoginUser();
        verifResult.getUser();
        OperationLogService.createOperationLog("", OperationLogService.Action.RECORD_OPE, operation,true);

        return operation;
    }

    @AuditLog(description = "更新用户", type = "update")
    public User updateUser(User newUser, List<String> roleIds) throws InterruptedException {

        List<Property> properties = propertyManager.getByFilter("propType#EQUAL#" + User.class.getSimpleName() + "_&_targetId#EQUAL#" + newUser.getId());
        propertyManager.deleteAll(properties);
        User user = userManager.getById(newUser.getId());
        BeanUtils.copyNotNullProperties(newUser, user);
        user = userManager.saveOrUpdate(user);
        boolean isAlreadyCloudUser = CloudUtils.isCloudUser(user);
        List<UserRole> userRoles = userRoleManager.getByFilter("userId#EQUAL#" + user.getId());
        userRoleManager.deleteAll(userRoles);
        for(String roleId:roleIds){
            UserRole userRole = new UserRole();
            userRole.setRoleId(roleId);
            userRole.setUserId(user.getId());
            userRoleManager.saveOrUpdate(userRole);
        }

        if (!isAlreadyCloudUser && CloudUtils.isCloudUser(user)) {
            syncUserAccount(userManager.getById(user.getId()));
            syncParaUserAccount(userManager.getById(user.getId()));
        }

        ActivitiUtils.updateActivitiUser(user);
        return userManager.getById(user.getId());
    }

    @AuditLog(description = "修改用户业务组织", type = "update")
    public User switchUser(User newUser, List<String> roleIds) throws InterruptedException {

        User user = userManager.getById(newUser.getId());
        String sourceGroupId = user.getGroupId();
        BeanUtils.copyNotNullProperties(newUser, user);
        if (StringUtil.isNotEmpty(newUser.getOrgId())) {
            if(!newUser.getOrgId().equals(user.getOrgId())){
                user.setOrgId(newUser.getOrgId());
            }
        }else{
            List<Org> orgs = orgManager.getByFilter("name#EQUAL#"+"根部门"+"_&_groupId#EQUAL#"+user.getGroupId());
            if(orgs.size()>0){
                user.setOrgId(orgs.get(0).getId());
            }
        }
        user = userManager.saveOrUpdate(user);
        boolean isAlreadyCloudUser = CloudUtils.isCloudUser(user);
        List<UserRole> userRoles = userRoleManager.getByFilter("userId#EQUAL#" + user.getId());
        userRoleManager.deleteAll(userRoles);
        boolean isAdminRole=false;
        for(String roleId:roleIds){
            UserRole userRole = new UserRole();
            userRole.setRoleId(roleId);
            userRole.setUserId(user.getId());
            userRoleManager.saveOrUpdate(userRole);
            Role role = roleManager.getById(roleId);
            if(role.getName().contains("管理")){
                isAdminRole=true;
            }
        }
        if(isAdminRole){
            NewParaOSHelper newParaOSHelper = SpringContextHelper.getBean(NewParaOSHelper.class);
            ParaCloudManager paraCloudManager = SpringContextHelper.getBean(ParaCloudManager.class);
            List<ParaCloud> all = paraCloudManager.findAll();
            if(all!=null&&!all.isEmpty()){
                ParaCloud paraCloud = all.get(0);
                logger.info("创建新用户，模拟登入paracloud");
                NewParaOSHelper.LoginBean bean = newParaOSHelper.loginParaOS(paraCloud, paraCloud.getUsername(), paraCloud.getPassword());
                newParaOSHelper.assignUserRole(paraCloud,bean.getToken(),user.getUsername());
            }
        }

        if (!isAlreadyCloudUser && CloudUtils.isCloudUser(user)) {
            syncUserAccount(userManager.getById(user.getId()));
            syncParaUserAccount(userManager.getById(user.getId()));
        }

        ActivitiUtils.switchActivitiUserGroup(user, sourceGroupId);
        Group group = groupManager.getById(user.getGroupId());
        userManager.switchUserResourcesGroup(user.getId(), group.isPublicCloud() ? user.getId() : user.getGroupId());
        return userManager.getById(user.getId());
    }

    @AuditLog(description = "创建用户", type = "update")
    public User createUser(User newUser, List<String> roleIds, boolean sendMail, String accountId) throws InterruptedException {
        logger.info("创建新用户 {}", newUser.getUsername());
        newUser.setUsername(newUser.getUsername().trim());
        newUser.setPassword(newUser.getPassword().trim());
        Group group = groupManager.getById(newUser.getGroupId());
        List<User> existUsers = userManager.findUsersByNameAndDomain(newUser.getUsername(), group.getAddomain());
        if(existUsers.size()>0){
            OperationLogService.createOperationLog(newUser.getUsername(), OperationLogService.Action.CREATE_OPE, "用户",false);
            logger.info("创建新用户在数据库中发现新用户名 {} 已存在，无法创建", newUser.getUsername());
            return null;
        }
        newUser.setCreateTime(new Date());
        newUser.setUpdateTime(new Date());
        newUser.setSalt("");
        newUser.setDetail("");
        newUser.setSetting("");
        newUser.setFirstLogin(true);
        newUser.setDeleted(false);
        newUser.setLocked(false);
        newUser.setActive(false);
        newUser.setMsg("新建用户！");

        // 明文
        newUser.setPlatpwd(newUser.getPassword());
        newUser.setPasswordUpdateTime(System.currentTimeMillis());

        String password = passwordService.encryptPassword(newUser.getPassword());
        newUser.setPassword(password);

        newUser.setGidNumber(70002);

            FencedLock uidLock = hazelcastInstance.getCPSubsystem().getLock("uidLock");
            uidLock.lock();
            try {
                logger.info("创建新用户拿到锁");
                Integer minId = userManager.findMaxUid();
                if(minId==null){
                    minId = 70000;
                }
                newUser.setUidNumber(minId+1);
                newUser = userManager.saveOrUpdate(newUser);
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                uidLock.unlock();
            }


        boolean isAdminRole=false;
        for(String roleId:roleIds){
            UserRole userRole = new UserRole(newUser.getId(), roleId);
            userRoleManager.saveOrUpdate(userRole);
            Role role = roleManager.getById(roleId);
            if(role.getName().contains("管理")){
                isAdminRole=true;
            }
        }


        if (CloudUtils.isCloudUser(newUser) || this.systemConfig.privateCloud) {
            syncUserAccount(newUser);
            syncParaUserAccount(newUser);
            if (!group.getPropCloud()) {
                List<DiskPackage> diskPackages = this.diskPackageManager.findAll();
                if (diskPackages.size() > 0) {
                    DiskPackage select = null;
                    for(DiskPackage diskPackage: diskPackages) {
                        if (select == null) {
                            select = diskPackage;
                        } else {
                            if (select.getSize() - diskPackage.getSize() > 0) {
                                select = diskPackage;
                            }
                        }
                    }
                    if(null!=select) {
                        try {
                            adminAssignUserDisk(newUser.getId(), select.getId(), DateTime.now().plusYears(1).toDate(), "package");
                        } catch (JsonProcessingException e) {
                            e.printStackTrace();
                            logger.error("自动为用户 {} 授权磁盘空间失败： {}", newUser.getUsername(), e.getMessage());
                        }
                    } else {
                        logger.debug("没有找到可用的DiskPackage, 无法为用户 {} 授权默认的区块链网盘", newUser.getUsername());
                    }
                }
            }

            List<ShareGroup> shareGroups = shareGroupManager.getByFilter("groupId#EQUAL#" + newUser.getGroupId());

            if (shareGroups.size() > 0) {
                WiseServer wiseServer = CloudUtils.getPreferWiseServer(newUser);

                shareGroupManager.addUserToShareGroup(wiseServer, shareGroups.get(0), newUser.getId());
            }
        }


        if (CloudUtils.is3DEUser(newUser)) {

            //用户已经创建完, 让router创建用户
            wiseRouterHelper.createUser(newUser.getUsername(), newUser.getEmail());
        }

        if (sendMail) {
            if (newUser.getEmail() != null && !newUser.getEmail().isEmpty()) {
                MailAccount mailAccount = mailAccountManager.getById(accountId);

                EmailTemplate.sendRegisterNotify(newUser, new HashSet<>(), new HashSet<>(), mailAccount);
            }
        }
        ActivitiUtils.createActivitiUser(newUser);
        userSettingManager.updateUserSetting("", newUser.getId(), SettingType.valueOf("SETTING_DISKEXPLORER"), false);


        NewParaOSHelper newParaOSHelper = SpringContextHelper.getBean(NewParaOSHelper.class);
        ParaCloudManager paraCloudManager = SpringContextHelper.getBean(ParaCloudManager.class);
        List<ParaCloud> all = paraCloudManager.findAll();
        if(all!=null&&!all.isEmpty()){
            ParaCloud paraCloud = all.get(0);
            logger.info("创建新用户，模拟登入paracloud");
            newParaOSHelper.loginOPT(all.get(0),newUser);
            if(isAdminRole){
                NewParaOSHelper.LoginBean bean = newParaOSHelper.loginParaOS(paraCloud, paraCloud.getUsername(),paraCloud.getPassword());
                newParaOSHelper.assignUserRole(paraCloud,bean.getToken(),newUser.getUsername());
            }
        }
        OperationLogService.createOperationLog(newUser.getUsername(), OperationLogService.Action.CREATE_OPE, "用户",true);

        return newUser;
    }

}

package com.norvalio.main.graphql.root;
import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.Org;
import com.norvalio.main.api.model.account.ShareGroup;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.account.UserRole;
import com.norvalio.main.api.model.account.UserSync;
import com.norvalio.main.api.model.billing.AccountBills;
import com.norvalio.main.api.model.billing.CloudOrder;
import com.norvalio.main.api.model.billing.account.Account;
import com.norvalio.main.api.model.billing.account.DisWaterBills;
import com.norvalio.main.api.model.billing.account.WaterBills;
import com.norvalio.main.api.model.common.AccessMode;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.external.ExternalOrder;
import com.norvalio.main.api.model.external.points.AccountPoints;
import com.norvalio.main.api.model.paracloud.ParaCloud;
import com.norvalio.main.api.model.resource.UserApp;
import com.norvalio.main.api.model.resource.UserAppLicense;
import com.norvalio.main.api.model.resource.UserAppServer;
import com.norvalio.main.api.model.resource.UserAuthorize;
import com.norvalio.main.api.model.resource.UserCaeApp;
import com.norvalio.main.api.model.resource.UserDisk;
import com.norvalio.main.api.model.resource.UserPhysicsServer;
import com.norvalio.main.api.model.resource.UserVm;
import com.norvalio.main.api.service.audit.AuditLog;
import com.norvalio.main.api.service.mailserver.MailPayload;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.OrgManager;
import com.norvalio.main.module.account.ShareGroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.account.UserRoleManager;
import com.norvalio.main.module.account.UserSyncManager;
import com.norvalio.main.module.billing.AccountBillsManager;
import com.norvalio.main.module.billing.AccountManager;
import com.norvalio.main.module.billing.CloudOrderManager;
import com.norvalio.main.module.billing.DisWaterBillsManager;
import com.norvalio.main.module.billing.WaterBillsManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.external.ExternalOrderManager;
import com.norvalio.main.module.external.points.AccountPointsManager;
import com.norvalio.main.module.paracloud.ParaCloudManager;
import com.norvalio.main.module.resource.UserAppLicenseManager;
import com.norvalio.main.module.resource.UserAppManager;
import com.norvalio.main.module.resource.UserAppServerManager;
import com.norvalio.main.module.resource.UserAuthorizeManager;
import com.norvalio.main.module.resource.UserCaeAppManager;
import com.norvalio.main.module.resource.UserDiskManager;
import com.norvalio.main.module.resource.UserPhysicsServerManager;
import com.norvalio.main.module.resource.UserVmManager;
import com.norvalio.main.service.EmailService;
import com.norvalio.main.service.OperationLogService;
import com.norvalio.main.utils.ActivitiUtils;
import com.norvalio.main.utils.CloudUtils;
import com.norvalio.main.utils.DateUtil;
import com.norvalio.main.utils.NewParaOSHelper;
import com.norvalio.main.utils.SpringContextHelper;
import com.norvalio.main.utils.StringUtil;
import com.norvalio.main.utils.WiseOSHelper;
import com.norvalio.main.utils.WiseRouterHelper;

import graphql.kickstart.tools.GraphQLMutationResolver;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class MutationResolver implements GraphQLMutationResolver {
    @Lazy
    @Autowired
    private UserManager userManager;
    @Autowired
    private UserRoleManager userRoleManager;
    @Autowired
    private WiseServerManager wiseServerManager;
    @Autowired
    private UserSyncManager userSyncManager;
    @Autowired
    private WiseOSHelper wiseOSHelper;
    @Autowired
    private WiseRouterHelper wiseRouterHelper;
    @Autowired
    private UserDiskManager userDiskManager;
    @Autowired
    private AccountManager accountManager;
    @Autowired
    private AccountBillsManager accountBillsManager;
    @Autowired
    private WaterBillsManager waterBillsManager;
    @Autowired
    private DisWaterBillsManager disWaterBillsManager;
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
    private CloudOrderManager cloudOrderManager;
    @Autowired
    private UserAuthorizeManager userAuthorizeManager;
    @Autowired
    private UserCaeAppManager userCaeAppManager;
    @Autowired
    private EmailService emailService;
    @Autowired
    private ExternalOrderManager externalOrderManager;
    @Autowired
    private AccountPointsManager accountPointsManager;
    @Autowired
    private ShareGroupManager shareGroupManager;

    private void sendRegisterMail(User newUser){
        MailPayload payload = new MailPayload();
        Map<String, Object> params = new HashMap<>();
        params.put("alias", newUser.getAlias());
        params.put("username", newUser.getUsername());
        params.put("password", newUser.getPlatpwd());
        params.put("senddate", DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm"));
        payload.setPayload(params);
        payload.setSubject("【星河平台】注册合作伙伴成功！");
        payload.setHtml(true);
        payload.setType("register.html");
        payload.setTo(newUser.getEmail());
        emailService.sendEmail(payload, newUser, null);
    }

    /**
     * 同步用户账号到WiseOS WiseServer
     * @param newUser
     * @throws InterruptedException
     */
    public static void syncUserAccount(User newUser) throws InterruptedException {
        List<WiseServer> servers = CloudUtils.getUserPreferWiseServers(newUser);
        MutationResolver.syncUserAccount(newUser, servers);
    }

    public static void syncUserAccount(User newUser, List<WiseServer> servers) throws InterruptedException {
        if(servers.size() == 0) return;
        UserSyncManager userSyncManager = SpringContextHelper.getBean(UserSyncManager.class);
        CountDownLatch countDownLatch = new CountDownLatch(servers.size());
        ExecutorService executorService = Executors.newFixedThreadPool(servers.size() > 10 ? 10 : servers.size());
        for(WiseServer server : servers) {
            List<UserSync> userSyncs = userSyncManager.getByFilter("userId#EQUAL#" + newUser.getId() + "_&_serverId#EQUAL#" + server.getId());
            if(userSyncs.size() > 0){
                userSyncs.get(0).setSync(false);
                userSyncs.get(0).setMessage("未进行同步");
                userSyncManager.saveOrUpdate(userSyncs.get(0));
            }else{
                UserSync userSync = new UserSync();
                userSync.setSync(false);
                userSync.setMessage("未进行同步");
                userSync.setServerId(server.getId());
                userSync.setServerName(server.getName());
                userSync.setServerType("wiseserver");
                userSync.setUserId(newUser.getId());
                userSyncManager.saveOrUpdate(userSync);
            }
            CreateUserRunnable runnable = new CreateUserRunnable(server, newUser, countDownLatch);
            executorService.submit(runnable);
        }
        countDownLatch.await();
        executorService.shutdown();
    }

    public static class CreateUserRunnable implements Runnable {
        private final WiseServer server;
        private final User user;
        private Org org;
        private final CountDownLatch countDownLatch;

        public CreateUserRunnable(WiseServer server, User user, CountDownLatch countDownLatch){
            OrgManager orgManager = SpringContextHelper.getBean(OrgManager.class);
            this.server = server;
            this.user = user;
            this.org = orgManager.getById(user.getOrgId());
            this.countDownLatch = countDownLatch;
        }

        @Override
        public void run(){
            WiseOSHelper wiseOSHelper = SpringContextHelper.getBean(WiseOSHelper.class);
            UserSyncManager userSyncManager = SpringContextHelper.getBean(UserSyncManager.class);
            GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
            OrgManager orgManager = SpringContextHelper.getBean(OrgManager.class);
            WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, server, server.getUsername(), server.getPassword());
            if(bean != null){
                Group group = groupManager.getById(user.getGroupId());
                StringBuilder orgOu = new StringBuilder();
                while (StringUtil.isNotEmpty(org.getParent())) {
                    orgOu.insert(0, "/" + org.getName());
                    org = orgManager.getById(org.getParent());
                }
                String groupOu = group.getGroupOu() + orgOu;

                WiseOSHelper.UserIns result = wiseOSHelper.createUser(AccessMode.MANAGE,
                        server,
                        bean.getAtoken(),
                        user.getUsername(),
                        user.getPlatpwd(),
                        groupOu,
                        user.getEmail(),
                        user.getAlias(),
                        user.getPhone(),
                        user.getUidNumber(),
                        user.getGidNumber());
                boolean success = result.isSuccess();
                if(!result.isSuccess()){
                    if(result.getMsg().indexOf("已存在") > -1){
                        success = true;
                    }
                }
                List<UserSync> userSyncs = userSyncManager.getByFilter("userId#EQUAL#" + user.getId() + "_&_serverId#EQUAL#" + server.getId());
                if(userSyncs.size() > 0){
                    userSyncs.get(0).setSync(success);
                    userSyncs.get(0).setMessage(success ? "用户同步成功！" : result.getMsg());
                    userSyncManager.saveOrUpdate(userSyncs.get(0));
                }
            }
            countDownLatch.countDown();
        }
    }

    public static void controlUserAccount(User newUser, List<WiseServer> servers, boolean active){
        try{
            if(servers.size() == 0) return;
            CountDownLatch countDownLatch = new CountDownLatch(servers.size());
            ExecutorService executorService = Executors.newFixedThreadPool(servers.size() > 10 ? 10 : servers.size());
            for(WiseServer server : servers) {
                ControlUserRunnable runnable = new ControlUserRunnable(server, newUser, active, countDownLatch);
                executorService.submit(runnable);
            }
            countDownLatch.await();
            executorService.shutdown();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static class ControlUserRunnable implements Runnable {
        private final WiseServer server;
        private final User user;
        private final boolean active;
        private final CountDownLatch countDownLatch;

        public ControlUserRunnable(WiseServer server, User user, boolean active, CountDownLatch countDownLatch){
            this.server = server;
            this.user = user;
            this.active = active;
            this.countDownLatch = countDownLatch;
        }

        @Override
        public void run(){
            WiseOSHelper wiseOSHelper = SpringContextHelper.getBean(WiseOSHelper.class);
            WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, server, server.getUsername(), server.getPassword());
            if(bean != null){
                WiseOSHelper.NomalResult result = null;
                if(active){
                    result = wiseOSHelper.disableUser(AccessMode.MANAGE, server, bean.getAtoken(), user.getUsername());
                }else{
                    result = wiseOSHelper.activeUser(AccessMode.MANAGE, server, bean.getAtoken(), user.getUsername());
                }
                if(result == null || !result.isSuccess()){
                    System.out.println((active ? "启用" : "禁用") + "用户" + user.getUsername() + " 失败！ " + "WiseServer:" + server.getName());
                }
            }
            countDownLatch.countDown();
        }
    }
    /**
     * 同步ParaCloud用户
     * @param newUser
     * @throws InterruptedException
     */
    public static void syncParaUserAccount(User newUser) throws InterruptedException {
        ParaCloudManager paraCloudManager = SpringContextHelper.getBean(ParaCloudManager.class);
        UserSyncManager userSyncManager = SpringContextHelper.getBean(UserSyncManager.class);
        List<ParaCloud> servers = paraCloudManager.findAll();
        if(servers.size() == 0) return;
        CountDownLatch countDownLatch = new CountDownLatch(servers.size());
        ExecutorService executorService = Executors.newFixedThreadPool(servers.size() > 10 ? 10 : servers.size());
        for(ParaCloud server : servers) {
            List<UserSync> userSyncs = userSyncManager.getByFilter("userId#EQUAL#" + newUser.getId() + "_&_serverId#EQUAL#" + server.getId());
            if(userSyncs.size() > 0){
                userSyncs.get(0).setSync(false);
                userSyncs.get(0).setMessage("未进行同步");
                userSyncManager.saveOrUpdate(userSyncs.get(0));
            }else{
                UserSync userSync = new UserSync();
                userSync.setSync(false);
                userSync.setMessage("未进行同步");
                userSync.setServerId(server.getId());
                userSync.setServerName(server.getName());
                userSync.setServerType("paracloud");
                userSync.setUserId(newUser.getId());
                userSyncManager.saveOrUpdate(userSync);
            }
            CreateParaUserRunnable runnable = new CreateParaUserRunnable(server, newUser, countDownLatch);
            executorService.submit(runnable);
        }
        countDownLatch.await();
        executorService.shutdown();
    }

    /**
     * 同步ParaCloud用户
     * @param newUser
     * @throws InterruptedException
     */
    public static void syncParaUserAccount(User newUser, List<ParaCloud> servers) throws InterruptedException {
        ParaCloudManager paraCloudManager = SpringContextHelper.getBean(ParaCloudManager.class);
        UserSyncManager userSyncManager = SpringContextHelper.getBean(UserSyncManager.class);
        if(servers.size() == 0) return;
        CountDownLatch countDownLatch = new CountDownLatch(servers.size());
        ExecutorService executorService = Executors.newFixedThreadPool(servers.size() > 10 ? 10 : servers.size());
        for(ParaCloud server : servers) {
            List<UserSync> userSyncs = userSyncManager.getByFilter("userId#EQUAL#" + newUser.getId() + "_&_serverId#EQUAL#" + server.getId());
            if(userSyncs.size() > 0){
                userSyncs.get(0).setSync(false);
                userSyncs.get(0).setMessage("未进行同步");
                userSyncManager.saveOrUpdate(userSyncs.get(0));
            }else{
                UserSync userSync = new UserSync();
                userSync.setSync(false);
                userSync.setMessage("未进行同步");
                userSync.setServerId(server.getId());
                userSync.setServerName(server.getName());
                userSync.setServerType("paracloud");
                userSync.setUserId(newUser.getId());
                userSyncManager.saveOrUpdate(userSync);
            }
            CreateParaUserRunnable runnable = new CreateParaUserRunnable(server, newUser, countDownLatch);
            executorService.submit(runnable);
        }
        countDownLatch.await();
        executorService.shutdown();
    }

    public static class CreateParaUserRunnable implements Runnable {
        private final ParaCloud server;
        private final User user;
        private final Org org;
        private final CountDownLatch countDownLatch;

        public CreateParaUserRunnable(ParaCloud server, User user, CountDownLatch countDownLatch){
            OrgManager orgManager = SpringContextHelper.getBean(OrgManager.class);
            this.server = server;
            this.user = user;
            this.org = orgManager.getById(user.getOrgId());
            this.countDownLatch = countDownLatch;
        }

        @Override
        public void run(){
            NewParaOSHelper paraOSHelper = SpringContextHelper.getBean(NewParaOSHelper.class);
            UserSyncManager userSyncManager = SpringContextHelper.getBean(UserSyncManager.class);
            NewParaOSHelper.LoginBean bean = paraOSHelper.loginParaOS(server, server.getUsername(), server.getPassword());
            if(bean != null){
                NewParaOSHelper.UserIns result = paraOSHelper.createUser(server, bean.getToken(), user.getUsername(), user.getPlatpwd());
                boolean success = result != null;
                List<UserSync> userSyncs = userSyncManager.getByFilter("userId#EQUAL#" + user.getId() + "_&_serverId#EQUAL#" + server.getId());
                if(userSyncs.size() > 0){
                    userSyncs.get(0).setSync(success);
                    userSyncs.get(0).setMessage(success ? "用户创建成功" : "用户创建失败");
                    userSyncManager.saveOrUpdate(userSyncs.get(0));
                }
            }
            countDownLatch.countDown();
        }
    }

    @AuditLog(description = "删除用户", type = "update")
    public User deleteUser(String userId){
        User user = userManager.getById(userId);
        if(CloudUtils.isCloudUser(user)){
            List<WiseServer> wiseServers = wiseServerManager.findAll();
            for(WiseServer server : wiseServers){
                WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, server, server.getUsername(), server.getPassword());
                if(bean != null)
                    wiseOSHelper.deleteUser(AccessMode.MANAGE, server, bean.getAtoken(), user.getUsername());
            }

            List<UserRole> userRoles = userRoleManager.getByFilter("userId#EQUAL#" + userId);
            userRoleManager.deleteAll(userRoles);

            List<UserSync> userSyncs = userSyncManager.getByFilter("userId#EQUAL#" + userId);
            userSyncManager.deleteAll(userSyncs);

            List<Account> userAccount = accountManager.getByFilter("targetId#EQUAL#" + userId);
            accountManager.deleteAll(userAccount);

            List<AccountBills> accountBills = accountBillsManager.getByFilter("accountId#EQUAL#" + userId);
            accountBillsManager.deleteAll(accountBills);

            List<AccountPoints> accountPoints = accountPointsManager.getByFilter("targetId#EQUAL#" + userId);
            accountPointsManager.deleteAll(accountPoints);

            List<CloudOrder> cloudOrders = cloudOrderManager.getByFilter("userId#EQUAL#" + userId);
            cloudOrderManager.deleteAll(cloudOrders);

            List<WaterBills> waterBills = waterBillsManager.getByFilter("userId#EQUAL#" + userId);
            waterBillsManager.deleteAll(waterBills);

            List<DisWaterBills> disWaterBills = disWaterBillsManager.getByFilter("userId#EQUAL#" + userId);
            disWaterBillsManager.deleteAll(disWaterBills);

            List<UserVm> userVms = userVmManager.getByFilter("userId#EQUAL#" + userId);
            userVmManager.deleteAll(userVms);

            List<UserPhysicsServer> userPhysicsServers = userPhysicsServerManager.getByFilter("userId#EQUAL#" + userId);
            userPhysicsServerManager.deleteAll(userPhysicsServers);

            List<UserDisk> userDisks = userDiskManager.getByFilter("userId#EQUAL#" + userId);
            userDiskManager.deleteAll(userDisks);

            List<UserCaeApp> userCaeApps = userCaeAppManager.getByFilter("userId#EQUAL#" + userId);
            userCaeAppManager.deleteAll(userCaeApps);

            List<UserAuthorize> userAuthorizes = userAuthorizeManager.getByFilter("userId#EQUAL#" + userId);
            userAuthorizeManager.deleteAll(userAuthorizes);

            List<UserAppServer> userAppServers = userAppServerManager.getByFilter("userId#EQUAL#" + userId);
            userAppServerManager.deleteAll(userAppServers);

            List<UserApp> userApps = userAppManager.getByFilter("userId#EQUAL#" + userId);
            userAppManager.deleteAll(userApps);

            List<UserAppLicense> userAppLicenses = userAppLicenseManager.getByFilter("userId#EQUAL#" + userId);
            userAppLicenseManager.deleteAll(userAppLicenses);

            List<ExternalOrder> externalOrders = externalOrderManager.getByFilter("account#EQUAL#" + userId);
            for (ExternalOrder order : externalOrders){
                order.setAccount(null);
                externalOrderManager.saveOrUpdate(order);
            }

            ActivitiUtils.deleteActivitiUser(user);

            List<ShareGroup> shareGroups = shareGroupManager.getByFilter("groupId#EQUAL#" + user.getGroupId());
            if (shareGroups.size() > 0) {
                WiseServer wiseServer = CloudUtils.getPreferWiseServer(user);
                shareGroupManager.removeUserToShareGroup(wiseServer, shareGroups.get(0), user.getId());
            }
        }
        if (CloudUtils.is3DEUser(user)) {
            // 删除wiserouter用户
            wiseRouterHelper.delUser(user.getUsername());
        }
        OperationLogService.createOperationLog(user.getUsername(), OperationLogService.Action.DELETE_OPE, "用户", true);
        return userManager.delete(userId);
    }
}

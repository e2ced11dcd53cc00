/*
 * Mirrors each remote WiseOS management server into local records: configuration, clusters with
 * hosts and virtual machines, application servers with their apps, VM templates, desktop pools
 * with physical servers, user accounts and per-user resource links. Each step fetches a remote
 * list with a manage-mode token, matches remote items to local rows by remoteId within the server,
 * updates matches, creates new rows and deletes unmatched ones together with dependent user links
 * and external order resources. Every new user-resource link is backed by an order marked as paid
 * plus an order-history row. The scheduled run walks all servers in a fixed order, while per-user
 * methods and thread-pool helpers refresh links for single users.
 */
package com.norvalio.main.center.infrastructure;

import com.norvalio.main.api.model.account.Business;
import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.GroupBus;
import com.norvalio.main.api.model.account.Org;
import com.norvalio.main.api.model.account.Role;
import com.norvalio.main.api.model.account.ShareGroup;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.account.UserRole;
import com.norvalio.main.api.model.account.UserSync;
import com.norvalio.main.api.model.billing.CloudOrder;
import com.norvalio.main.api.model.billing.price.RdAppPrice;
import com.norvalio.main.api.model.common.AccessMode;
import com.norvalio.main.api.model.common.Setting;
import com.norvalio.main.api.model.console.AppServer;
import com.norvalio.main.api.model.console.PhysicsServer;
import com.norvalio.main.api.model.console.PhysicsServerPool;
import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.api.model.console.RdAppModel;
import com.norvalio.main.api.model.console.VirtualMachine;
import com.norvalio.main.api.model.console.VirtualMachineModel;
import com.norvalio.main.api.model.console.VmTemplate;
import com.norvalio.main.api.model.console.WiseCluster;
import com.norvalio.main.api.model.console.WiseHost;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.console.WiseServerConfig;
import com.norvalio.main.api.model.external.ExternalOrderResource;
import com.norvalio.main.api.model.external.resource.OrderApp;
import com.norvalio.main.api.model.resource.UserApp;
import com.norvalio.main.api.model.resource.UserAppServer;
import com.norvalio.main.api.model.resource.UserBind;
import com.norvalio.main.api.model.resource.UserLocalDisk;
import com.norvalio.main.api.model.resource.UserPhysicsServer;
import com.norvalio.main.api.model.resource.UserResourceOrderHistory;
import com.norvalio.main.api.model.resource.UserVm;
import com.norvalio.main.api.service.schedule.Task;
import com.norvalio.main.api.service.schedule.TaskResult;
import com.norvalio.main.center.order.OrderService;
import com.norvalio.main.module.account.BusinessManager;
import com.norvalio.main.module.account.GroupBusManager;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.OrgManager;
import com.norvalio.main.module.account.RoleManager;
import com.norvalio.main.module.account.ShareGroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.account.UserRoleManager;
import com.norvalio.main.module.account.UserSyncManager;
import com.norvalio.main.module.billing.CloudOrderManager;
import com.norvalio.main.module.billing.price.RdAppPriceManager;
import com.norvalio.main.module.common.SettingManager;
import com.norvalio.main.module.console.AppServerManager;
import com.norvalio.main.module.console.PhysicsServerManager;
import com.norvalio.main.module.console.PhysicsServerPoolManager;
import com.norvalio.main.module.console.RdAppManager;
import com.norvalio.main.module.console.RdAppModelManager;
import com.norvalio.main.module.console.VirtualMachineManager;
import com.norvalio.main.module.console.VirtualMachineModelManager;
import com.norvalio.main.module.console.VmTemplateManager;
import com.norvalio.main.module.console.WiseClusterManager;
import com.norvalio.main.module.console.WiseHostManager;
import com.norvalio.main.module.console.WiseServerConfigManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.external.ExternalOrderResourceManager;
import com.norvalio.main.module.external.resource.OrderAppManager;
import com.norvalio.main.module.resource.UserAppManager;
import com.norvalio.main.module.resource.UserAppServerManager;
import com.norvalio.main.module.resource.UserBindManager;
import com.norvalio.main.module.resource.UserLocalDiskManager;
import com.norvalio.main.module.resource.UserPhysicsServerManager;
import com.norvalio.main.module.resource.UserResourceOrderHistoryManager;
import com.norvalio.main.module.resource.UserVmManager;
import com.norvalio.main.setting.SystemConfig;
import com.norvalio.main.utils.CloudUtils;
import com.norvalio.main.utils.OrgUtil;
import com.norvalio.main.utils.SpringContextHelper;
import com.norvalio.main.utils.StringUtil;
import com.norvalio.main.utils.WiseOSHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Spring singleton that also implements Task, so a scheduler can call run(). All public sync
 * methods share the injected managers below, and full runs share the single syncStart flag.
 */
@Component
public class WiseOSContext implements Task {

    private Logger logger = LoggerFactory.getLogger(WiseOSContext.class);

    @Autowired
    private WiseServerManager wiseServerManager;

    @Autowired
    private WiseOSHelper wiseOSHelper;

    @Autowired
    private AppServerManager appServerManager;

    @Autowired
    private RdAppManager rdAppManager;

    @Autowired
    private RdAppModelManager rdAppModelManager;

    @Autowired
    private UserAppManager userAppManager;

    @Autowired
    private UserAppServerManager userAppServerManager;

    @Autowired
    private WiseClusterManager wiseClusterManager;

    @Autowired
    private WiseHostManager wiseHostManager;

    @Autowired
    private VirtualMachineManager virtualMachineManager;

    @Autowired
    private VirtualMachineModelManager virtualMachineModelManager;

    @Autowired
    private UserPhysicsServerManager userPhysicsServerManager;

    @Autowired
    private UserResourceOrderHistoryManager userResourceOrderHistoryManager;

    @Autowired
    private UserVmManager userVmManager;

    @Autowired
    private RdAppPriceManager rdAppPriceManager;

    @Autowired
    private ExternalOrderResourceManager externalOrderResourceManager;

    @Autowired
    private OrderAppManager orderAppManager;

    /**
     * Injected as a lazy proxy, so the UserManager bean is only resolved the first time a method
     * on it is called.
     */
    @Lazy
    @Autowired
    private UserManager userManager;

    @Autowired
    private UserSyncManager userSyncManager;

    @Autowired
    private OrderService orderService;

    @Autowired
    private CloudOrderManager cloudOrderManager;

    @Autowired
    private VmTemplateManager vmTemplateManager;

    @Autowired
    private SystemConfig systemConfig;

    @Autowired
    private PhysicsServerManager physicsServerManager;

    @Autowired
    private PhysicsServerPoolManager physicsServerPoolManager;

    @Autowired
    private GroupManager groupManager;

    @Autowired
    private UserBindManager userBindManager;

    @Autowired
    private UserLocalDiskManager userLocalDiskManager;

    @Autowired
    private WiseServerConfigManager wiseServerConfigManager;

    @Autowired
    private SettingManager settingManager;

    @Autowired
    private OrgManager orgManager;

    /**
     * Guard that keeps full runs from overlapping. It is volatile so a read outside the monitor
     * sees the latest value, and it is written only through update().
     */
    private volatile boolean syncStart = false;

    /**
     * Synchronized on this, the same monitor run() holds while it tests the flag. Java monitors
     * are reentrant, so run() calling this from inside its own synchronized block does not block
     * itself.
     */
    public synchronized void update(boolean syncStart) {
        this.syncStart = syncStart;
    }

    @Override
    public TaskResult run() {
        logger.info("WiseOS 环境同步任务启动中...");
        // The test and the set happen under one lock, so two concurrent calls cannot both see
        // false. A second call made while a run is active returns a successful TaskResult at once
        // without syncing anything.
        synchronized (this) {
            if (syncStart) {
                logger.info("WiseOS 环境同步任务已经运行中，不能够重复提交！");
                return new TaskResult(true, "");
            }
            update(true);
        }
        // The finally resets the flag even when something throws past syncWiseServer's own catch,
        // such as findAll or the final save inside syncWiseServer, so later runs are not locked
        // out.
        try {
            List<WiseServer> wiseServers = wiseServerManager.findAll();
            // Servers are synced one after another on the calling thread. An exception inside one
            // server's steps is caught and recorded on that server, so the loop goes on to the
            // next.
            for (WiseServer server : wiseServers) {
               syncWiseServer(server);
            }
        } finally {
            update(false);
        }
        logger.info("WiseOS 环境同步任务运行完成！");
        return new TaskResult(true, "");
    }


    /**
     * Logs in once with the server's stored manage credentials and reuses the token for every
     * step. Order matters: hosts with VMs and app servers with apps are created before
     * syncWiseServerAccount, whose syncUserApps and syncUserVms look them up by remoteId, and
     * accounts are created before syncWiseServerPool, which resolves pool users through
     * userManager. Any exception stops the remaining steps and its message becomes the server's
     * message; the server is saved in every case and the saved instance is returned.
     */
    public WiseServer syncWiseServer(WiseServer server) {
        logger.info("WiseOS 环境 {} 同步任务启动中...", server.getName());
        try {
            WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, server, server.getUsername(), server.getPassword());
            // A null login skips every step; only the failure message is stored and syncTime keeps
            // its previous value.
            if (bean == null) {
                logger.error("WiseServer {} 登录失败，不能进行AppServer的同步！", server.getManagement());
                server.setMessage("系统登录失败！");
            } else {


                wiseOSHelper.syncUsers(AccessMode.MANAGE, server, bean.getAtoken());

                logger.info("同步syncWiseServerConfig");
                // Config rows are replaced wholesale, so this step does not depend on the later
                // ones.
                syncWiseServerConfig(server, bean);

                logger.info("同步syncWiseServerHost");
                // Must precede the account step, because syncUserVms only links VMs that already
                // exist locally for this server.
                syncWiseServerHost(server, bean);

                logger.info("同步syncWiseServerAppServer");
                // Must precede the account step, because syncUserApps only links RdApps already
                // stored for this server.
                syncWiseServerAppServer(server, bean);

                logger.info("同步syncVmTemplate");
                syncVmTemplate(server, bean);

                logger.info("同步syncWiseServerAccount");
                // Creates missing local users, which the pool step below needs when it resolves
                // pool member names.
                syncWiseServerAccount(server, bean);

                logger.info("同步syncWiseServerPool");
                syncWiseServerPool(server, bean);

                // syncTime is only set when every step returned without throwing.
                server.setSyncTime(new Date());
                server.setMessage("同步成功！");
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("WiseOS 环境 {} 同步异常退出： {}", server.getName(), e.getMessage());
            server.setMessage(e.getMessage());
        }
        // Saved outside the try so the message from success, login failure or exception is always
        // persisted; an exception thrown by this save itself leaves the method.
        server = wiseServerManager.saveOrUpdate(server);
        logger.info("WiseOS 环境 {} 同步任务运行完成！", server.getName());
        return server;
    }


    /**
     * Mutable result holder returned by syncSingleUser; both fields stay at their defaults, false
     * and null, until that method sets them.
     */
    public static final class SyncResult {
        private boolean success;
        private String message;

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }

    /**
     * Same login-and-save frame as syncWiseServer, but only the app, VM and physical-server steps
     * run, and the outcome is returned as a SyncResult because the saved server is not returned.
     * On login failure or an exception success is false and the message equals the one stored on
     * the server.
     */
    public SyncResult syncSingleUser(WiseServer server, List<User> users) {
        logger.info("WiseOS 环境 {} 同步任务启动中...", server.getName());
        SyncResult syncResult = new SyncResult();
        try {
            WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, server, server.getUsername(), server.getPassword());
            if (bean == null) {
                logger.error("WiseServer {} 登录失败，不能进行AppServer的同步！", server.getManagement());
                server.setMessage("系统登录失败！");
                syncResult.setSuccess(false);
                syncResult.setMessage("系统登录失败！");
            } else {

                // These three steps run in sequence with the shared manage token; an exception in
                // the apps step skips the VM and physical-server steps.
                syncSingleUserApps(users, server, bean);

                syncSingleUserVirtualMachines(users, server, bean);

                // syncSingleUserPhysicalServers ignores the user list and runs the full
                // desktop-pool sync for the whole server.
                syncSingleUserPhysicalServers(users, server, bean);

                server.setSyncTime(new Date());
                server.setMessage("同步成功！");
                syncResult.setSuccess(true);
                syncResult.setMessage("同步成功！");
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("WiseOS 环境 {} 同步异常退出： {}", server.getName(), e.getMessage());
            server.setMessage(e.getMessage());
            syncResult.setSuccess(false);
            syncResult.setMessage(e.getMessage());
        }
        // Saved whatever the outcome, as in syncWiseServer; syncResult already holds the outcome,
        // so the saved instance is not returned.
        server = wiseServerManager.saveOrUpdate(server);
        logger.info("WiseOS 环境 {} 同步任务运行完成！", server.getName());
        return syncResult;
    }


    /**
     * Reconciles each given user's app links with the apps WiseOS reports for that username. Local
     * links are found by region, zone, server and user, and remote apps are matched to local
     * RdApps by remoteId. A remote app unknown locally triggers one full app-server sync, after
     * which each newly reported app gets an order and a UserApp link; links whose app is no longer
     * reported are deleted with their external order resources.
     */
    public void syncSingleUserApps(List<User> users, WiseServer server, WiseOSHelper.LoginBean bean) {
        // These locals shadow the injected fields of the same names with beans fetched from the
        // Spring context; the rest of the method uses the locals.
        UserAppManager userAppManager = SpringContextHelper.getBean(UserAppManager.class);
        RdAppManager rdAppManager = SpringContextHelper.getBean(RdAppManager.class);
        WiseOSHelper wiseOSHelper = SpringContextHelper.getBean(WiseOSHelper.class);
        for (User user : users) {
            //Apps
            logger.info("WiseOS 环境 {} 同步 用户 {} 应用关系中...", server.getName(), user.getUsername());

            // The app list is read by username with the manage token passed in, so no login as the
            // user is needed here.
            WiseOSHelper.AppsResult appsResult = wiseOSHelper.getAppsListByUsername(AccessMode.MANAGE, server, user.getUsername(), bean.getAtoken());
            // A null result leaves this user's links untouched and the loop moves on to the next
            // user.
            if (appsResult != null) {
                List<UserApp> userApps = userAppManager.getByFilter("regionId#EQUAL#" + server.getRegionId() +
                        "_&_zoneId#EQUAL#" + server.getZoneId() +
                        "_&_wiseServerId#EQUAL#" + server.getId() +
                        "_&_userId#EQUAL#" + user.getId());

                // Loads the RdApps this user is linked to, so their remoteIds can be compared with
                // the remote list.
                List<RdApp> rdApps = rdAppManager.getByFilter("id#IN#" + StringUtil.join(userApps.stream().map(ua -> ua.getAppId()).collect(Collectors.toList())));

                List<WiseOSHelper.Application> needAdd = new ArrayList<>();
                List<UserApp> needRemove = new ArrayList<>();

                // uaIds groups links by local app id and appIds groups local apps by remoteId.
                // Matched entries are removed from appIds in the next loop, so its remaining keys
                // are apps the user is linked to locally but no longer has remotely.
                Map<String, List<UserApp>> uaIds = userApps.stream().collect(Collectors.groupingBy(UserApp::getAppId));
                Map<Long, List<RdApp>> appIds = rdApps.stream().collect(Collectors.groupingBy(RdApp::getRemoteId));
                // Example: local links to apps with remoteIds 4 and 9 and a remote list of 9 and
                // 11 remove 9 from appIds, put 11 into needAdd, and leave 4 for removal.
                for (WiseOSHelper.Application app : appsResult.getData()) {
                    if (appIds.containsKey(app.getId())) {
                        appIds.remove(app.getId());
                    } else {
                        needAdd.add(app);
                    }
                }
                // Only the first link per leftover app is queued, so a user holding two links to
                // the same app loses one of them per call.
                for (Long appId : appIds.keySet()) {
                    List<RdApp> stands = appIds.get(appId);
                    for (RdApp stand : stands) {
                        if (uaIds.containsKey(stand.getId())) {
                            needRemove.add(uaIds.get(stand.getId()).get(0));
                        }
                    }
                }
                // The link is deleted first, then the external order resources recorded against
                // its id.
                for (UserApp userApp : needRemove) {
                    userAppManager.delete(userApp.getId());
                    List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("userResourceId#EQUAL#" + userApp.getId());
                    if (externalOrderResources.size() > 0) {
                        externalOrderResourceManager.deleteAll(externalOrderResources);
                    }
                }
                // The server-wide app list is only loaded when something must be added, to test
                // whether the reported ids already exist locally.
                if (needAdd.size() > 0) {
                    List<RdApp> serverApps = rdAppManager.getByFilter("regionId#EQUAL#" + server.getRegionId() +
                            "_&_zoneId#EQUAL#" + server.getZoneId() +
                            "_&_wiseServerId#EQUAL#" + server.getId());

                    List<Long> existIds = serverApps.stream().map(rd -> rd.getRemoteId()).collect(Collectors.toList());
                    // One unknown remote id is enough to run syncWiseServerAppServer, which
                    // creates missing RdApps across all app servers of this server.
                    boolean needSyncAppServer = false;
                    for (WiseOSHelper.Application app : needAdd) {
                        if (!existIds.contains(app.getId())) {
                            needSyncAppServer = true;
                            break;
                        }
                    }
                    if (needSyncAppServer) {
                        syncWiseServerAppServer(server, bean);
                    }
                    // Reloaded after the possible sync; the earlier list would not contain apps
                    // just created.
                    serverApps = rdAppManager.getByFilter("regionId#EQUAL#" + server.getRegionId() +
                            "_&_zoneId#EQUAL#" + server.getZoneId() +
                            "_&_wiseServerId#EQUAL#" + server.getId());
                    for (WiseOSHelper.Application app : needAdd) {
                        // Subtracting the ids unboxes them and compares numerically instead of
                        // comparing boxed references. Apps still unknown after the sync are
                        // skipped without a link.
                        List<RdApp> targets = serverApps.stream().filter(ua -> ua.getRemoteId() - app.getId() == 0).collect(Collectors.toList());
                        if (targets.size() > 0) {
                            //Create Order
                            List<Setting> expireTimeSettings = settingManager.getByFilter("pkey#EQUAL#测试用户自动锁定时间");
                            // The day count comes from the first Setting with this pkey. A missing
                            // row throws IndexOutOfBoundsException and a non-numeric value throws
                            // NumberFormatException; either propagates out of this method.
                            Integer expireDay = Integer.parseInt(expireTimeSettings.get(0).getPvalue());
                            DateTime dateTime = DateTime.now();
                            // Expiry is local midnight today plus expireDay days, so every link
                            // created on the same day expires at the same instant regardless of
                            // the hour it was made.
                            DateTime exTime = new DateTime(dateTime.getYear(), dateTime.getMonthOfYear(), dateTime.getDayOfMonth(), 0, 0, 0).plusDays(expireDay);
                            // Hours until expiry, truncated: at 15:30 with expireDay 7 the gap is
                            // 6 days 8.5 hours, giving 152. Math.toIntExact throws
                            // ArithmeticException if the value does not fit in an int.
                            Integer hours = Math.toIntExact((exTime.getMillis() - System.currentTimeMillis()) / (1000 * 60 * 60));
                            // The order is built through OrderService with the fixed arguments
                            // shown, then marked succ_payment with start and end aligned to the
                            // computed expiry before it is saved.
                            CloudOrder order = orderService.createOrder("PRO01", "request", user, "month", hours, targets.get(0).getId(), null, 0.0, false, false);
                            order.setStatus("succ_payment");
                            order.setStartTime(dateTime.toDate());
                            order.setEndTime(exTime.toDate());
                            order = cloudOrderManager.saveOrUpdate(order);
                            UserApp userApp = new UserApp();
                            userApp.setRegionId(server.getRegionId());
                            userApp.setWiseServerId(server.getId());
                            userApp.setZoneId(server.getZoneId());
                            userApp.setAppId(targets.get(0).getId());
                            userApp.setUserId(user.getId());
                            // targetId is the user's group id unless CloudUtils treats the user as
                            // a public-cloud user, in which case it is the user's own id.
                            userApp.setTargetId(!CloudUtils.isPublicCloudUser(user) ? user.getGroupId() : user.getId());
                            userApp.setBillType("month");
                            userApp.setDiscount(1.0);
                            userApp.setStartBill(false);
                            userApp.setActive(true);
                            userApp.setTrial(false);
                            // lastOrder ties the link to the order saved above; the history row
                            // below records the same pair.
                            userApp.setLastOrder(order.getId());
                            userApp.setStatus("从WiseServer同步获得");
                            userApp.setExpireTime(exTime.toDate());
                            userApp.setUpdateTime(new Date());
                            userApp.setCreateTime(new Date());
                            userApp = userAppManager.saveOrUpdate(userApp);

                            //Add History
                            UserResourceOrderHistory history = new UserResourceOrderHistory();
                            // Each created link gets one history row pointing at its order, the
                            // same pattern used for VMs and physical servers.
                            history.setCloudOrderId(order.getId());
                            history.setUserResourceId(userApp.getId());
                            history.setCreateTime(new Date());
                            userResourceOrderHistoryManager.saveOrUpdate(history);
                        }
                    }
                }
            }
        }

    }

    /**
     * Same reconcile shape as syncSingleUserApps, but the VM list is read with a token from
     * logging in as the user with their platform password, so users whose login returns null are
     * skipped unchanged. Removed links also take their local disks and binds, new links get an
     * order expiring seven days from today, and a reported VM unknown locally triggers a full
     * syncWiseServerHost using the manage token passed in.
     */
    public void syncSingleUserVirtualMachines(List<User> users, WiseServer server, WiseOSHelper.LoginBean bean) {
        VirtualMachineManager virtualMachineManager = SpringContextHelper.getBean(VirtualMachineManager.class);
        WiseOSHelper wiseOSHelper = SpringContextHelper.getBean(WiseOSHelper.class);
        for (User user : users) {
            logger.info("WiseOS 环境 {} 同步 用户 {} 虚拟机关系中...", server.getName(), user.getUsername());

            // A null login, for example when no platform password is stored, leaves this user's VM
            // links untouched.
            WiseOSHelper.LoginBean userLogin = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, server, user.getUsername(), user.getPlatpwd());

            if (userLogin != null) {
                WiseOSHelper.VmsResult vmsResult = wiseOSHelper.getVmsList(AccessMode.MANAGE, server, userLogin.getAtoken());
                if (vmsResult != null) {
                    List<UserVm> userVms = userVmManager.getByFilter("regionId#EQUAL#" + server.getRegionId() +
                            "_&_zoneId#EQUAL#" + server.getZoneId() +
                            "_&_wiseServerId#EQUAL#" + server.getId() +
                            "_&_userId#EQUAL#" + user.getId());
                    // Local VMs this user is linked to, fetched so their remoteIds can be compared
                    // with the user's remote VM list.
                    List<VirtualMachine> virtualMachines = virtualMachineManager.getByFilter("id#IN#" + StringUtil.join(userVms.stream().map(ua -> ua.getVmId()).collect(Collectors.toList())));

                    List<WiseOSHelper.VirtualMachine> needAdd = new ArrayList<>();
                    List<UserVm> needRemove = new ArrayList<>();

                    // Same grouping as for apps: uaIds by local VM id, appIds by remoteId; remote
                    // VMs found locally are removed from appIds, so leftovers are linked locally
                    // but not reported for this user.
                    Map<String, List<UserVm>> uaIds = userVms.stream().collect(Collectors.groupingBy(UserVm::getVmId));
                    Map<Long, List<VirtualMachine>> appIds = virtualMachines.stream().collect(Collectors.groupingBy(VirtualMachine::getRemoteId));
                    for (WiseOSHelper.VirtualMachine virtualMachine : vmsResult.getData()) {
                        if (appIds.containsKey(virtualMachine.getId())) {
                            appIds.remove(virtualMachine.getId());
                        } else {
                            needAdd.add(virtualMachine);
                        }
                    }
                    for (Long appId : appIds.keySet()) {
                        List<VirtualMachine> stands = appIds.get(appId);
                        for (VirtualMachine stand : stands) {
                            if (uaIds.containsKey(stand.getId())) {
                                needRemove.add(uaIds.get(stand.getId()).get(0));
                            }
                        }
                    }
                    // Cascade per removed link: the link, then local disks and binds whose
                    // parentResourceId is the link id, then external order resources.
                    for (UserVm userVm : needRemove) {
                        userVmManager.delete(userVm.getId());

                        List<UserLocalDisk> userLocalDisks = userLocalDiskManager.getByFilter("parentResourceId#EQUAL#" + userVm.getId());
                        userLocalDiskManager.deleteAll(userLocalDisks);

                        List<UserBind> userBinds = userBindManager.getByFilter("parentResourceId#EQUAL#" + userVm.getId());
                        userBindManager.deleteAll(userBinds);

                        List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("userResourceId#EQUAL#" + userVm.getId());
                        if (externalOrderResources.size() > 0) {
                            externalOrderResourceManager.deleteAll(externalOrderResources);
                        }
                    }
                    if (needAdd.size() > 0) {
                        // The server-wide VM list is only loaded when something must be added, to
                        // test whether each reported VM already exists locally.
                        List<VirtualMachine> serverVirutalMachines = virtualMachineManager.getByFilter("regionId#EQUAL#" + server.getRegionId() +
                                "_&_zoneId#EQUAL#" + server.getZoneId() +
                                "_&_wiseServerId#EQUAL#" + server.getId());
                        List<Long> existIds = serverVirutalMachines.stream().map(rd -> rd.getRemoteId()).collect(Collectors.toList());
                        boolean needSyncVirtualMachine = false;
                        for (WiseOSHelper.VirtualMachine virtualMachine : needAdd) {
                            if (!existIds.contains(virtualMachine.getId())) {
                                needSyncVirtualMachine = true;
                                break;
                            }
                        }
                        if (needSyncVirtualMachine) {
                            // The host sync refreshes clusters, hosts and VMs for the whole
                            // server; the list is reloaded afterwards so machines it created can
                            // be matched.
                            syncWiseServerHost(server, bean);
                        }
                        serverVirutalMachines = virtualMachineManager.getByFilter("regionId#EQUAL#" + server.getRegionId() +
                                "_&_zoneId#EQUAL#" + server.getZoneId() +
                                "_&_wiseServerId#EQUAL#" + server.getId());
                        for (WiseOSHelper.VirtualMachine virtualMachine : needAdd) {
                            // Numeric comparison of the boxed ids; reported VMs still unknown
                            // after the host sync are skipped without a link.
                            List<VirtualMachine> targets = serverVirutalMachines.stream().filter(ua -> ua.getRemoteId() - virtualMachine.getId() == 0).collect(Collectors.toList());

                            if (targets.size() > 0) {
                                VirtualMachine target = targets.get(0);
                                // pstate and dstate from the user's own VM list overwrite the
                                // stored values before the link is created.
                                target.setPstate(virtualMachine.getPstate());
                                target.setDstate(virtualMachine.getDstate());
                                target = virtualMachineManager.saveOrUpdate(target);

                                //Create Order, expiring seven days from today
                                DateTime dateTime = DateTime.now();
                                DateTime exTime = new DateTime(dateTime.getYear(), dateTime.getMonthOfYear(), dateTime.getDayOfMonth(), 0, 0, 0).plusDays(7);
                                // Same truncated hour count as for apps: at 09:00 the seven-day
                                // expiry is 6 days 15 hours away, giving 159.
                                Integer hours = Math.toIntExact((exTime.getMillis() - System.currentTimeMillis()) / (1000 * 60 * 60));
                                // Apps, VMs and physical servers each pass their own order code
                                // string; this branch uses the VM one.
                                CloudOrder order = orderService.createOrder("PRO03", "request", user, "month", hours, target.getId(), null, 0.0, false, false);
                                order.setStatus("succ_payment");
                                order.setStartTime(dateTime.toDate());
                                order.setEndTime(exTime.toDate());
                                order = cloudOrderManager.saveOrUpdate(order);
                                UserVm userVm = new UserVm();
                                userVm.setDiscount(1.0);
                                userVm.setStartBill(false);
                                userVm.setRegionId(server.getRegionId());
                                userVm.setWiseServerId(server.getId());
                                userVm.setZoneId(server.getZoneId());
                                userVm.setVmId(target.getId());
                                userVm.setUserId(user.getId());
                                userVm.setLastOrder(order.getId());
                                // Same targetId choice as for app links: group id unless the user
                                // is a public-cloud user.
                                userVm.setTargetId(!CloudUtils.isPublicCloudUser(user) ? user.getGroupId() : user.getId());
                                userVm.setBillType("month");
                                userVm.setActive(true);
                                userVm.setStatus("从WiseServer同步获得");
                                userVm.setExpireTime(exTime.toDate());
                                userVm.setBillTime(null);
                                userVm.setLockTime(null);
                                userVm.setUpdateTime(new Date());
                                userVm.setCreateTime(new Date());
                                userVm = userVmManager.saveOrUpdate(userVm);

                                //Add History
                                UserResourceOrderHistory history = new UserResourceOrderHistory();
                                history.setCloudOrderId(order.getId());
                                history.setUserResourceId(userVm.getId());
                                history.setCreateTime(new Date());
                                userResourceOrderHistoryManager.saveOrUpdate(history);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Delegates to the full pool sync for the server; the users argument is not read, so every
     * pool's servers and user links are reconciled.
     */
    public void syncSingleUserPhysicalServers(List<User> users, WiseServer server, WiseOSHelper.LoginBean bean) {
        syncWiseServerPool(server, bean);
    }

    /**
     * Replaces all local config rows of the server with the remote tree when the fetch succeeds;
     * on failure the stored rows are kept. Two levels are written, each top item and its direct
     * children, with children pointing at the saved parent through parentid.
     */
    public void syncWiseServerConfig(WiseServer server, WiseOSHelper.LoginBean bean) {
        WiseOSHelper.WiseServerConfigResult result = wiseOSHelper.getWiseServerConfigs(AccessMode.MANAGE, server, bean.getAtoken());
        if (result.isSuccess()) {
            List<WiseOSHelper.WiseServerConfigItem> wiseServerConfigItems = result.getData();
            List<WiseServerConfig> wiseServerConfigs = wiseServerConfigManager.getWiseServerConfigs(server.getId());
            // Delete-then-recreate gives every config row a new id after each successful sync.
            wiseServerConfigManager.deleteAll(wiseServerConfigs);

            for (WiseOSHelper.WiseServerConfigItem configItem : wiseServerConfigItems) {
                WiseServerConfig wiseServerConfig = new WiseServerConfig();
                wiseServerConfig.setCategory(configItem.getCategory());
                wiseServerConfig.setLeaf(configItem.getLeaf());
                wiseServerConfig.setEditable(configItem.getEditable());
                wiseServerConfig.setName(configItem.getName());
                wiseServerConfig.setTag(configItem.getTag());
                wiseServerConfig.setDescription(configItem.getDescription());
                wiseServerConfig.setParentid(null);
                // getValue() may be of any type and is stored as its toString() text.
                wiseServerConfig.setValue(configItem.getValue().toString());
                wiseServerConfig.setWiseServerId(server.getId());
                // The parent is saved before its children so its generated id can be used as their
                // parentid.
                wiseServerConfig = wiseServerConfigManager.saveOrUpdate(wiseServerConfig);
                // Only these direct children are written; items nested inside them are not copied.
                for (WiseOSHelper.WiseServerConfigItem subConfigItem : configItem.getChildren()) {
                    WiseServerConfig subWiseServerConfig = new WiseServerConfig();
                    subWiseServerConfig.setCategory(subConfigItem.getCategory());
                    subWiseServerConfig.setLeaf(subConfigItem.getLeaf());
                    subWiseServerConfig.setEditable(subConfigItem.getEditable());
                    subWiseServerConfig.setName(subConfigItem.getName());
                    subWiseServerConfig.setTag(subConfigItem.getTag());
                    subWiseServerConfig.setDescription(subConfigItem.getDescription());
                    subWiseServerConfig.setParentid(wiseServerConfig.getId());
                    subWiseServerConfig.setValue(subConfigItem.getValue().toString());
                    subWiseServerConfig.setWiseServerId(server.getId());
                    subWiseServerConfig = wiseServerConfigManager.saveOrUpdate(subWiseServerConfig);
                }
            }
        }
    }

    /**
     * Light refresh that only updates power-related fields of existing local VMs and physical
     * servers from live remote lists; nothing is created or deleted. It performs its own login
     * with the server's credentials. On a failed login the message is set on the given server
     * object, which this method does not save.
     */
    public void syncDesktopPowerState(WiseServer server) {
        WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, server, server.getUsername(), server.getPassword());
        if (bean == null) {
            logger.error("WiseServer {} 登录失败，不能进行云桌面开关机的同步！", server.getManagement());
            server.setMessage("系统登录失败！");
        } else {

            List<WiseCluster> wiseClusters = wiseClusterManager.getByFilter("wiseServerId#EQUAL#" + server.getId());

            // VMs are keyed by remoteId across the whole server so each cluster's list can be
            // matched with a map lookup; with duplicate remoteIds only the first in a group is
            // updated.
            List<VirtualMachine> virtualMachine = virtualMachineManager.getByFilter("wiseServerId#EQUAL#" + server.getId());
            Map<Long, List<VirtualMachine>> vmMaps = virtualMachine.stream().collect(Collectors.groupingBy(VirtualMachine::getRemoteId));

            for (WiseCluster wiseCluster : wiseClusters) {
                // One remote call per locally known cluster; clusters added remotely since the
                // last full sync are not queried here.
                WiseOSHelper.EnvVmListResult envVmListResult = wiseOSHelper.getEnvVms(AccessMode.MANAGE, server, bean.getAtoken(), wiseCluster.getRemoteId());
                for (WiseOSHelper.EnvVm vm : envVmListResult.getData()) {
                    if (vmMaps.containsKey(vm.getId())) {
                        VirtualMachine machine = vmMaps.get(vm.getId()).get(0);
                        machine.setPstate(vm.getPstate());
                        machine.setDstate(vm.getDstate());
                        machine = virtualMachineManager.saveOrUpdate(machine);
                    }
                }
            }

            //Update Power State
            List<PhysicsServerPool> physicsServerPools = physicsServerPoolManager.getByFilter("wiseServerId#EQUAL#" + server.getId());

            List<PhysicsServer> physicsServers = physicsServerManager.getByFilter("wiseServerId#EQUAL#" + server.getId());
            Map<Long, List<PhysicsServer>> psMaps = physicsServers.stream().collect(Collectors.groupingBy(PhysicsServer::getRemoteId));

            // Physical servers are refreshed per local pool in the same way, updating pstate,
            // status and the online flag.
            for (PhysicsServerPool physicsServerPool : physicsServerPools) {
                WiseOSHelper.DesktopPoolServersResult desktopPoolServers = wiseOSHelper.getDesktopPoolServers(AccessMode.MANAGE, server,
                        bean.getAtoken(), physicsServerPool.getRemoteId());
                for (WiseOSHelper.DesktopPoolServer ps : desktopPoolServers.getData()) {
                    if (psMaps.containsKey(ps.getId())) {
                        PhysicsServer machine = psMaps.get(ps.getId()).get(0);
                        machine.setPstate(ps.getPstate());
                        machine.setStatus(ps.getStatus());
                        machine.setOnline(ps.isOnline());
                        machine = physicsServerManager.saveOrUpdate(machine);
                    }
                }
            }
        }
    }

    /**
     * Reconciles clusters, their hosts and each cluster's VMs for one server. Per remote cluster
     * it updates or creates the cluster, syncs hosts while filling ip2id (host address to local
     * host id), purges VMs lacking remoteId or hostId, then matches the cluster's remote VMs and
     * places each on the host whose address equals its host IP. Items gone remotely are deleted
     * bottom-up with their user VM links and external order resources. Nothing is reconciled when
     * the cluster list fails.
     */
    public void syncWiseServerHost(WiseServer server, WiseOSHelper.LoginBean bean) {
        logger.info("WiseOS 环境 {} 同步 物理主机 + 云工作站中....", server.getName());
        WiseOSHelper.ClusterListResult envListResult = wiseOSHelper.getEnvList(AccessMode.MANAGE, server, bean.getAtoken());

        List<WiseCluster> oldWiseClusters = wiseClusterManager.getByFilter("regionId#EQUAL#" +
                server.getRegionId() +
                "_&_zoneId#EQUAL#" + server.getZoneId() +
                "_&_wiseServerId#EQUAL#" + server.getId());
        // Old remote ids are joined as ";4;12;" so indexOf on ";id;" is an exact token match:
        // remote id 2 searches ";2;" and hits neither 12 nor 42.
        String oldWiseClusterIds = ";" + StringUtil.join(oldWiseClusters.stream().map(as -> as.getRemoteId()).collect(Collectors.toList()), ";") + ";";

        if (envListResult.isSuccess()) {
            // Starts with every local cluster; each matched one is removed, so what remains after
            // the loop are clusters gone from WiseOS.
            Map<String, Long> removeWiseClusterMap = oldWiseClusters.stream().collect(Collectors.toMap(WiseCluster::getId, o3 -> o3.getRemoteId()));
            for (WiseOSHelper.EnvCluster env : envListResult.getData()) {
                // ip2id is rebuilt per cluster, so a VM can only be placed on a host of its own
                // cluster.
                Map<String, String> ip2id = new HashMap<>();
                // Set only when this cluster's host list was read. VM reconciliation below
                // requires it, because with an empty ip2id every VM would be saved with a null
                // hostId and then purged.
                boolean hostsListed = false;
                WiseCluster target = null;
                if (oldWiseClusterIds.indexOf(";" + env.getId() + ";") > -1) {
                    // The indexOf test guarantees at least one match, so get(0) has an element;
                    // with duplicate remoteIds the first one wins.
                    target = oldWiseClusters.stream().filter(as -> as.getRemoteId() - env.getId() == 0).collect(Collectors.toList()).get(0);
                    target.setDescription(env.getDescription());
                    target.setName(env.getName());
                    target.setType(env.getType());
                    target.setRemoteId(env.getId());
                    target = wiseClusterManager.saveOrUpdate(target);

                    // Keeps this cluster, and therefore its hosts and VMs, out of the final
                    // cluster deletion.
                    removeWiseClusterMap.remove(target.getId());

                    // Hosts are scoped by local cluster id, so a host moved to another cluster
                    // remotely is deleted here with its VMs and recreated under the new cluster.
                    List<WiseHost> oldWiseHosts = wiseHostManager.getByFilter("clusterId#EQUAL#" + target.getId());
                    String oldWiseHostIds = ";" + StringUtil.join(oldWiseHosts.stream().map(as -> as.getRemoteId()).collect(Collectors.toList()), ";") + ";";

                    WiseOSHelper.EnvHostListResult envHostListResults = wiseOSHelper.getEnvHosts(AccessMode.MANAGE, server, bean.getAtoken(), env.getId());
                    // When the host list fails, existing hosts are neither updated nor deleted for
                    // this cluster.
                    if (envHostListResults.isSuccess()) {
                        hostsListed = true;
                        // Every current host of the cluster starts in this map; matched hosts are
                        // removed, the rest are deleted after the loop.
                        Map<String, Long> removeWiseHostMap = oldWiseHosts.stream().collect(Collectors.toMap(WiseHost::getId, o3 -> o3.getRemoteId()));
                        for (WiseOSHelper.EnvHost host : envHostListResults.getData()) {
                            // Details are fetched for every host, old or new; a failed fetch
                            // writes empty strings and zeros instead of keeping earlier values.
                            WiseOSHelper.HostInfoResult info = wiseOSHelper.getHostInfo(AccessMode.MANAGE, server, bean.getAtoken(), host.getId());
                            if (oldWiseHostIds.indexOf(";" + host.getId() + ";") > -1) {
                                WiseHost wiseHost = oldWiseHosts.stream().filter(as -> as.getRemoteId() - host.getId() == 0).collect(Collectors.toList()).get(0);
                                wiseHost.setAddress(host.getAddress());
                                // Available only when the remote status equals "active", ignoring
                                // case.
                                wiseHost.setAvaliable(host.getStatus().compareToIgnoreCase("active") == 0);
                                wiseHost.setRemoteId(host.getId());
                                wiseHost.setName(host.getName());
                                // Username and password are stored blank on every sync.
                                wiseHost.setUsername("");
                                wiseHost.setPassword("");
                                if (info.isSuccess()) {
                                    wiseHost.setBios(info.getData().getBios());
                                    wiseHost.setCpucore(info.getData().getCpucore());
                                    wiseHost.setCpughz(info.getData().getCpughz());
                                    wiseHost.setCpumodel(info.getData().getCpumodel());
                                    wiseHost.setRam(info.getData().getRam());
                                    wiseHost.setVendor(info.getData().getVendor());
                                    wiseHost.setGpu("");
                                } else {
                                    wiseHost.setBios("");
                                    wiseHost.setCpucore(0);
                                    wiseHost.setCpughz("");
                                    wiseHost.setCpumodel("");
                                    wiseHost.setRam(0);
                                    wiseHost.setVendor("");
                                    wiseHost.setGpu("");
                                }
                                wiseHost.setRemarks(host.getNote());
                                wiseHost.setZoneId(server.getZoneId());
                                wiseHost.setRegionId(server.getRegionId());
                                wiseHost.setWiseServerId(server.getId());
                                wiseHost.setClusterId(target.getId());
                                wiseHost.setUpdateTime(new Date());
                                // createTime is only filled when missing, so updates keep the
                                // original creation time.
                                if (wiseHost.getCreateTime() == null) {
                                    wiseHost.setCreateTime(new Date());
                                }
                                wiseHost = wiseHostManager.saveOrUpdate(wiseHost);
                                // Filled after the save so the map holds the persisted local id;
                                // two hosts with the same address leave the later one in the map.
                                ip2id.put(wiseHost.getAddress(), wiseHost.getId());
                                removeWiseHostMap.remove(wiseHost.getId());
                                logger.debug("WiseOS 环境 {} 更新 物理主机 {}", server.getName(), wiseHost.getName());
                            } else {
                                WiseHost wiseHost = new WiseHost();
                                wiseHost.setAddress(host.getAddress());
                                wiseHost.setAvaliable(host.getStatus().compareToIgnoreCase("active") == 0);
                                wiseHost.setRemoteId(host.getId());
                                wiseHost.setName(host.getName());
                                wiseHost.setUsername("");
                                wiseHost.setPassword("");
                                if (info.isSuccess()) {
                                    wiseHost.setBios(info.getData().getBios());
                                    wiseHost.setCpucore(info.getData().getCpucore());
                                    wiseHost.setCpughz(info.getData().getCpughz());
                                    wiseHost.setCpumodel(info.getData().getCpumodel());
                                    wiseHost.setRam(info.getData().getRam());
                                    wiseHost.setVendor(info.getData().getVendor());
                                    wiseHost.setGpu("");
                                } else {
                                    wiseHost.setBios("");
                                    wiseHost.setCpucore(0);
                                    wiseHost.setCpughz("");
                                    wiseHost.setCpumodel("");
                                    wiseHost.setRam(0);
                                    wiseHost.setVendor("");
                                    wiseHost.setGpu("");
                                }
                                wiseHost.setRemarks(host.getNote());
                                wiseHost.setZoneId(server.getZoneId());
                                wiseHost.setRegionId(server.getRegionId());
                                wiseHost.setWiseServerId(server.getId());
                                wiseHost.setClusterId(target.getId());
                                wiseHost.setUpdateTime(new Date());
                                wiseHost.setCreateTime(new Date());
                                wiseHost = wiseHostManager.saveOrUpdate(wiseHost);
                                ip2id.put(wiseHost.getAddress(), wiseHost.getId());
                                logger.debug("WiseOS 环境 {} 新加 物理主机 {}", server.getName(), wiseHost.getName());
                            }
                        }
                        // Hosts left in the map vanished remotely: each one's VMs, their user
                        // links and external order resources are deleted before the host itself.
                        for (String key : removeWiseHostMap.keySet()) {
                            List<VirtualMachine> vms = virtualMachineManager.getByFilter("hostId#EQUAL#" + key);
                            for (VirtualMachine vm : vms) {
                                List<UserVm> userVms = userVmManager.getByFilter("vmId#EQUAL#" + vm.getId());
                                userVmManager.deleteAll(userVms);
                                logger.warn("WiseOS 环境 {} 同步删除：云工作站{}", server.getName(), vm.getName());
                                // External orders are matched by the deleted links' ids, which are
                                // still available from the in-memory list after the links are
                                // gone.
                                List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("userResourceId#IN#" +
                                        StringUtil.join(userVms.stream().map(uv -> uv.getId()).collect(Collectors.toList())));
                                if (externalOrderResources.size() > 0) {
                                    externalOrderResourceManager.deleteAll(externalOrderResources);
                                    logger.warn("WiseOS 环境 {} 同步删除：云工作站{} 的外部订单", server.getName(), vm.getName());
                                }
                            }
                            virtualMachineManager.deleteAll(vms);

                            wiseHostManager.delete(key);
                            logger.debug("WiseOS 环境 {} 删除 物理主机 {}", server.getName(), key);
                        }
                    }
                } else {
                    // A new cluster has no local hosts or VMs yet, so its hosts are only created,
                    // never matched or deleted.
                    target = new WiseCluster();
                    target.setDescription(env.getDescription());
                    target.setName(env.getName());
                    target.setType(env.getType());
                    target.setRemoteId(env.getId());
                    target.setRegionId(server.getRegionId());
                    target.setWiseServerId(server.getId());
                    target.setZoneId(server.getZoneId());
                    // Saved first so its generated id can be set as clusterId on the hosts created
                    // below.
                    target = wiseClusterManager.saveOrUpdate(target);

                    WiseOSHelper.EnvHostListResult envHostListResults = wiseOSHelper.getEnvHosts(AccessMode.MANAGE, server, bean.getAtoken(), env.getId());
                    if (envHostListResults.isSuccess()) {
                        hostsListed = true;
                        for (WiseOSHelper.EnvHost host : envHostListResults.getData()) {
                            WiseOSHelper.HostInfoResult info = wiseOSHelper.getHostInfo(AccessMode.MANAGE, server, bean.getAtoken(), host.getId());
                            WiseHost wiseHost = new WiseHost();
                            wiseHost.setAddress(host.getAddress());
                            wiseHost.setAvaliable(host.getStatus().compareToIgnoreCase("active") == 0);
                            wiseHost.setRemoteId(host.getId());
                            wiseHost.setName(host.getName());
                            wiseHost.setUsername("");
                            wiseHost.setPassword("");
                            if (info.isSuccess()) {
                                wiseHost.setBios(info.getData().getBios());
                                wiseHost.setCpucore(info.getData().getCpucore());
                                wiseHost.setCpughz(info.getData().getCpughz());
                                wiseHost.setCpumodel(info.getData().getCpumodel());
                                wiseHost.setRam(info.getData().getRam());
                                wiseHost.setVendor(info.getData().getVendor());
                                wiseHost.setGpu("");
                            } else {
                                wiseHost.setBios("");
                                wiseHost.setCpucore(0);
                                wiseHost.setCpughz("");
                                wiseHost.setCpumodel("");
                                wiseHost.setRam(0);
                                wiseHost.setVendor("");
                                wiseHost.setGpu("");
                            }
                            wiseHost.setRemarks(host.getNote());
                            wiseHost.setZoneId(server.getZoneId());
                            wiseHost.setRegionId(server.getRegionId());
                            wiseHost.setWiseServerId(server.getId());
                            wiseHost.setClusterId(target.getId());
                            wiseHost.setUpdateTime(new Date());
                            wiseHost.setCreateTime(new Date());
                            wiseHost = wiseHostManager.saveOrUpdate(wiseHost);
                            ip2id.put(wiseHost.getAddress(), wiseHost.getId());
                            logger.debug("WiseOS 环境 {} 新加 物理主机 {}", server.getName(), wiseHost.getName());
                        }
                    }
                }

                // These two filters run once per remote cluster, inside
                // the loop. A machine saved further down with a null hostId (its host IP not in
                // ip2id) is therefore removed here on the next cluster's pass, or on the next run,
                // together with its user links.
                List<VirtualMachine> removeNoRemoteIdVirtualMachines = virtualMachineManager.getByFilter("remoteId#IS_NULL#_&_wiseServerId#EQUAL#" + server.getId());
                virtualMachineManager.deleteAll(removeNoRemoteIdVirtualMachines);
                // The VM ids come from the list loaded before the delete, so user links of the
                // removed machines can still be found.
                List<UserVm> removeNoRemoteIdUserVms = userVmManager.getByFilter("vmId#IN#" +
                        StringUtil.join(removeNoRemoteIdVirtualMachines.stream().map(v -> v.getId()).collect(Collectors.toList())));
                userVmManager.deleteAll(removeNoRemoteIdUserVms);

                // Runs after the host sync of the current cluster, so VMs whose host was just
                // deleted already went with it, while VMs saved earlier without a host are caught
                // here.
                List<VirtualMachine> removeNoHostIdVirtualMachines = virtualMachineManager.getByFilter("hostId#IS_NULL#_&_wiseServerId#EQUAL#" + server.getId());
                virtualMachineManager.deleteAll(removeNoHostIdVirtualMachines);
                List<UserVm> removeNoHostIdUserVms = userVmManager.getByFilter("vmId#IN#" +
                        StringUtil.join(removeNoHostIdVirtualMachines.stream().map(v -> v.getId()).collect(Collectors.toList())));
                userVmManager.deleteAll(removeNoHostIdUserVms);

                // Old VMs for this cluster are those on its current local hosts, read after the
                // host sync so new hosts count and deleted ones do not.
                List<WiseHost> wiseHosts1 = wiseHostManager.getByFilter("wiseServerId#EQUAL#" + server.getId() + "_&_clusterId#EQUAL#" + target.getId());
                List<VirtualMachine> oldVirtualMachine = virtualMachineManager.getByFilter("wiseServerId#EQUAL#" +
                        server.getId() + "_&_hostId#IN#" +
                        StringUtil.join(wiseHosts1.stream().map(h -> h.getId()).collect(Collectors.toList())));
                // Same ";id;" token string as for clusters and hosts, used for an exact indexOf
                // match.
                String oldVirtualMachineIds = ";" + StringUtil.join(oldVirtualMachine.stream().map(as -> as.getRemoteId()).collect(Collectors.toList()), ";") + ";";
                // The VM list is fetched for every cluster but only applied when both the host
                // list and this call succeeded.
                WiseOSHelper.EnvVmListResult envVmListResult = wiseOSHelper.getEnvVms(AccessMode.MANAGE, server, bean.getAtoken(), env.getId());
                if (hostsListed && envVmListResult.isSuccess()) {
                    // Same leftover-map pattern: each matched VM is removed, the rest are deleted
                    // after the loop.
                    Map<String, Long> removeWiseVmMap = oldVirtualMachine.stream().collect(Collectors.toMap(VirtualMachine::getId, o3 -> o3.getRemoteId()));
                    for (WiseOSHelper.EnvVm vm : envVmListResult.getData()) {
                        if (oldVirtualMachineIds.indexOf(";" + vm.getId() + ";") > -1) {
                            // The indexOf test guarantees a match, so get(0) has an element.
                            VirtualMachine machine = oldVirtualMachine.stream().filter(as -> as.getRemoteId() - vm.getId() == 0).collect(Collectors.toList()).get(0);
                            machine.setRemoteId(vm.getId());
                            machine.setName(vm.getName());
                            machine.setUsername(vm.getUsername());
                            // The password is stored blank on every sync.
                            machine.setPassword("");
                            machine.setEnvtype(env.getType());
                            machine.setEndtime(vm.getEndTime());
                            machine.setSystem(vm.getSystem());
                            machine.setPstate(vm.getPstate());
                            machine.setGpuPercent(vm.getGpupvPercent());
                            machine.setDstate(vm.getDstate());
                            machine.setNote(vm.getComment());
                            machine.setIpaddress(vm.getIpaddress());
                            machine.setMgmtIpAddress(vm.getMgmtIpAddress());
                            machine.setUuid(vm.getUuid());
                            machine.setRegionId(server.getRegionId());
                            machine.setZoneId(server.getZoneId());
                            machine.setWiseServerId(server.getId());
                            // Host placement is refreshed on every update, so a VM whose host IP
                            // changed is moved to the local host with that address.
                            machine.setHostId(ip2id.getOrDefault(vm.getHostip(), null));
                            machine.setUpdateTime(new Date());

                            machine = virtualMachineManager.saveOrUpdate(machine);
                            removeWiseVmMap.remove(machine.getId());
                            logger.debug("WiseOS 环境 {} 更新 云工作站{}", server.getName(), machine.getName());
                        } else {
                            // New machines are created only for this cluster's VM list, so their
                            // hostId can only point at a host of this cluster.
                            VirtualMachine machine = new VirtualMachine();
                            machine.setRemoteId(vm.getId());
                            machine.setName(vm.getName());
                            machine.setUsername(vm.getUsername());
                            machine.setPassword("");
                            machine.setEnvtype(env.getType());
                            machine.setEndtime(vm.getEndTime());
                            machine.setSystem(vm.getSystem());
                            machine.setPstate(vm.getPstate());
                            machine.setDstate(vm.getDstate());
                            machine.setNote(vm.getComment());
                            machine.setGpuPercent(vm.getGpupvPercent());
                            machine.setIpaddress(vm.getIpaddress());
                            machine.setMgmtIpAddress(vm.getMgmtIpAddress());
                            machine.setUuid(vm.getUuid());
                            machine.setRegionId(server.getRegionId());
                            machine.setZoneId(server.getZoneId());
                            machine.setWiseServerId(server.getId());
                            machine.setHostId(ip2id.getOrDefault(vm.getHostip(), null));
                            machine.setCreateTime(new Date());
                            machine.setUpdateTime(new Date());
                            machine = virtualMachineManager.saveOrUpdate(machine);
                            logger.debug("WiseOS 环境 {} 新加 云工作站{}", server.getName(), machine.getName());
                        }
                    }
                    // Leftover VMs: user links and their external orders go first, then the
                    // machine itself by local id.
                    for (String key : removeWiseVmMap.keySet()) {
                        List<UserVm> userVms = userVmManager.getByFilter("vmId#EQUAL#" + key);
                        userVmManager.deleteAll(userVms);
                        logger.warn("WiseOS 环境 {} 同步删除：云工作站{}", server.getName(), key);
                        List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("userResourceId#IN#" +
                                StringUtil.join(userVms.stream().map(uv -> uv.getId()).collect(Collectors.toList())));
                        if (externalOrderResources.size() > 0) {
                            externalOrderResourceManager.deleteAll(externalOrderResources);
                            logger.warn("WiseOS 环境 {} 同步删除：云工作站{} 的外部订单", server.getName(), key);
                        }
                        virtualMachineManager.delete(key);
                        logger.debug("WiseOS 环境 {} 删除 云工作站{}", server.getName(), key);
                    }
                }
            }
            // Clusters no longer reported are removed with everything under them: VM user links
            // and external orders, VMs per host, hosts, then the cluster.
            for (String key : removeWiseClusterMap.keySet()) {
                List<WiseHost> wiseHosts = wiseHostManager.getByFilter("clusterId#EQUAL#" + key);
                for (WiseHost host : wiseHosts) {
                    List<VirtualMachine> vms = virtualMachineManager.getByFilter("hostId#EQUAL#" + host.getId());
                    for (VirtualMachine vm : vms) {
                        List<UserVm> userVms = userVmManager.getByFilter("vmId#EQUAL#" + vm.getId());
                        userVmManager.deleteAll(userVms);
                        List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("userResourceId#IN#" +
                                StringUtil.join(userVms.stream().map(uv -> uv.getId()).collect(Collectors.toList())));
                        if (externalOrderResources.size() > 0) {
                            externalOrderResourceManager.deleteAll(externalOrderResources);
                        }
                    }
                    virtualMachineManager.deleteAll(vms);
                }
                wiseHostManager.deleteAll(wiseHosts);
                wiseClusterManager.delete(key);
            }
        }
        logger.info("WiseOS 环境 {} 同步 物理主机 + 云工作站已完成", server.getName());
    }

    /**
     * Reconciles desktop pools, the physical servers in each pool and which users are linked to
     * those servers. Pools and servers follow the remoteId match, update, create and delete
     * pattern. Pool users come as comma-separated names resolved to local users in the server's AD
     * domain; every listed user is linked to every server of the pool through an order, and links
     * of users no longer listed are deleted. Pools gone remotely are removed with their servers
     * and links.
     */
    public void syncWiseServerPool(WiseServer server, WiseOSHelper.LoginBean bean) {
        logger.info("WiseOS 环境 {} 同步 桌面池 + 桌面 中....", server.getName());
        WiseOSHelper.DesktopPoolsResult desktopPoolsResult = wiseOSHelper.getDesktopPools(AccessMode.MANAGE, server, bean.getAtoken());

        List<PhysicsServerPool> oldPhysicsServerPools = physicsServerPoolManager.getByFilter("regionId#EQUAL#" +
                server.getRegionId() +
                "_&_zoneId#EQUAL#" + server.getZoneId() +
                "_&_wiseServerId#EQUAL#" + server.getId());
        // Joined as ";5;8;" so the indexOf below is an exact remote-id token match.
        String oldPhysicsServerPoolsIds = ";" + StringUtil.join(oldPhysicsServerPools.stream().map(as -> as.getRemoteId()).collect(Collectors.toList()), ";") + ";";

        // A failed pool list leaves all pools, servers and links unchanged.
        if (desktopPoolsResult.isSuccess()) {
            // Pools left in this map after the loop no longer exist remotely.
            Map<String, Long> removeDesktopPoolMap = oldPhysicsServerPools.stream().collect(Collectors.toMap(PhysicsServerPool::getId, o2 -> o2.getRemoteId()));
            for (WiseOSHelper.DesktopPool env : desktopPoolsResult.getData()) {
                PhysicsServerPool target = null;
                if (oldPhysicsServerPoolsIds.indexOf(";" + env.getId() + ";") > -1) {
                    // The indexOf test guarantees a match, so get(0) has an element.
                    target = oldPhysicsServerPools.stream().filter(as -> as.getRemoteId() - env.getId() == 0).collect(Collectors.toList()).get(0);
                    target.setTemplateId(env.getTemplateId());
                    target.setName(env.getName());
                    target.setNote(env.getNote());
                    target.setConnCount(env.getConnCount());
                    target.setDesktopCount(env.getDesktopCount());
                    target.setMaxConnPerUser(env.getMaxConnPerUser());
                    target = physicsServerPoolManager.saveOrUpdate(target);

                    removeDesktopPoolMap.remove(target.getId());

                    // Existing servers are scoped by pool and server, so a server moved to another
                    // pool is deleted here with its links and recreated under the new pool.
                    List<PhysicsServer> oldPhysicsServers = physicsServerManager.getByFilter("poolId#EQUAL#" +
                            target.getId() +
                            "_&_wiseServerId#EQUAL#" + server.getId());
                    String oldPhysicsServerIds = ";" + StringUtil.join(oldPhysicsServers.stream().map(as -> as.getRemoteId()).collect(Collectors.toList()), ";") + ";";

                    WiseOSHelper.DesktopPoolServersResult desktopPoolServers = wiseOSHelper.getDesktopPoolServers(AccessMode.MANAGE, server, bean.getAtoken(), env.getId());
                    // A failed server list skips the server reconciliation but the user step below
                    // still runs against the stored servers.
                    if (desktopPoolServers.isSuccess()) {
                        Map<String, Long> removePhysicsServerMap = oldPhysicsServers.stream().collect(Collectors.toMap(PhysicsServer::getId, o2 -> o2.getRemoteId()));
                        for (WiseOSHelper.DesktopPoolServer host : desktopPoolServers.getData()) {
                            if (oldPhysicsServerIds.indexOf(";" + host.getId() + ";") > -1) {
                                PhysicsServer physicsServer = oldPhysicsServers.stream().filter(as -> as.getRemoteId() - host.getId() == 0).collect(Collectors.toList()).get(0);
                                physicsServer.setRemoteId(host.getId());
                                physicsServer.setAdminUser(host.getAdminUser());
                                // The admin password is copied from the remote record on every
                                // update.
                                physicsServer.setAdminPwd(host.getAdminPwd());
                                physicsServer.setHostName(host.getHostName());
                                physicsServer.setIpAddress(host.getIpAddress());
                                physicsServer.setMaxConn(host.getMaxConn());
                                physicsServer.setNote(host.getNote());
                                physicsServer.setPstate(host.getPstate());
                                physicsServer.setStatus(host.getStatus());
                                physicsServer.setOnline(host.isOnline());
                                physicsServer.setRegionId(server.getRegionId());
                                physicsServer.setZoneId(server.getZoneId());
                                physicsServer.setWiseServerId(server.getId());
                                physicsServer.setPoolId(target.getId());
                                physicsServer = physicsServerManager.saveOrUpdate(physicsServer);
                                removePhysicsServerMap.remove(physicsServer.getId());
                                logger.debug("WiseOS 环境 {} 更新 物理主机 {}", server.getName(), physicsServer.getHostName());
                            } else {
                                PhysicsServer physicsServer = new PhysicsServer();
                                physicsServer.setRemoteId(host.getId());
                                physicsServer.setAdminUser(host.getAdminUser());
                                physicsServer.setAdminPwd(host.getAdminPwd());
                                physicsServer.setHostName(host.getHostName());
                                physicsServer.setIpAddress(host.getIpAddress());
                                physicsServer.setMaxConn(host.getMaxConn());
                                physicsServer.setNote(host.getNote());
                                physicsServer.setPstate(host.getPstate());
                                physicsServer.setStatus(host.getStatus());
                                physicsServer.setOnline(host.isOnline());
                                physicsServer.setRegionId(server.getRegionId());
                                physicsServer.setZoneId(server.getZoneId());
                                physicsServer.setWiseServerId(server.getId());
                                physicsServer.setPoolId(target.getId());
                                physicsServer = physicsServerManager.saveOrUpdate(physicsServer);
                                logger.debug("WiseOS 环境 {} 新加 物理主机 {}", server.getName(), physicsServer.getHostName());
                            }
                        }
                        // Link rows use appServerId for the physical server id. Cascade: links,
                        // local disks and binds whose parent is one of those links, external
                        // orders, then the server.
                        for (String key : removePhysicsServerMap.keySet()) {
                            List<UserPhysicsServer> userPhysicsServers = userPhysicsServerManager.getByFilter("appServerId#EQUAL#" + key);
                            userPhysicsServerManager.deleteAll(userPhysicsServers);

                            List<UserLocalDisk> userLocalDisks = userLocalDiskManager.getByFilter("parentResourceId#IN#" + StringUtil.join(userPhysicsServers.stream().map(uv -> uv.getId()).collect(Collectors.toList())));
                            userLocalDiskManager.deleteAll(userLocalDisks);

                            List<UserBind> userBinds = userBindManager.getByFilter("parentResourceId#IN#" + StringUtil.join(userPhysicsServers.stream().map(uv -> uv.getId()).collect(Collectors.toList())));
                            userBindManager.deleteAll(userBinds);

                            List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("userResourceId#IN#" +
                                    StringUtil.join(userPhysicsServers.stream().map(uv -> uv.getId()).collect(Collectors.toList())));
                            if (externalOrderResources.size() > 0) {
                                externalOrderResourceManager.deleteAll(externalOrderResources);
                            }
                            physicsServerManager.delete(key);
                            logger.debug("WiseOS 环境 {} 删除 物理主机 {}", server.getName(), key);
                        }
                    }

                    // Runs for pools that already existed; a new pool's users are handled in the
                    // else branch.
                    WiseOSHelper.DesktopPoolUsersResult desktopPoolUsersResult = wiseOSHelper.getDesktopPoolUsers(AccessMode.MANAGE, server, bean.getAtoken(), env.getId());
                    if (desktopPoolUsersResult.isSuccess()) {
                        List<String> users = new ArrayList<>();

                        for (WiseOSHelper.DesktopPoolUser poolUsers : desktopPoolUsersResult.getData()) {
                            // The team string is trimmed as a whole and split on commas, so
                            // "alice, bob" yields "alice" and " bob"; each name is trimmed again
                            // at lookup.
                            String[] tempUsers = poolUsers.getUserInTeam().trim().split(",");
                            users.addAll(Arrays.asList(tempUsers));
                        }

                        // Reloaded from storage so servers created above for this pool are
                        // included.
                        List<PhysicsServer> physicsServers = physicsServerManager.getByFilter("poolId#EQUAL#" + target.getId());
                        for (PhysicsServer physicsServer : physicsServers) {
                            List<UserPhysicsServer> oldUserPhysicsServers = userPhysicsServerManager.getByFilter("appServerId#EQUAL#" + physicsServer.getId());
                            // Starts with every user linked to this server, grouped by user id;
                            // users found in the pool list are removed, the rest lose their links
                            // below.
                            Map<String, List<UserPhysicsServer>> removeUserRels = oldUserPhysicsServers.stream().collect(Collectors.groupingBy(UserPhysicsServer::getUserId));

                            for (String userName : users) {
                                // Only the first local user with this name in the server's AD
                                // domain is used; a name without a local user is skipped and
                                // protects no existing link.
                                List<User> searchUsers = userManager.findUsersByNameAndDomain(userName.trim(), server.getAddomain());

                                if (searchUsers.size() > 0) {
                                    User targetUser = searchUsers.get(0);
                                    List<UserPhysicsServer> userPhysicsServers = userPhysicsServerManager.getByFilter("appServerId#EQUAL#" + physicsServer.getId() +
                                            "_&_userId#EQUAL#" + targetUser.getId());
                                    // No link yet: create an order and a link. Existing links only
                                    // get their targetId refreshed, so their expiry is not
                                    // extended.
                                    if (userPhysicsServers.size() == 0) {

                                        // Same setting-based expiry and truncated hour count as
                                        // for app links; a missing or non-numeric setting aborts
                                        // the pool sync.
                                        List<Setting> expireTimeSettings = settingManager.getByFilter("pkey#EQUAL#测试用户自动锁定时间");
                                        Integer expireDay = Integer.parseInt(expireTimeSettings.get(0).getPvalue());
                                        DateTime dateTime = DateTime.now();
                                        DateTime exTime = new DateTime(dateTime.getYear(), dateTime.getMonthOfYear(), dateTime.getDayOfMonth(), 0, 0, 0).plusDays(expireDay);
                                        Integer hours = Math.toIntExact((exTime.getMillis() - System.currentTimeMillis()) / (1000 * 60 * 60));
                                        CloudOrder order = orderService.createOrder("PRO08", "request", targetUser, "month", hours, physicsServer.getId(), null, 0.0, false, false);
                                        order.setStatus("succ_payment");
                                        order.setStartTime(dateTime.toDate());
                                        order.setEndTime(exTime.toDate());
                                        order = cloudOrderManager.saveOrUpdate(order);

                                        // The first user linked to a server becomes master; later
                                        // ones see an existing master=true link and get false.
                                        // Example: alice then bob on a server with no links makes
                                        // alice master and bob not.
                                        List<UserPhysicsServer> exsitPhysicsServers = userPhysicsServerManager.getByFilter("appServerId#EQUAL#" + physicsServer.getId() +
                                                "_&_master#EQUAL#true");
                                        UserPhysicsServer userPhysicsServer = new UserPhysicsServer();
                                        userPhysicsServer.setDiscount(1.0);
                                        userPhysicsServer.setStartBill(false);
                                        userPhysicsServer.setRegionId(physicsServer.getRegionId());
                                        userPhysicsServer.setWiseServerId(physicsServer.getWiseServerId());
                                        userPhysicsServer.setZoneId(physicsServer.getZoneId());
                                        userPhysicsServer.setAppServerId(physicsServer.getId());
                                        userPhysicsServer.setUserId(targetUser.getId());
                                        // Inverse ternary of the app and VM code with the same
                                        // result: own id for public-cloud users, group id
                                        // otherwise.
                                        userPhysicsServer.setTargetId(CloudUtils.isPublicCloudUser(targetUser) ? targetUser.getId() : targetUser.getGroupId());
                                        userPhysicsServer.setBillType("month");
                                        userPhysicsServer.setActive(true);
                                        userPhysicsServer.setMaster(exsitPhysicsServers.size() <= 0);
                                        // The trial flag is taken from the saved order.
                                        userPhysicsServer.setTrial(order.getTrail());
                                        userPhysicsServer.setLastOrder(order.getId());
                                        userPhysicsServer.setStatus("从WiseServer同步获得");
                                        userPhysicsServer.setExpireTime(exTime.toDate());
                                        userPhysicsServer.setUpdateTime(new Date());
                                        userPhysicsServer.setCreateTime(new Date());
                                        userPhysicsServer = userPhysicsServerManager.saveOrUpdate(userPhysicsServer);

                                        //Add History
                                        UserResourceOrderHistory history = new UserResourceOrderHistory();
                                        history.setCloudOrderId(order.getId());
                                        history.setUserResourceId(userPhysicsServer.getId());
                                        history.setCreateTime(new Date());
                                        userResourceOrderHistoryManager.saveOrUpdate(history);
                                    } else {
                                        for (UserPhysicsServer userPhysicsServer : userPhysicsServers) {
                                            userPhysicsServer.setTargetId(CloudUtils.isPublicCloudUser(targetUser) ? targetUser.getId() : targetUser.getGroupId());
                                            userPhysicsServer = userPhysicsServerManager.saveOrUpdate(userPhysicsServer);
                                        }
                                    }
                                    // Marks the user as still listed so the deletion step below
                                    // keeps their link.
                                    removeUserRels.remove(targetUser.getId());
                                }
                            }
                            // Users linked to this server but no longer listed: all their links to
                            // it and the matching external orders are deleted.
                            for (String key : removeUserRels.keySet()) {
                                List<UserPhysicsServer> removes = removeUserRels.get(key);
                                userPhysicsServerManager.deleteAll(removes);
                                List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("userResourceId#IN#" +
                                        StringUtil.join(removes.stream().map(uv -> uv.getId()).collect(Collectors.toList())));
                                if (externalOrderResources.size() > 0) {
                                    externalOrderResourceManager.deleteAll(externalOrderResources);
                                }
                            }
                        }
                    }
                } else {
                    // New pool: saved first so its id can be set as poolId on the servers created
                    // next.
                    target = new PhysicsServerPool();
                    target.setRemoteId(env.getId());
                    target.setTemplateId(env.getTemplateId());
                    target.setName(env.getName());
                    target.setNote(env.getNote());
                    target.setConnCount(env.getConnCount());
                    target.setDesktopCount(env.getDesktopCount());
                    target.setMaxConnPerUser(env.getMaxConnPerUser());
                    target.setRegionId(server.getRegionId());
                    target.setWiseServerId(server.getId());
                    target.setZoneId(server.getZoneId());
                    target = physicsServerPoolManager.saveOrUpdate(target);

                    WiseOSHelper.DesktopPoolServersResult desktopPoolServers = wiseOSHelper.getDesktopPoolServers(AccessMode.MANAGE, server, bean.getAtoken(), env.getId());
                    if (desktopPoolServers.isSuccess()) {
                        for (WiseOSHelper.DesktopPoolServer host : desktopPoolServers.getData()) {
                            PhysicsServer physicsServer = new PhysicsServer();
                            physicsServer.setRemoteId(host.getId());
                            physicsServer.setAdminUser(host.getAdminUser());
                            physicsServer.setAdminPwd(host.getAdminPwd());
                            physicsServer.setHostName(host.getHostName());
                            physicsServer.setIpAddress(host.getIpAddress());
                            physicsServer.setMaxConn(host.getMaxConn());
                            physicsServer.setNote(host.getNote());
                            physicsServer.setPstate(host.getPstate());
                            physicsServer.setStatus(host.getStatus());
                            physicsServer.setOnline(host.isOnline());
                            physicsServer.setRegionId(server.getRegionId());
                            physicsServer.setZoneId(server.getZoneId());
                            physicsServer.setWiseServerId(server.getId());
                            physicsServer.setPoolId(target.getId());
                            physicsServer = physicsServerManager.saveOrUpdate(physicsServer);
                            logger.debug("WiseOS 环境 {} 新加 物理主机 {}", server.getName(), physicsServer.getHostName());
                        }
                    }

                    WiseOSHelper.DesktopPoolUsersResult desktopPoolUsersResult = wiseOSHelper.getDesktopPoolUsers(AccessMode.MANAGE, server, bean.getAtoken(), env.getId());
                    // An empty user list is skipped here, and no existing-link check is made
                    // because the pool and its servers were created in this call.
                    if (desktopPoolUsersResult.isSuccess() && desktopPoolUsersResult.getData().size() > 0) {
                        List<String> users = new ArrayList<>();

                        for (WiseOSHelper.DesktopPoolUser poolUsers : desktopPoolUsersResult.getData()) {
                            String[] tempUsers = poolUsers.getUserInTeam().trim().split(",");
                            users.addAll(Arrays.asList(tempUsers));
                        }

                        // Reads back the servers just created for the new pool so each can be
                        // linked to every listed user.
                        List<PhysicsServer> physicsServers = physicsServerManager.getByFilter("poolId#EQUAL#" + target.getId());
                        for (PhysicsServer physicsServer : physicsServers) {
                            for (String userName : users) {
                                List<User> searchUsers = userManager.findUsersByNameAndDomain(userName.trim(), server.getAddomain());

                                if (searchUsers.size() > 0) {
                                    User targetUser = searchUsers.get(0);

                                    List<Setting> expireTimeSettings = settingManager.getByFilter("pkey#EQUAL#测试用户自动锁定时间");
                                    Integer expireDay = Integer.parseInt(expireTimeSettings.get(0).getPvalue());
                                    DateTime dateTime = DateTime.now();
                                    DateTime exTime = new DateTime(dateTime.getYear(), dateTime.getMonthOfYear(), dateTime.getDayOfMonth(), 0, 0, 0).plusDays(expireDay);
                                    Integer hours = Math.toIntExact((exTime.getMillis() - System.currentTimeMillis()) / (1000 * 60 * 60));
                                    CloudOrder order = orderService.createOrder("PRO08", "request", targetUser, "month", hours, physicsServer.getId(), null, 0.0, false, false);
                                    order.setStatus("succ_payment");
                                    order.setStartTime(dateTime.toDate());
                                    order.setEndTime(exTime.toDate());
                                    order = cloudOrderManager.saveOrUpdate(order);

                                    List<UserPhysicsServer> exsitPhysicsServers = userPhysicsServerManager.getByFilter("appServerId#EQUAL#" + physicsServer.getId() +
                                            "_&_master#EQUAL#true");
                                    UserPhysicsServer userPhysicsServer = new UserPhysicsServer();
                                    userPhysicsServer.setDiscount(1.0);
                                    userPhysicsServer.setStartBill(false);
                                    userPhysicsServer.setRegionId(physicsServer.getRegionId());
                                    userPhysicsServer.setWiseServerId(physicsServer.getWiseServerId());
                                    userPhysicsServer.setZoneId(physicsServer.getZoneId());
                                    userPhysicsServer.setAppServerId(physicsServer.getId());
                                    userPhysicsServer.setUserId(targetUser.getId());
                                    userPhysicsServer.setTargetId(CloudUtils.isPublicCloudUser(targetUser) ? targetUser.getId() : targetUser.getGroupId());
                                    userPhysicsServer.setBillType("month");
                                    userPhysicsServer.setActive(true);
                                    userPhysicsServer.setMaster(exsitPhysicsServers.size() <= 0);
                                    userPhysicsServer.setTrial(order.getTrail());
                                    userPhysicsServer.setLastOrder(order.getId());
                                    userPhysicsServer.setStatus("从WiseServer同步获得");
                                    userPhysicsServer.setExpireTime(exTime.toDate());
                                    userPhysicsServer.setUpdateTime(new Date());
                                    userPhysicsServer.setCreateTime(new Date());
                                    userPhysicsServer = userPhysicsServerManager.saveOrUpdate(userPhysicsServer);

                                    //Add History
                                    UserResourceOrderHistory history = new UserResourceOrderHistory();
                                    history.setCloudOrderId(order.getId());
                                    history.setUserResourceId(userPhysicsServer.getId());
                                    history.setCreateTime(new Date());
                                    userResourceOrderHistoryManager.saveOrUpdate(history);
                                }
                            }
                        }
                    }
                }
            }
            // Pools gone remotely: for each server its links and their external orders are
            // removed, then all servers, then the pool.
            for (String key : removeDesktopPoolMap.keySet()) {
                List<PhysicsServer> physicsServers = physicsServerManager.getByFilter("poolId#EQUAL#" + key);
                for (PhysicsServer host : physicsServers) {
                    List<UserPhysicsServer> userPhysicsServers = userPhysicsServerManager.getByFilter("appServerId#EQUAL#" + host.getId());
                    userPhysicsServerManager.deleteAll(userPhysicsServers);
                    List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("userResourceId#IN#" +
                            StringUtil.join(userPhysicsServers.stream().map(uv -> uv.getId()).collect(Collectors.toList())));
                    if (externalOrderResources.size() > 0) {
                        externalOrderResourceManager.deleteAll(externalOrderResources);
                    }
                }
                physicsServerManager.deleteAll(physicsServers);
                physicsServerPoolManager.delete(key);
            }
        }
        logger.info("WiseOS 环境 {} 同步 桌面池 + 桌面 已完成", server.getName());
    }

    /**
     * Adds templates present remotely but not locally and deletes local ones no longer reported.
     * Templates present on both sides are only kept; remote field changes are not copied to them.
     * When a template is deleted, every VirtualMachineModel referencing it has templateId cleared
     * rather than being deleted.
     */
    public void syncVmTemplate(WiseServer server, WiseOSHelper.LoginBean bean) {
        logger.info("WiseOS 环境 {} 同步 虚拟机模板 中....", server.getName());
        WiseOSHelper.VmTemplateResult vmTemplateResult = wiseOSHelper.getVmTemplate(AccessMode.MANAGE, server, bean.getAtoken());
        List<VmTemplate> oldVmTemplates = vmTemplateManager.getByFilter("regionId#EQUAL#" +
                server.getRegionId() +
                "_&_zoneId#EQUAL#" + server.getZoneId() +
                "_&_wiseServerId#EQUAL#" + server.getId());
        // Joined as ";3;7;" for the exact-token indexOf test below.
        String oldVmTemplateIds = ";" + StringUtil.join(oldVmTemplates.stream().map(as -> as.getRemoteId()).collect(Collectors.toList()), ";") + ";";

        // A failed fetch leaves all stored templates in place.
        if (vmTemplateResult.isSuccess()) {
            Map<String, Long> removeVmTemplateMap = oldVmTemplates.stream().collect(Collectors.toMap(VmTemplate::getId, o1 -> o1.getRemoteId()));
            for (WiseOSHelper.VmTemplate vm : vmTemplateResult.getData()) {
                Map<String, String> ip2id = new HashMap<>();
                VmTemplate target = null;
                // A matched template is only taken off the delete map.
                if (oldVmTemplateIds.indexOf(";" + vm.getId() + ";") > -1) {
                    target = oldVmTemplates.stream().filter(as -> as.getRemoteId() - vm.getId() == 0).collect(Collectors.toList()).get(0);
                    removeVmTemplateMap.remove(target.getId());
                } else {
                    target = new VmTemplate();
                    target.setRemoteId(vm.getId());
                    target.setCpu(vm.getCpu());
                    target.setDisksize(vm.getDisksize());
                    target.setMemory(vm.getMemory());
                    target.setHasGpu(vm.isHasGpu());
                    target.setFileserverid(vm.getFileserverid());
                    target.setEnvtype(vm.getEnvtype());
                    target.setFilepath(vm.getFilepath());
                    target.setName(vm.getName());
                    target.setNote(vm.getNote());
                    target.setOstype(vm.getOstype());
                    target.setScriptdir(vm.getScriptdir());
                    target.setSoftware(vm.getSoftware());
                    target.setType(vm.getType());
                    target.setScId(vm.getScId());
                    target.setScName(vm.getScName());
                    target.setScDescri(vm.getScDescri());
                    target.setRegionId(server.getRegionId());
                    target.setWiseServerId(server.getId());
                    target.setZoneId(server.getZoneId());
                    target = vmTemplateManager.saveOrUpdate(target);
                }
            }
            // The template is deleted before its models are detached; models keep existing with a
            // null templateId.
            for (String key : removeVmTemplateMap.keySet()) {
                vmTemplateManager.delete(key);
                List<VirtualMachineModel> virtualMachineModels = virtualMachineModelManager.getByFilter("templateId#EQUAL#" + key);
                for (VirtualMachineModel virtualMachineModel : virtualMachineModels) {
                    virtualMachineModel.setTemplateId(null);
                    virtualMachineModel = virtualMachineModelManager.saveOrUpdate(virtualMachineModel);
                }
            }
        }
        logger.info("WiseOS 环境 {} 同步 物理主机 + 云工作站已完成", server.getName());
    }


    /**
     * Reconciles application servers and the remote apps published on each. Per remote server it
     * reads the pscall config for maxUsers, updates or creates the AppServer, then matches its
     * apps by remoteId. Every new RdApp gets a new RdAppModel carrying its name, note, icon and
     * category, linked through modelId. Apps and servers gone remotely are deleted with user app
     * links, external orders, OrderApp rows and app prices; removed servers also drop their
     * UserAppServer links with disks and binds.
     */
    public void syncWiseServerAppServer(WiseServer server, WiseOSHelper.LoginBean bean) {
        logger.info("WiseOS 环境 {} 同步 应用服务器 + 应用 中....", server.getName());
        WiseOSHelper.AppServerResult appServerResult = wiseOSHelper.getAppServers(AccessMode.MANAGE, server, bean.getAtoken());

        List<AppServer> oldAppServers = appServerManager.getByFilter("regionId#EQUAL#" +
                server.getRegionId() +
                "_&_zoneId#EQUAL#" + server.getZoneId() +
                "_&_wiseServerId#EQUAL#" + server.getId());
        // Joined as ";2;6;" for the exact-token indexOf test.
        String oldAppServerIds = ";" + StringUtil.join(oldAppServers.stream().map(as -> as.getRemoteId()).collect(Collectors.toList()), ";") + ";";

        if (appServerResult.isSuccess()) {
            // Servers left in this map after the loop no longer exist remotely.
            Map<String, Long> removeAppServersMap = oldAppServers.stream().collect(Collectors.toMap(AppServer::getId, o2 -> o2.getRemoteId()));
            for (WiseOSHelper.AppServer s : appServerResult.getData()) {
                // Fetched before matching so both branches can use it; when null or unsuccessful,
                // maxUsers keeps its stored value and new servers leave it unset.
                WiseOSHelper.PsCallConfigResult psCallConfigResult = wiseOSHelper.getPscallConfig(AccessMode.MANAGE, server, bean.getAtoken(), s.getId());
                if (oldAppServerIds.indexOf(";" + s.getId() + ";") > -1) {
                    // The indexOf test guarantees a match, so get(0) has an element.
                    AppServer target = oldAppServers.stream().filter(as -> as.getRemoteId() - s.getId() == 0).collect(Collectors.toList()).get(0);
                    target.setRemoteId(s.getId());
                    target.setAddress(s.getCollectionHostIp());
                    target.setName(s.getCollectionHostName());
                    target.setOs(s.getCollectionHostOs());
                    target.setPassword(s.getCollectionHostPassword());
                    target.setType(s.getCollectionHostType());
                    target.setStatus(s.getStatus());
                    target.setRegionId(server.getRegionId());
                    target.setWiseServerId(server.getId());
                    target.setZoneId(server.getZoneId());
                    target.setUsername(s.getCollectionHostUserName());
                    if (psCallConfigResult != null && psCallConfigResult.isSuccess()) {
                        target.setMaxUsers(psCallConfigResult.getData().getCoreConfig().getMaxUsers());
                    }
                    target = appServerManager.saveOrUpdate(target);
                    removeAppServersMap.remove(target.getId());
                    logger.debug("WiseOS 环境 {} 更新 应用服务器 {}", server.getName(), target.getName());

                    // Apps are scoped by local app server id, so an app moved to another server
                    // remotely is deleted under one and created under the other.
                    List<RdApp> oldRdApps = rdAppManager.getByFilter("appServerId#EQUAL#" + target.getId());
                    String oldRdAppIds = ";" + StringUtil.join(oldRdApps.stream().map(as -> as.getRemoteId()).collect(Collectors.toList()), ";") + ";";
                    // Apps left in this map after the loop are no longer published on this server.
                    Map<String, Long> removeRdAppMap = oldRdApps.stream().collect(Collectors.toMap(RdApp::getId, o2 -> o2.getRemoteId()));

                    for (WiseOSHelper.RemoteApp app : s.getRemoteApps()) {
                        if (oldRdAppIds.indexOf(";" + app.getId() + ";") > -1) {
                            RdApp rdApp = oldRdApps.stream().filter(as -> as.getRemoteId() - app.getId() == 0).collect(Collectors.toList()).get(0);
                            rdApp.setRemoteId(app.getId());
                            rdApp.setName(app.getDisplayName());
                            rdApp.setNote(app.getNote());
                            rdApp.setIconBase64(app.getIconBase64());
                            rdApp.setAppType(app.getAppType());
                            rdApp.setConnectionMode(app.getConnectionMode());
                            rdApp.setCmd(app.getCmd());
                            rdApp.setWorkingDir(app.getWorkingDir());
                            rdApp.setFilePath(app.getFilePath());
                            rdApp.setPublish(true);
                            rdApp.setRegionId(server.getRegionId());
                            rdApp.setWiseServerId(server.getId());
                            rdApp.setZoneId(server.getZoneId());
                            // On update the suffix is only overwritten by a non-empty remote
                            // value; new apps take the remote suffix as is. Category is set only
                            // on creation, so a stored category survives later syncs.
                            if (app.getSuffix() != null && !app.getSuffix().isEmpty()) {
                                rdApp.setSuffix(app.getSuffix());
                            }
                            rdApp.setAppServerId(target.getId());
                            rdApp = rdAppManager.saveOrUpdate(rdApp);
                            removeRdAppMap.remove(rdApp.getId());
                            logger.debug("WiseOS 环境 {} 更新 应用 {}", server.getName(), rdApp.getName());
                        } else {
                            RdApp rdApp = new RdApp();
                            rdApp.setRemoteId(app.getId());
                            rdApp.setName(app.getDisplayName());
                            rdApp.setNote(app.getNote());
                            rdApp.setIconBase64(app.getIconBase64());
                            rdApp.setAppType(app.getAppType());
                            rdApp.setConnectionMode(app.getConnectionMode());
                            rdApp.setCmd(app.getCmd());
                            rdApp.setWorkingDir(app.getWorkingDir());
                            rdApp.setFilePath(app.getFilePath());
                            rdApp.setPublish(true);
                            // New apps get this default category; existing rows keep their own.
                            rdApp.setCategory("其他仿真设计应用");
                            rdApp.setRegionId(server.getRegionId());
                            rdApp.setSuffix(app.getSuffix());
                            rdApp.setWiseServerId(server.getId());
                            rdApp.setZoneId(server.getZoneId());
                            rdApp.setAppServerId(target.getId());

                            // The model is saved first so its generated id can be stored on the
                            // app before the app is saved.
                            RdAppModel rdAppModel = new RdAppModel();
                            rdAppModel.setName(rdApp.getName());
                            rdAppModel.setNote(rdApp.getNote());
                            rdAppModel.setIconBase64(rdApp.getIconBase64());
                            rdAppModel.setCategory(rdApp.getCategory());
                            rdAppModel.setPublish(true);
                            rdAppModel.setWiseServerId(rdApp.getWiseServerId());
                            rdAppModel = rdAppModelManager.saveOrUpdate(rdAppModel);
                            rdApp.setModelId(rdAppModel.getId());

                            rdApp = rdAppManager.saveOrUpdate(rdApp);
                            logger.debug("WiseOS 环境 {} 新增 应用 {}", server.getName(), rdApp.getName());
                        }
                    }
                    // Cascade for an app gone remotely: user links, the app, external orders of
                    // those links, then OrderApp rows and prices referencing the app id.
                    for (String key : removeRdAppMap.keySet()) {
                        List<UserApp> removeUserApps = userAppManager.getByFilter("appId#EQUAL#" + key);
                        userAppManager.deleteAll(removeUserApps);
                        rdAppManager.delete(key);
                        List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("userResourceId#IN#" +
                                StringUtil.join(removeUserApps.stream().map(uv -> uv.getId()).collect(Collectors.toList())));
                        if (externalOrderResources.size() > 0) {
                            externalOrderResourceManager.deleteAll(externalOrderResources);
                        }
                        List<OrderApp> orderApps = orderAppManager.getByFilter("appId#EQUAL#" + key);
                        orderAppManager.deleteAll(orderApps);

                        List<RdAppPrice> rdAppPrices = rdAppPriceManager.getByFilter("appId#EQUAL#" + key);
                        rdAppPriceManager.deleteAll(rdAppPrices);

                        logger.debug("WiseOS 环境 {} 删除 应用 {}", server.getName(), key);
                    }
                } else {
                    AppServer target = new AppServer();
                    target.setRemoteId(s.getId());
                    target.setAddress(s.getCollectionHostIp());
                    target.setName(s.getCollectionHostName());
                    target.setOs(s.getCollectionHostOs());
                    target.setPassword(s.getCollectionHostPassword());
                    target.setType(s.getCollectionHostType());
                    target.setStatus(s.getStatus());
                    target.setRegionId(server.getRegionId());
                    target.setWiseServerId(server.getId());
                    target.setZoneId(server.getZoneId());
                    // New servers are created as not private; updates leave isPrivate as stored.
                    target.setIsPrivate(false);
                    target.setUsername(s.getCollectionHostUserName());
                    if (psCallConfigResult != null && psCallConfigResult.isSuccess()) {
                        target.setMaxUsers(psCallConfigResult.getData().getCoreConfig().getMaxUsers());
                    }
                    target = appServerManager.saveOrUpdate(target);
                    logger.debug("WiseOS 环境 {} 更新 应用服务器 {}", server.getName(), target.getName());

                    // A new server has no local apps, so every remote app is created with its own
                    // model.
                    for (WiseOSHelper.RemoteApp app : s.getRemoteApps()) {
                        RdApp rdApp = new RdApp();
                        rdApp.setRemoteId(app.getId());
                        rdApp.setName(app.getDisplayName());
                        rdApp.setNote(app.getNote());
                        rdApp.setIconBase64(app.getIconBase64());
                        rdApp.setAppType(app.getAppType());
                        rdApp.setConnectionMode(app.getConnectionMode());
                        rdApp.setCmd(app.getCmd());
                        rdApp.setWorkingDir(app.getWorkingDir());
                        rdApp.setFilePath(app.getFilePath());
                        rdApp.setPublish(true);
                        rdApp.setCategory("其他仿真设计应用");
                        rdApp.setSuffix(app.getSuffix());
                        rdApp.setRegionId(server.getRegionId());
                        rdApp.setWiseServerId(server.getId());
                        rdApp.setZoneId(server.getZoneId());
                        rdApp.setAppServerId(target.getId());

                        RdAppModel rdAppModel = new RdAppModel();
                        rdAppModel.setName(rdApp.getName());
                        rdAppModel.setNote(rdApp.getNote());
                        rdAppModel.setIconBase64(rdApp.getIconBase64());
                        rdAppModel.setCategory(rdApp.getCategory());
                        rdAppModel.setPublish(true);
                        rdAppModel.setWiseServerId(rdApp.getWiseServerId());
                        rdAppModel = rdAppModelManager.saveOrUpdate(rdAppModel);
                        rdApp.setModelId(rdAppModel.getId());

                        rdApp = rdAppManager.saveOrUpdate(rdApp);
                        logger.debug("WiseOS 环境 {} 更新 应用 {}", server.getName(), rdApp.getName());
                    }
                }
            }
            // Servers gone remotely: for each app the same cascade as above, then the apps and the
            // server, then UserAppServer links with their disks and binds, and finally external
            // orders of those links.
            for (String key : removeAppServersMap.keySet()) {
                List<RdApp> removeRdApps = rdAppManager.getByFilter("appServerId#EQUAL#" + key);
                for (RdApp rdApp : removeRdApps) {
                    List<UserApp> removeUserApps = userAppManager.getByFilter("appId#EQUAL#" + rdApp.getId());
                    userAppManager.deleteAll(removeUserApps);
                    List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("userResourceId#IN#" +
                            StringUtil.join(removeUserApps.stream().map(uv -> uv.getId()).collect(Collectors.toList())));
                    if (externalOrderResources.size() > 0) {
                        externalOrderResourceManager.deleteAll(externalOrderResources);
                    }

                    List<OrderApp> orderApps = orderAppManager.getByFilter("appId#EQUAL#" + rdApp.getId());
                    orderAppManager.deleteAll(orderApps);

                    List<RdAppPrice> rdAppPrices = rdAppPriceManager.getByFilter("appId#EQUAL#" + rdApp.getId());
                    rdAppPriceManager.deleteAll(rdAppPrices);

                }
                rdAppManager.deleteAll(removeRdApps);
                appServerManager.delete(key);
                List<UserAppServer> userAppServers = userAppServerManager.getByFilter("appServerId#EQUAL#" + key);
                if (userAppServers.size() > 0) {
                    userAppServerManager.deleteAll(userAppServers);
                    List<UserLocalDisk> userLocalDisks = userLocalDiskManager.getByFilter("parentResourceId#IN#" + StringUtil.join(userAppServers.stream().map(uv -> uv.getId()).collect(Collectors.toList())));
                    userLocalDiskManager.deleteAll(userLocalDisks);

                    List<UserBind> userBinds = userBindManager.getByFilter("parentResourceId#IN#" + StringUtil.join(userAppServers.stream().map(uv -> uv.getId()).collect(Collectors.toList())));
                    userBindManager.deleteAll(userBinds);
                }
                List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("userResourceId#IN#" +
                        StringUtil.join(userAppServers.stream().map(uv -> uv.getId()).collect(Collectors.toList())));
                if (externalOrderResources.size() > 0) {
                    externalOrderResourceManager.deleteAll(externalOrderResources);
                }

                logger.debug("WiseOS 环境 {} 删除 应用服务器 {}", server.getName(), key);
            }
        }
        logger.info("WiseOS 环境 {} 同步 应用服务器 + 应用 已完成", server.getName());
    }


    /**
     * Refreshes the apps of a single AppServer. It loads the owning WiseServer by id, fetches the
     * full remote app-server list and applies the app match, create and delete logic only to the
     * entry whose remote id equals this server's remoteId; the AppServer row itself is not
     * updated. If no remote entry matches, or the fetch fails, nothing changes.
     */
    public void syncAppServerRdApps(AppServer appServer, WiseOSHelper.LoginBean bean) {
        WiseServer server = wiseServerManager.getById(appServer.getWiseServerId());
        WiseOSHelper.AppServerResult appServerResult = wiseOSHelper.getAppServers(AccessMode.MANAGE, server, bean.getAtoken());
        if (appServerResult.isSuccess()) {
            for (WiseOSHelper.AppServer s : appServerResult.getData()) {
                // Numeric comparison of the two ids by subtraction.
                if (s.getId() - appServer.getRemoteId() == 0) {
                    List<RdApp> oldRdApps = rdAppManager.getByFilter("appServerId#EQUAL#" + appServer.getId());
                    String oldRdAppIds = ";" + StringUtil.join(oldRdApps.stream().map(as -> as.getRemoteId()).collect(Collectors.toList()), ";") + ";";
                    Map<String, Long> removeRdAppMap = oldRdApps.stream().collect(Collectors.toMap(RdApp::getId, o1 -> o1.getRemoteId()));
                    // Same per-app logic as in syncWiseServerAppServer, including model creation
                    // for new apps and the non-empty suffix rule on updates.
                    for (WiseOSHelper.RemoteApp app : s.getRemoteApps()) {
                        if (oldRdAppIds.indexOf(";" + app.getId() + ";") > -1) {
                            RdApp rdApp = oldRdApps.stream().filter(as -> as.getRemoteId() - app.getId() == 0).collect(Collectors.toList()).get(0);
                            rdApp.setRemoteId(app.getId());
                            rdApp.setName(app.getDisplayName());
                            rdApp.setNote(app.getNote());
                            rdApp.setIconBase64(app.getIconBase64());
                            rdApp.setAppType(app.getAppType());
                            rdApp.setConnectionMode(app.getConnectionMode());
                            rdApp.setCmd(app.getCmd());
                            rdApp.setWorkingDir(app.getWorkingDir());
                            rdApp.setFilePath(app.getFilePath());
                            rdApp.setPublish(true);
                            rdApp.setRegionId(server.getRegionId());
                            rdApp.setWiseServerId(server.getId());
                            rdApp.setZoneId(server.getZoneId());
                            if (app.getSuffix() != null && !app.getSuffix().isEmpty()) {
                                rdApp.setSuffix(app.getSuffix());
                            }
                            rdApp.setAppServerId(appServer.getId());
                            rdApp = rdAppManager.saveOrUpdate(rdApp);
                            removeRdAppMap.remove(rdApp.getId());
                        } else {
                            RdApp rdApp = new RdApp();
                            rdApp.setRemoteId(app.getId());
                            rdApp.setName(app.getDisplayName());
                            rdApp.setNote(app.getNote());
                            rdApp.setIconBase64(app.getIconBase64());
                            rdApp.setAppType(app.getAppType());
                            rdApp.setConnectionMode(app.getConnectionMode());
                            rdApp.setCmd(app.getCmd());
                            rdApp.setWorkingDir(app.getWorkingDir());
                            rdApp.setFilePath(app.getFilePath());
                            rdApp.setPublish(true);
                            rdApp.setCategory("其他仿真设计应用");
                            rdApp.setRegionId(server.getRegionId());
                            rdApp.setSuffix(app.getSuffix());
                            rdApp.setWiseServerId(server.getId());
                            rdApp.setZoneId(server.getZoneId());
                            rdApp.setAppServerId(appServer.getId());

                            RdAppModel rdAppModel = new RdAppModel();
                            rdAppModel.setName(rdApp.getName());
                            rdAppModel.setNote(rdApp.getNote());
                            rdAppModel.setIconBase64(rdApp.getIconBase64());
                            rdAppModel.setCategory(rdApp.getCategory());
                            rdAppModel.setPublish(true);
                            rdAppModel.setWiseServerId(rdApp.getWiseServerId());
                            rdAppModel = rdAppModelManager.saveOrUpdate(rdAppModel);
                            rdApp.setModelId(rdAppModel.getId());

                            rdApp = rdAppManager.saveOrUpdate(rdApp);
                        }
                    }
                    // Cascade per vanished app: user links, their external orders, OrderApp rows
                    // and prices, then the app.
                    for (String key : removeRdAppMap.keySet()) {
                        List<UserApp> removeUserApps = userAppManager.getByFilter("appId#EQUAL#" + key);
                        userAppManager.deleteAll(removeUserApps);
                        List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("userResourceId#IN#" +
                                StringUtil.join(removeUserApps.stream().map(uv -> uv.getId()).collect(Collectors.toList())));
                        if (externalOrderResources.size() > 0) {
                            externalOrderResourceManager.deleteAll(externalOrderResources);
                        }

                        List<OrderApp> orderApps = orderAppManager.getByFilter("appId#EQUAL#" + key);
                        orderAppManager.deleteAll(orderApps);

                        List<RdAppPrice> rdAppPrices = rdAppPriceManager.getByFilter("appId#EQUAL#" + key);
                        rdAppPriceManager.deleteAll(rdAppPrices);

                        rdAppManager.delete(key);
                    }
                }
            }
        }
    }

    /**
     * Creates and saves a local User for a remote account, choosing group and org from the server
     * and the remote group name. Private servers put the user in the root org of the server's
     * group; otherwise a "cloud_" group name other than the public-cloud domain resolves through
     * getUserGroup, and anything else goes to the group named 公有云域. Password, platform password
     * and salt are stored empty, so callers skip the VM sync for new users. The role named 公有云成员
     * is granted when present, and the user joins the group's first share group.
     */
    public User createMergeUser(WiseOSHelper.UserIns userIns, WiseServer server, List<Group> oldGroups) {
        UserRoleManager userRoleManager = SpringContextHelper.getBean(UserRoleManager.class);
        RoleManager roleManager = SpringContextHelper.getBean(RoleManager.class);
        OrgManager orgManager = SpringContextHelper.getBean(OrgManager.class);
        UserManager userManager = SpringContextHelper.getBean(UserManager.class);
        GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
        ShareGroupManager shareGroupManager = SpringContextHelper.getBean(ShareGroupManager.class);

        User user = new User();
        user.setAlias(userIns.getUserNameCn());
        user.setEmail(userIns.getEmail());
        // New users are flagged for first login and start unlocked and not deleted.
        user.setFirstLogin(true);
        user.setDeleted(false);
        user.setCreateTime(new Date());
        user.setLocked(false);
        user.setPhone(userIns.getPhone());

        if (server.getIsPrivate()) {
            // The org named 根部门 in the server's group is used as the root; get(0) throws if it is
            // missing.
            List<Org> orgs = orgManager.getByFilter("name#EQUAL#根部门_&_groupId#EQUAL#" + server.getGroupId());
            Org targetOrg = orgs.get(0);
            user.setVisitCloud(false);
            user.setOrgId(targetOrg.getId());
            user.setGroupId(server.getGroupId());
        } else {
            // Null group names and names containing "cloud_公有云域" fall through to the default group
            // below.
            if (userIns.getUserGroupName() != null && userIns.getUserGroupName().startsWith("cloud_") && userIns.getUserGroupName().indexOf("cloud_公有云域") < 0) {
                // May create a new group, its business link and root org; the root org lookup on
                // the next line depends on that.
                Group group = getUserGroup(userIns.getUserGroupName(), oldGroups);
                List<Org> orgs = orgManager.getByFilter("name#EQUAL#根部门_&_groupId#EQUAL#" + group.getId());
                user.setVisitCloud(true);
                user.setOrgId(orgs.get(0).getId());
                user.setGroupId(group.getId());
            } else {
                // Default group: the first group named 公有云域 and its root org.
                List<Group> groups = groupManager.getByFilter("name#EQUAL#公有云域");
                List<Org> orgs = orgManager.getByFilter("name#EQUAL#根部门_&_groupId#EQUAL#" + groups.get(0).getId());
                Org targetOrg = orgs.get(0);
                user.setVisitCloud(true);
                user.setOrgId(targetOrg.getId());
                user.setGroupId(groups.get(0).getId());
            }
        }
        user.setPassword("");
        user.setPlatpwd("");
        user.setSalt("");

        user.setSetting("");
        user.setUpdateTime(new Date());
        // The remark records whether the user came from a private or a shared server.
        user.setRemark(server.getIsPrivate() ? "私有环境，同步获取" : "公有环境，同步获取");
        user.setUsername(userIns.getUserName());
        user = userManager.saveOrUpdate(user);

        // Role lookup comes after the save because the role link needs the new user id.
        List<Role> roles = roleManager.getByFilter("name#EQUAL#公有云成员");
        if (roles.size() > 0) {
            Role role = roles.get(0);
            UserRole userRole = new UserRole();
            userRole.setRoleId(role.getId());
            userRole.setUserId(user.getId());
            userRoleManager.saveOrUpdate(userRole);
        }

        List<ShareGroup> shareGroups = shareGroupManager.getByFilter("groupId#EQUAL#" + user.getGroupId());
        if (shareGroups.size() > 0) {
            // The WiseServer given to the share-group call comes from
            // CloudUtils.getPreferWiseServer for this user, not from the server argument.
            WiseServer wiseServer = CloudUtils.getPreferWiseServer(user);
            shareGroupManager.addUserToShareGroup(wiseServer, shareGroups.get(0), user.getId());
        }
        logger.info("WiseOS 环境 {} 新增 用户 {}", server.getName(), user.getUsername());
        return user;
    }


    /**
     * Reconciles one user's app links on one server with a fresh manage login. Links whose app is
     * still reported get their update time refreshed; reported apps stored for the server but not
     * linked get an order and a link; every other link of this user on the server is deleted with
     * its external orders. Unlike syncSingleUserApps it never triggers an app-server sync, so
     * reported apps unknown locally are skipped.
     */
    public void syncUserApps(User user, WiseServer server) {
        logger.info("WiseOS 环境 {} 同步 用户 {} 应用关系中...", server.getName(), user.getUsername());
        UserAppManager userAppManager = SpringContextHelper.getBean(UserAppManager.class);
        RdAppManager rdAppManager = SpringContextHelper.getBean(RdAppManager.class);
        WiseOSHelper wiseOSHelper = SpringContextHelper.getBean(WiseOSHelper.class);

        // Logs in on every call, so calling it per user in a loop costs one login per user.
        WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, server, server.getUsername(), server.getPassword());
        if (bean != null) {
            WiseOSHelper.AppsResult appsResult = wiseOSHelper.getAppsListByUsername(AccessMode.MANAGE, server, user.getUsername(), bean.getAtoken());
            if (appsResult != null) {
                List<UserApp> userApps = userAppManager.getByFilter("regionId#EQUAL#" + server.getRegionId() +
                        "_&_zoneId#EQUAL#" + server.getZoneId() +
                        "_&_wiseServerId#EQUAL#" + server.getId() +
                        "_&_userId#EQUAL#" + user.getId());
                List<RdApp> rdApps = rdAppManager.getByFilter("id#IN#" + StringUtil.join(userApps.stream().map(a -> a.getAppId()).collect(Collectors.toList())));
                List<RdApp> serverApps = rdAppManager.getByFilter("regionId#EQUAL#" + server.getRegionId() +
                        "_&_zoneId#EQUAL#" + server.getZoneId() +
                        "_&_wiseServerId#EQUAL#" + server.getId());
                // Remote ids of the apps already linked, joined as ";4;9;" for an exact token
                // search.
                String oldUserAppIds = ";" +
                        StringUtil.join(rdApps.stream().map(a -> a.getRemoteId()).collect(Collectors.toList()), ";") + ";";
                // Starts with every link of this user on the server; links matched below are
                // removed, so links to apps no longer reported, or whose RdApp row is gone, are
                // deleted at the end.
                Map<String, String> removeUserAppMap = userApps.stream().collect(Collectors.toMap(UserApp::getId, o1 -> o1.getAppId()));
                for (WiseOSHelper.Application app : appsResult.getData()) {
                    if (oldUserAppIds.indexOf(";" + app.getId() + ";") > -1) {
                        RdApp oldRdApp = rdApps.stream().filter(ra -> ra.getRemoteId() - app.getId() == 0).collect(Collectors.toList()).get(0);
                        // Finds the link for that app by comparing app ids ignoring case; with
                        // several links to the same app only the first is kept out of deletion.
                        UserApp userApp = userApps.stream().filter(ua -> ua.getAppId().compareToIgnoreCase(oldRdApp.getId()) == 0).collect(Collectors.toList()).get(0);
                        userApp.setUpdateTime(new Date());
                        userApp = userAppManager.saveOrUpdate(userApp);
                        removeUserAppMap.remove(userApp.getId());
                    } else {
                        // Looks in the server-wide list, so any stored app with this remote id can
                        // be linked.
                        List<RdApp> targets = serverApps.stream().filter(ua -> ua.getRemoteId() - app.getId() == 0).collect(Collectors.toList());
                        if (targets.size() > 0) {
                            //Create Order
                            List<Setting> expireTimeSettings = settingManager.getByFilter("pkey#EQUAL#测试用户自动锁定时间");
                            Integer expireDay = Integer.parseInt(expireTimeSettings.get(0).getPvalue());
                            DateTime dateTime = DateTime.now();
                            DateTime exTime = new DateTime(dateTime.getYear(), dateTime.getMonthOfYear(), dateTime.getDayOfMonth(), 0, 0, 0).plusDays(expireDay);
                            Integer hours = Math.toIntExact((exTime.getMillis() - System.currentTimeMillis()) / (1000 * 60 * 60));
                            CloudOrder order = orderService.createOrder("PRO01", "request", user, "month", hours, targets.get(0).getId(), null, 0.0, false, false);
                            order.setStatus("succ_payment");
                            order.setStartTime(dateTime.toDate());
                            order.setEndTime(exTime.toDate());
                            order = cloudOrderManager.saveOrUpdate(order);

                            //Add UserRel
                            UserApp userApp = new UserApp();
                            userApp.setRegionId(server.getRegionId());
                            userApp.setWiseServerId(server.getId());
                            userApp.setZoneId(server.getZoneId());
                            userApp.setAppId(targets.get(0).getId());
                            userApp.setUserId(user.getId());
                            userApp.setTargetId(!CloudUtils.isPublicCloudUser(user) ? user.getGroupId() : user.getId());
                            userApp.setBillType("month");
                            userApp.setDiscount(1.0);
                            userApp.setStartBill(false);
                            userApp.setActive(true);
                            userApp.setTrial(false);
                            userApp.setLastOrder(order.getId());
                            userApp.setStatus("从WiseServer同步获得");
                            userApp.setExpireTime(exTime.toDate());
                            userApp.setUpdateTime(new Date());
                            userApp.setCreateTime(new Date());
                            userApp = userAppManager.saveOrUpdate(userApp);

                            //Add History
                            UserResourceOrderHistory history = new UserResourceOrderHistory();
                            history.setCloudOrderId(order.getId());
                            history.setUserResourceId(userApp.getId());
                            history.setCreateTime(new Date());
                            userResourceOrderHistoryManager.saveOrUpdate(history);
                        }
                    }
                }
                // Each leftover link is deleted with the external orders recorded against its id.
                for (String key : removeUserAppMap.keySet()) {
                    userAppManager.delete(key);
                    List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("userResourceId#EQUAL#" + key);
                    if (externalOrderResources.size() > 0) {
                        externalOrderResourceManager.deleteAll(externalOrderResources);
                    }
                }
            }
        }

    }

    /**
     * Same scheme for VMs, but it logs in as the user with their platform password and reads that
     * user's VM list. Matched VMs get pstate and dstate and the link's targetId refreshed;
     * reported VMs stored for the server but not yet linked get an order and link with the
     * setting-based expiry; remaining links are deleted with local disks, binds and external
     * orders. A null login or list leaves everything unchanged.
     */
    public void syncUserVms(User user, WiseServer server) {
        logger.info("WiseOS 环境 {} 同步 用户 {} 虚拟机关系中...", server.getName(), user.getUsername());
        UserVmManager userVmManager = SpringContextHelper.getBean(UserVmManager.class);
        VirtualMachineManager virtualMachineManager = SpringContextHelper.getBean(VirtualMachineManager.class);
        WiseOSHelper wiseOSHelper = SpringContextHelper.getBean(WiseOSHelper.class);

        WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, server, user.getUsername(), user.getPlatpwd());
        if (bean != null) {
            WiseOSHelper.VmsResult vmsResult = wiseOSHelper.getVmsList(AccessMode.MANAGE, server, bean.getAtoken());
            if (vmsResult != null) {
                List<UserVm> userVms = userVmManager.getByFilter("regionId#EQUAL#" + server.getRegionId() +
                        "_&_zoneId#EQUAL#" + server.getZoneId() +
                        "_&_wiseServerId#EQUAL#" + server.getId() +
                        "_&_userId#EQUAL#" + user.getId());
                List<VirtualMachine> virtualMachines = virtualMachineManager.getByFilter("id#IN#" + StringUtil.join(userVms.stream().map(a -> a.getVmId()).collect(Collectors.toList())));
                List<VirtualMachine> serverMachines = virtualMachineManager.getByFilter("regionId#EQUAL#" + server.getRegionId() +
                        "_&_zoneId#EQUAL#" + server.getZoneId() +
                        "_&_wiseServerId#EQUAL#" + server.getId());
                String oldUserVmIds = ";" +
                        StringUtil.join(virtualMachines.stream().map(a -> a.getRemoteId()).collect(Collectors.toList()), ";") + ";";
                // Every link of this user on the server starts here; links matched below are
                // removed, the rest are deleted at the end.
                Map<String, String> removeUserVmMap = userVms.stream().collect(Collectors.toMap(UserVm::getId, o1 -> o1.getVmId()));
                for (WiseOSHelper.VirtualMachine vm : vmsResult.getData()) {
                    if (oldUserVmIds.indexOf(";" + vm.getId() + ";") > -1) {
                        VirtualMachine oldVirtualMachine = virtualMachines.stream().filter(ra -> ra.getRemoteId() - vm.getId() == 0).collect(Collectors.toList()).get(0);
                        oldVirtualMachine.setPstate(vm.getPstate());
                        oldVirtualMachine.setDstate(vm.getDstate());

                        oldVirtualMachine = virtualMachineManager.saveOrUpdate(oldVirtualMachine);

                        // An effectively final copy is needed for the lambda, because
                        // oldVirtualMachine is reassigned above.
                        VirtualMachine finalOldVirtualMachine = oldVirtualMachine;
                        UserVm userVm = userVms.stream().filter(ua -> ua.getVmId().compareToIgnoreCase(finalOldVirtualMachine.getId()) == 0).collect(Collectors.toList()).get(0);
                        // targetId is recomputed for existing links, so a user who changed group
                        // has their VM links follow the new target.
                        userVm.setTargetId(!CloudUtils.isPublicCloudUser(user) ? user.getGroupId() : user.getId());
                        userVm.setUpdateTime(new Date());
                        userVm = userVmManager.saveOrUpdate(userVm);
                        removeUserVmMap.remove(userVm.getId());
                    } else {
                        // Searches the server-wide list, so a VM already stored by the host sync
                        // can be linked to this user.
                        List<VirtualMachine> targets = serverMachines.stream().filter(ua -> ua.getRemoteId() - vm.getId() == 0).collect(Collectors.toList());

                        if (targets.size() > 0) {
                            VirtualMachine virtualMachine = targets.get(0);

                            virtualMachine.setPstate(vm.getPstate());
                            virtualMachine.setDstate(vm.getDstate());

                            virtualMachine = virtualMachineManager.saveOrUpdate(virtualMachine);

                            //Create Order
                            List<Setting> expireTimeSettings = settingManager.getByFilter("pkey#EQUAL#测试用户自动锁定时间");
                            Integer expireDay = Integer.parseInt(expireTimeSettings.get(0).getPvalue());
                            DateTime dateTime = DateTime.now();
                            DateTime exTime = new DateTime(dateTime.getYear(), dateTime.getMonthOfYear(), dateTime.getDayOfMonth(), 0, 0, 0).plusDays(expireDay);
                            Integer hours = Math.toIntExact((exTime.getMillis() - System.currentTimeMillis()) / (1000 * 60 * 60));
                            CloudOrder order = orderService.createOrder("PRO03", "request", user, "month", hours, virtualMachine.getId(), null, 0.0, false, false);
                            order.setStatus("succ_payment");
                            order.setStartTime(dateTime.toDate());
                            order.setEndTime(exTime.toDate());
                            order = cloudOrderManager.saveOrUpdate(order);

                            //Add UserRel
                            UserVm userVm = new UserVm();
                            userVm.setDiscount(1.0);
                            userVm.setStartBill(false);
                            userVm.setRegionId(server.getRegionId());
                            userVm.setWiseServerId(server.getId());
                            userVm.setZoneId(server.getZoneId());
                            userVm.setVmId(virtualMachine.getId());
                            userVm.setUserId(user.getId());
                            userVm.setLastOrder(order.getId());
                            userVm.setTargetId(!CloudUtils.isPublicCloudUser(user) ? user.getGroupId() : user.getId());
                            userVm.setBillType("month");
                            userVm.setActive(true);
                            userVm.setStatus("从WiseServer同步获得");
                            userVm.setExpireTime(exTime.toDate());
                            userVm.setBillTime(null);
                            userVm.setLockTime(null);
                            userVm.setUpdateTime(new Date());
                            userVm.setCreateTime(new Date());

                            userVm = userVmManager.saveOrUpdate(userVm);

                            //Add History
                            UserResourceOrderHistory history = new UserResourceOrderHistory();
                            history.setCloudOrderId(order.getId());
                            history.setUserResourceId(userVm.getId());
                            history.setCreateTime(new Date());
                            userResourceOrderHistoryManager.saveOrUpdate(history);
                        }
                    }
                }
                // Cascade per leftover link: the link, local disks and binds under it, then its
                // external orders.
                for (String key : removeUserVmMap.keySet()) {
                    userVmManager.delete(key);
                    List<UserLocalDisk> userLocalDisks = userLocalDiskManager.getByFilter("parentResourceId#EQUAL#" + key);
                    userLocalDiskManager.deleteAll(userLocalDisks);

                    List<UserBind> userBinds = userBindManager.getByFilter("parentResourceId#EQUAL#" + key);
                    userBindManager.deleteAll(userBinds);

                    List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("userResourceId#EQUAL#" + key);
                    if (externalOrderResources.size() > 0) {
                        externalOrderResourceManager.deleteAll(externalOrderResources);
                    }
                }
            }
        }

    }


    /**
     * Imports remote accounts and refreshes their resource links; on shared servers it also pushes
     * local cloud users missing remotely. Private servers compare against the users of the
     * server's group, shared servers against users of groups whose addomain is cloud.com. The
     * configured admin username and "administrator" are never imported. Each imported or matched
     * user gets syncUserApps, and syncUserVms only when a platform password is stored.
     */
    public void syncWiseServerAccount(WiseServer server, WiseOSHelper.LoginBean bean) {
        logger.info("WiseOS 环境 {} 同步 用户账户 + 资源关系 中....", server.getName());

        // A null token returns before any remote call or local change.
        if (bean == null) {
            logger.warn("WiseServer {} 登录失败，不能进行用户的同步！", server.getManagement());
            return;
        }

        if (server.getIsPrivate()) {
            WiseOSHelper.UsersResult usersResult = wiseOSHelper.getUserList(AccessMode.MANAGE, server, bean.getAtoken());
            if (usersResult != null) {
                // Private servers only consider local users of the server's own group.
                List<User> userList = userManager.getByFilter("groupId#EQUAL#" + server.getGroupId());
                List<WiseOSHelper.UserIns> userInsList = usersResult.getData();
                // Local usernames joined as ";a;b;"; the indexOf membership test is
                // case-sensitive, while the admin exclusion below ignores case.
                String userNamesStrs = ";" + StringUtil.join(userList.stream().map(user -> user.getUsername()).collect(Collectors.toList()), ";") + ";";

                for (WiseOSHelper.UserIns ins : userInsList) {
                    // Skips the configured admin account and any name equal to administrator in
                    // any letter case.
                    if (ins.getUserName().compareToIgnoreCase(systemConfig.getAdminUsername()) != 0 && ins.getUserName().toLowerCase().compareToIgnoreCase("administrator") != 0) {
                        if (userNamesStrs.indexOf(";" + ins.getUserName() + ";") == -1) {
                            // New users get an empty platform password, so the VM check right
                            // after never passes for them within this run.
                            User user = createMergeUser(ins, server, new ArrayList<>());
                            syncUserApps(user, server);
                            if (user.getPlatpwd() != null && !user.getPlatpwd().isEmpty()) {
                                syncUserVms(user, server);
                            }
                        } else {
                            // Exact-case match against the local list; the indexOf test above
                            // passed, so a match exists.
                            User user = userList.stream().filter(u -> u.getUsername().compareTo(ins.getUserName()) == 0).collect(Collectors.toList()).get(0);
                            syncUserApps(user, server);
                            if (user.getPlatpwd() != null && !user.getPlatpwd().isEmpty()) {
                                syncUserVms(user, server);
                            }
                        }
                    }
                }
            }
        } else {
            WiseOSHelper.UsersResult usersResult = wiseOSHelper.getUserList(AccessMode.MANAGE, server, bean.getAtoken());
            if (usersResult != null) {
                // Shared servers: candidate users are all members of groups whose addomain is
                // cloud.com.
                List<Group> groups = groupManager.getByFilter("addomain#EQUAL#cloud.com");
                List<User> userList = userManager.getByFilter("groupId#IN#" + StringUtil.join(groups.stream().map(g -> g.getId()).collect(Collectors.toList())));
                List<WiseOSHelper.UserIns> userInsList = usersResult.getData();
                String userNamesStrs = ";" + StringUtil.join(userList.stream().map(user -> user.getUsername()).collect(Collectors.toList()), ";") + ";";
                // Remote names captured once before imports and used at the end to find local
                // users absent remotely. Users created in this run come from the remote list, so
                // they are never pushed back.
                String wiseUserNamesStrs = ";" + StringUtil.join(userInsList.stream().map(user -> user.getUserName()).collect(Collectors.toList()), ";") + ";";

                List<User> addUsers = new ArrayList<User>();
                for (WiseOSHelper.UserIns ins : userInsList) {
                    if (ins.getUserName().compareToIgnoreCase(systemConfig.getAdminUsername()) != 0 && ins.getUserName().toLowerCase().compareToIgnoreCase("administrator") != 0) {

                        // Re-read for each remote user so a group created by getUserGroup for an
                        // earlier user is found for later ones instead of being created again.
                        groups = groupManager.getByFilter("addomain#EQUAL#cloud.com");
                        if (userNamesStrs.indexOf(";" + ins.getUserName() + ";") == -1) {
                            User user = createMergeUser(ins, server, groups);
                            syncUserApps(user, server);
                            if (user.getPlatpwd() != null && !user.getPlatpwd().isEmpty()) {
                                syncUserVms(user, server);
                            }
                            addUsers.add(user);
                        } else {
                            User user = userList.stream().filter(u -> u.getUsername().compareTo(ins.getUserName()) == 0).collect(Collectors.toList()).get(0);
                            // A public-cloud user whose remote group is now an enterprise "cloud_"
                            // group is moved: roles are replaced by the public-cloud member role,
                            // org and group become the group's root, and the user's resources are
                            // switched.
                            if (CloudUtils.isPublicCloudUser(user) && (ins.getUserGroupName() != null && ins.getUserGroupName().startsWith("cloud_")) && ins.getUserGroupName().indexOf("cloud_公有云域") < 0) {
                                Group group = getUserGroup(ins.getUserGroupName(), groups);
                                UserRoleManager userRoleManager = SpringContextHelper.getBean(UserRoleManager.class);
                                RoleManager roleManager = SpringContextHelper.getBean(RoleManager.class);
                                OrgManager orgManager = SpringContextHelper.getBean(OrgManager.class);

                                List<UserRole> userRoles = userRoleManager.getByFilter("userId#EQUAL#" + user.getId());
                                // All existing roles are deleted first, so the user ends with
                                // exactly the roles named 公有云成员, one link per role found.
                                userRoleManager.deleteAll(userRoles);
                                List<Role> roles = roleManager.getByFilter("name#EQUAL#公有云成员");
                                for (Role role : roles) {
                                    UserRole userRole = new UserRole();
                                    userRole.setRoleId(role.getId());
                                    userRole.setUserId(user.getId());
                                    userRoleManager.saveOrUpdate(userRole);
                                }

                                List<Org> orgs = orgManager.getByFilter("name#EQUAL#根部门_&_groupId#EQUAL#" + group.getId());
                                user.setOrgId(orgs.get(0).getId());
                                user.setGroupId(group.getId());

                                user = userManager.saveOrUpdate(user);
                                // The id passed is the user's own id when the group is a
                                // public-cloud group, otherwise the group id just saved on the
                                // user.
                                userManager.switchUserResourcesGroup(user.getId(), group.isPublicCloud() ? user.getId() : user.getGroupId());
                            }
                            syncUserApps(user, server);
                            if (user.getPlatpwd() != null && !user.getPlatpwd().isEmpty()) {
                                syncUserVms(user, server);
                            }
                        }
                    }
                }

                // Imported users join the loop below so each gets a UserSync row.
                userList.addAll(addUsers);

                // Push phase: only users CloudUtils counts as cloud users; each gets a UserSync
                // row for this server, created with sync=false on first sight.
                for (User user : userList) {
                    boolean isCloudMember = CloudUtils.isCloudUser(user);
                    if (!isCloudMember) {
                        continue;
                    }
                    List<UserSync> userSyncs = userSyncManager.getByFilter("userId#EQUAL#" + user.getId() + "_&_serverId#EQUAL#" + server.getId());
                    UserSync userSync = null;
                    if (userSyncs.size() == 0) {
                        userSync = new UserSync();
                        userSync.setSync(false);
                        userSync.setMessage("未进行同步");
                        userSync.setUserId(user.getId());
                        userSync.setServerId(server.getId());
                        userSync.setServerName(server.getName());
                        userSync.setServerType("wiseserver");
                        userSync = userSyncManager.saveOrUpdate(userSync);
                    } else {
                        userSync = userSyncs.get(0);
                    }
                    // Pushed only when absent remotely by exact-case token match and both password
                    // and platform password are non-empty; both must be non-null here.
                    if (wiseUserNamesStrs.indexOf(";" + user.getUsername() + ";") == - 1 && user.getPassword().isEmpty() == false
                            && user.getPlatpwd().isEmpty() == false) {
                        Group group = groupManager.getById(user.getGroupId());
                        String orgId = user.getOrgId();
                        Org ancestor = orgManager.getById(orgId);
                        StringBuilder orgOu = new StringBuilder();
                        // Walks up from the user's org until one with an empty parent, prepending
                        // each name. Example: root, then Sales, then East with the user in East
                        // gives "/Sales/East"; a user in the root org gives an empty path.
                        while (StringUtil.isNotEmpty(ancestor.getParent())) {
                            orgOu.insert(0, "/" + ancestor.getName());
                            ancestor = orgManager.getById(ancestor.getParent());
                        }
                        // The group's OU followed by the org path, for example "cloud_Acme" plus
                        // "/Sales/East".
                        String groupOu = group.getGroupOu() + orgOu;
                        WiseOSHelper.UserIns result = wiseOSHelper.createUser(AccessMode.MANAGE, server, bean.getAtoken(), user.getUsername(), user.getPlatpwd(),
                                groupOu,
                                user.getEmail(),
                                user.getAlias(), user.getPhone(), user.getUidNumber(), user.getGidNumber());
                        // A failed create whose message contains 已存在 is treated as success just
                        // below.
                        boolean success = result.isSuccess();
                        // An already existing remote account counts as synced
                        if (!result.isSuccess() && result.getMsg().indexOf("已存在") > -1) {
                            success = true;
                        }
                        // The outcome is stored on the UserSync row, with the remote message kept
                        // on failure.
                        if (userSync != null) {
                            userSync.setSync(success);
                            userSync.setMessage(success ? "用户同步成功！" : result.getMsg());
                            userSyncManager.saveOrUpdate(userSync);
                        }
                    }
                }
            }
        }
        logger.info("WiseOS 环境 {} 同步 用户账户 + 资源关系 已完成", server.getName());
    }

    /**
     * Resolves a "cloud_" remote group name to a local Group, creating one when none fits;
     * groupName must start with "cloud_". Groups are checked in list order: the first whose name
     * occurs inside the text after the prefix is chosen and its OU rewritten to groupName, or the
     * first whose OU equals groupName ignoring case. Example: "cloud_AcmeCorp" picks a group named
     * "Acme" because "AcmeCorp" contains it.
     */
    private Group getUserGroup(String groupName, List<Group> oldGroups) {
        String noPrefix = groupName.substring("cloud_".length());
        Group group = null;
        for (Group oldGroup : oldGroups) {
            // Both tests are applied to each group before moving to the next, so list order
            // decides between a name match and an OU match.
            if (noPrefix.indexOf(oldGroup.getName()) > -1) {
                group = oldGroup;
                oldGroup.setGroupOu(groupName);
                oldGroup = groupManager.saveOrUpdate(oldGroup);
                break;
            } else if (oldGroup.getGroupOu().compareToIgnoreCase(groupName) == 0) {
                group = oldGroup;
                break;
            }
        }

        if (group == null) {
            BusinessManager businessManager = SpringContextHelper.getBean(BusinessManager.class);
            GroupBusManager groupBusManager = SpringContextHelper.getBean(GroupBusManager.class);
            ShareGroupManager shareGroupManager = SpringContextHelper.getBean(ShareGroupManager.class);
            OrgManager orgManager = SpringContextHelper.getBean(OrgManager.class);

            // The new group's name and OU are both the full prefixed name, so a later call with
            // the same name matches it through the OU test.
            group = new Group();
            group.setName(groupName);
            group.setGroupOu(groupName);
            group.setCreateTime(new Date());
            group.setDescri(groupName + " 企业账户");
            group.setRsystem(false);
            group.setPrivateLine(false);
            group.setAddomain("cloud.com");
            group.setPropCloud(false);
            group.setAccountType("global");
            group.setPreferArrearage(false);
            group = groupManager.saveOrUpdate(group);
            // Linked to the first business named 公有云业务; get(0) throws if none exists.
            List<Business> businesses = businessManager.getByFilter("name#EQUAL#公有云业务");
            GroupBus groupBus = new GroupBus();
            groupBus.setGroupId(group.getId());
            groupBus.setBusId(businesses.get(0).getId());
            groupBus = groupBusManager.saveOrUpdate(groupBus);
            // Each new group gets a root org named 根部门 with no parent, the org that
            // createMergeUser and the group move look up.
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
            // Saved a second time after its business link and root org exist.
            group = groupManager.saveOrUpdate(group);
        }
        return group;
    }

    /**
     * Runs syncUserApps for one user on every given server in parallel, one task per server on a
     * new pool of at most ten threads, and waits on a latch sized to the server count. Example: 25
     * servers give 10 threads and 25 queued tasks, and the method returns after all 25 have
     * counted down. An empty list makes newFixedThreadPool throw IllegalArgumentException, which
     * is caught and logged.
     */
    public void mergeSyncUserApps(List<WiseServer> wiseServers, User user) {
        logger.info("正在同步 WiseOS 环境用户 {} 的应用列表关系中...", user.getUsername());
        try {
            CountDownLatch latch = new CountDownLatch(wiseServers.size());
            // A fresh pool per call; it is shut down once the latch has been released.
            ExecutorService executorService = Executors.newFixedThreadPool(wiseServers.size() > 10 ? 10 : wiseServers.size());
            for (int i = 0; i < wiseServers.size(); i++) {
                SyncUserResourceRunnable runnable = new SyncUserResourceRunnable(latch, wiseServers.get(i), user, this);
                executorService.submit(runnable);
            }
            // Blocks the caller until every task has counted down.
            latch.await();
            executorService.shutdown();
        } catch (Exception e) {
            logger.error("同步 WiseOS 环境中用户 {} 的应用列表关系异常：{}", user.getUsername(), e.getMessage());
        }
        logger.info("同步 WiseOS 环境中用户 {} 的应用列表关系完成", user.getUsername());
    }

    /**
     * Task for one server; context is the calling WiseOSContext, so the Spring-managed managers
     * are reused on the worker thread.
     */
    public static class SyncUserResourceRunnable implements Runnable {

        private Logger logger = LoggerFactory.getLogger(SyncUserResourceRunnable.class);
        private CountDownLatch latch;
        private WiseServer server;
        private User user;
        private WiseOSContext context;

        public SyncUserResourceRunnable(CountDownLatch latch, WiseServer server, User user, WiseOSContext context) {
            this.latch = latch;
            this.server = server;
            this.user = user;
            this.context = context;
        }

        @Override
        public void run() {
            logger.info("正在同步 WiseOS 环境 {} 中用户 {} 的应用列表关系中...", this.server.getName(), this.user.getUsername());
            try {
                // Any Exception is logged and swallowed so the latch is still counted down below.
                context.syncUserApps(user, server);
            } catch (Exception e) {
                logger.error("同步 WiseOS 环境 {} 中用户 {} 的应用列表关系失败： {}", this.server.getName(), this.user.getUsername(), e.getMessage());
            }
            logger.info("同步 WiseOS 环境 {} 中用户 {} 的应用列表关系完成", this.server.getName(), this.user.getUsername());
            // Reached after every caught failure, so a failed server sync still releases the
            // waiting caller.
            this.latch.countDown();
        }
    }


    /**
     * Same fan-out as mergeSyncUserApps but runs syncUserVms, so each task logs in as the user on
     * its server.
     */
    public void mergeSyncUserVms(List<WiseServer> wiseServers, User user) {
        logger.info("正在同步 WiseOS 环境用户 {} 的虚拟机列表关系中...", user.getUsername());
        try {
            CountDownLatch latch = new CountDownLatch(wiseServers.size());
            ExecutorService executorService = Executors.newFixedThreadPool(wiseServers.size() > 10 ? 10 : wiseServers.size());
            for (int i = 0; i < wiseServers.size(); i++) {
                SyncUserVmRunnable runnable = new SyncUserVmRunnable(latch, wiseServers.get(i), user, this);
                executorService.submit(runnable);
            }
            latch.await();
            executorService.shutdown();
        } catch (Exception e) {
            logger.error("同步 WiseOS 环境中用户 {} 的虚拟机列表关系异常：{}", user.getUsername(), e.getMessage());
        }
        logger.info("同步 WiseOS 环境中用户 {} 的虚拟机列表关系完成", user.getUsername());
    }

    /**
     * VM counterpart of SyncUserResourceRunnable with the same latch contract.
     */
    public static class SyncUserVmRunnable implements Runnable {

        private Logger logger = LoggerFactory.getLogger(SyncUserVmRunnable.class);
        private CountDownLatch latch;
        private WiseServer server;
        private User user;
        private WiseOSContext context;

        public SyncUserVmRunnable(CountDownLatch latch, WiseServer server, User user, WiseOSContext context) {
            this.latch = latch;
            this.server = server;
            this.user = user;
            this.context = context;
        }

        @Override
        public void run() {
            logger.info("正在同步 WiseOS 环境 {} 中用户 {} 的虚拟机列表关系中...", this.server.getName(), this.user.getUsername());
            try {
                // Exceptions are logged and swallowed so the countDown below still runs.
                context.syncUserVms(user, server);
            } catch (Exception e) {
                logger.error("同步 WiseOS 环境 {} 中用户 {} 的虚拟机列表关系失败： {}", this.server.getName(), this.user.getUsername(), e.getMessage());
            }
            logger.info("同步 WiseOS 环境 {} 中用户 {} 的虚拟机列表关系完成", this.server.getName(), this.user.getUsername());
            this.latch.countDown();
        }
    }


}

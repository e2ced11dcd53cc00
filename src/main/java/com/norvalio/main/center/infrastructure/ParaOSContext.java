/*
 * Keeps local records for each ParaOS platform (ParaCloud) in step with that platform's remote app
 * catalogue and its user app bindings. run hands every stored platform to syncParaCloud, which
 * logs in with the platform's own credentials, mirrors the remote app list into CaeApp rows, and
 * saves the platform with a sync time or an error message. syncUserCaeApps and the per-user
 * SyncUserResourceRunnable turn each remote binding that is missing locally into a paid one-year
 * CloudOrder plus an active UserCaeApp. mergeSyncUserCaeApps runs one runnable per platform on a
 * bounded pool and waits on a shared latch.
 */
package com.norvalio.main.center.infrastructure;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.account.UserSync;
import com.norvalio.main.api.model.billing.CloudOrder;
import com.norvalio.main.api.model.common.IdColumn;
import com.norvalio.main.api.model.paracloud.CaeApp;
import com.norvalio.main.api.model.paracloud.ParaCloud;
import com.norvalio.main.api.model.resource.UserCaeApp;
import com.norvalio.main.api.service.schedule.Task;
import com.norvalio.main.api.service.schedule.TaskResult;
import com.norvalio.main.center.order.OrderService;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.account.UserSyncManager;
import com.norvalio.main.module.billing.CloudOrderManager;
import com.norvalio.main.module.paracloud.CaeAppManager;
import com.norvalio.main.module.paracloud.ParaCloudManager;
import com.norvalio.main.module.resource.UserCaeAppManager;
import com.norvalio.main.utils.HttpUtils;
import com.norvalio.main.utils.NewParaOSHelper;
import com.norvalio.main.utils.ParaOSHelper;
import com.norvalio.main.utils.SpringContextHelper;
import com.norvalio.main.utils.StringUtil;

import java.util.Date;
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
 * Spring component implementing Task, so run returns a TaskResult; the injected managers below are
 * shared by every sync method of this single instance.
 */
@Component
public class ParaOSContext implements Task {
    private Logger logger = LoggerFactory.getLogger(ParaOSContext.class);
    @Autowired
    private ParaCloudManager paraCloudManager;
    @Autowired
    private ParaOSHelper paraOSHelper;
    @Autowired
    private NewParaOSHelper newParaOSHelper;
    @Autowired
    private CaeAppManager caeAppManager;
    @Autowired
    private UserCaeAppManager userCaeAppManager;

    /**
     * Injected as a lazy-resolution proxy, so the UserManager bean is looked up on first use
     * rather than when this component is built.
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
    private GroupManager groupManager;
    /**
     * Created directly rather than injected; used only to add a scheme to the platform management
     * address when building icon URLs.
     */
    private HttpUtils httpUtils = new HttpUtils();

    /**
     * Always reports success with an empty message, because syncParaCloud catches its own failures
     * and records them on each ParaCloud instead of throwing.
     */
    @Override
    public TaskResult run() {
        logger.info("ParaOS 环境同步任务启动中...");
        List<ParaCloud> paraClouds = paraCloudManager.findAll();
        for (ParaCloud server: paraClouds) {
            syncParaCloud(server);
        }
        logger.info("ParaOS 环境同步任务运行完成！");
        return new TaskResult(true, "");
    }

    /**
     * Returns the instance produced by saveOrUpdate, so callers should keep the returned object
     * rather than the one they passed in.
     */
    public ParaCloud syncParaCloud(ParaCloud server) {
        logger.info("ParaOS 环境 {} 同步任务启动中...", server.getName());
        try {
            // The login comes from NewParaOSHelper, so the call below resolves to the overload
            // taking NewParaOSHelper.LoginBean, not the ParaOSHelper one.
            NewParaOSHelper.LoginBean bean = newParaOSHelper.loginParaOS(server, server.getUsername(), server.getPassword());
            if (bean == null) {
                logger.error("ParaOS 环境 {} 登录失败，不能进行环境的同步！", server.getName());
                // On a failed login only the message changes; the previous sync time is kept.
                server.setMessage("平台登录失败");
            }
            else {
                // 同步应用
                syncParaCloudApps(server, bean);
                // 更新同步信息
                server.setSyncTime(new Date());
                server.setMessage("同步成功");
            }
        }
        catch (Exception e) {
            // Any exception from the app sync lands here, so apps already saved or updated stay
            // written while the deletion step never runs; the stored message is the exception
            // text.
            logger.error("ParaOS 环境 {} 同步异常退出： {}", server.getName(), e.getMessage());
            server.setMessage(e.getMessage());
        }
        // Saved on the success, login-failure and exception paths alike, so the platform's message
        // always reflects the latest attempt.
        server = paraCloudManager.saveOrUpdate(server);
        logger.info("ParaOS 环境 {} 同步任务运行完成！", server.getName());
        return server;
    }

    // 同步 ParaOS 环境应用列表
    private void syncParaCloudApps(ParaCloud server, ParaOSHelper.LoginBean bean) {
        // Variant for the older ParaOSHelper login, using its atoken; it only touches local rows
        // when the remote call reports success, so a failed call leaves every local app in place.
        logger.info("ParaOS 环境 {} 同步应用列表中....", server.getName());
        ParaOSHelper.AppsResult appsResult = paraOSHelper.getAppsList(server, bean.getAtoken());
        // get apps from database
        List<CaeApp> oldApps = caeAppManager.getByFilter("regionId#EQUAL#" + server.getRegionId() + "_&_zoneId#EQUAL#"
                + server.getZoneId()+ "_&_paraCloudId#EQUAL#"+server.getId());
        // Wrapping the joined remote ids in semicolons lets indexOf match whole ids only: for
        // remote ids 12 and 3 the string is ";12;3;", so looking up 2 searches ";2;" and finds
        // nothing.
        String oldAppIds = ";"+StringUtil.join(oldApps.stream().map(as->as.getRemoteId()).collect(Collectors.toList()), ";")+";";

        if (appsResult.isSuccess()) {
            // Maps local id to remote id for every stored app; each matched app is removed below,
            // so whatever remains after the loop no longer exists remotely and is deleted.
            Map<String,Long> removeAppsMap = oldApps.stream().collect(Collectors.toMap(IdColumn::getId, o1 -> o1.getRemoteId()));
            for (ParaOSHelper.CaeApp app: appsResult.getData()) {
                if (oldAppIds.indexOf(";"+app.getId()+";")>-1) {
                    // update the app
                    CaeApp caeApp = oldApps.stream().filter(as->as.getRemoteId()-app.getId()==0).collect(Collectors.toList()).get(0);
                    caeApp.setRemoteId(app.getId());
                    caeApp.setCode(app.getCode());
                    caeApp.setName(app.getName());
                    caeApp.setType(app.getType());
                    caeApp.setTags(app.getTags());
                    caeApp.setRenderType(app.getRenderType());
                    caeApp.setHideInStore(app.isHideInStore());
                    caeApp.setVersion(app.getVersion());
                    caeApp.setAppUrl(app.getAppUrl());
                    caeApp.setWebUrl(app.getWebUrl());
                    caeApp.setIconPath(app.getIconPath());
                    caeApp.setDescription(app.getDescription());
                    caeApp.setUseDescription(app.getUseDescription());
                    caeApp.setSeq(app.getSeq());
                    caeApp.setCreateTime(app.getCreateTime());
                    caeApp.setUpdateTime(app.getUpdateTime());
                    caeApp.setFrom1(app.getFrom());
                    caeApp.setReleased(app.isReleased());
                    caeApp.setAllPlatform(app.isAllPlatform());

                    // Both the public flag and the publish flag follow the remote isPublic value,
                    // while the category is always fixed.
                    caeApp.setIsPublic(app.isPublic());
                    caeApp.setCategory("仿真应用");
                    caeApp.setPublish(app.isPublic());

                    // Region, zone and platform id are rewritten so the filter used to load
                    // oldApps finds this row on the next run.
                    caeApp.setRegionId(server.getRegionId());
                    caeApp.setZoneId(server.getZoneId());
                    caeApp.setParaCloudId(server.getId());

                    caeApp = caeAppManager.saveOrUpdate(caeApp);
                    removeAppsMap.remove(caeApp.getId());
                }
                else {
                    // add a new app
                    CaeApp caeApp = new CaeApp();
                    // New rows are not in removeAppsMap, so nothing inserted in this run can be
                    // deleted by the removal loop.
                    caeApp.setRemoteId(app.getId());
                    caeApp.setCode(app.getCode());
                    caeApp.setName(app.getName());
                    caeApp.setType(app.getType());
                    caeApp.setTags(app.getTags());
                    caeApp.setRenderType(app.getRenderType());
                    caeApp.setHideInStore(app.isHideInStore());
                    caeApp.setVersion(app.getVersion());
                    caeApp.setAppUrl(app.getAppUrl());
                    caeApp.setWebUrl(app.getWebUrl());
                    caeApp.setIconPath(app.getIconPath());
                    caeApp.setDescription(app.getDescription());
                    caeApp.setUseDescription(app.getUseDescription());
                    caeApp.setSeq(app.getSeq());
                    caeApp.setCreateTime(app.getCreateTime());
                    caeApp.setUpdateTime(app.getUpdateTime());
                    caeApp.setFrom1(app.getFrom());
                    caeApp.setReleased(app.isReleased());
                    caeApp.setAllPlatform(app.isAllPlatform());

                    caeApp.setIsPublic(app.isPublic());
                    caeApp.setCategory("仿真应用");
                    caeApp.setPublish(app.isPublic());

                    caeApp.setRegionId(server.getRegionId());
                    caeApp.setZoneId(server.getZoneId());
                    caeApp.setParaCloudId(server.getId());

                    caeAppManager.saveOrUpdate(caeApp);
                }
            }

            // remove apps
            for (String key: removeAppsMap.keySet()) {
                // User bindings to the app are deleted before the app itself so no UserCaeApp is
                // left pointing at a removed CaeApp.
                List<UserCaeApp> removeUserApps =  userCaeAppManager.getByFilter("appId#EQUAL#"+key);
                userCaeAppManager.deleteAll(removeUserApps);
                caeAppManager.delete(key);
            }
        }
        logger.info("ParaOS 环境 {} 应用列表已同步完成", server.getName());
    }

    // 同步 ParaOS 环境应用列表
    private void syncParaCloudApps(ParaCloud server, NewParaOSHelper.LoginBean bean) {
        // Variant used by syncParaCloud; it acts only when the remote total is above zero, so a
        // platform reporting 0 apps keeps all its local rows instead of having them all deleted.
        logger.info("ParaOS 环境 {} 同步应用列表中....", server.getName());
        NewParaOSHelper.AppsResult appsResult = newParaOSHelper.getAppsList(server, bean.getToken());
        // get apps from database
        List<CaeApp> oldApps = caeAppManager.getByFilter("regionId#EQUAL#" + server.getRegionId() + "_&_zoneId#EQUAL#"
                + server.getZoneId()+ "_&_paraCloudId#EQUAL#"+server.getId());
        String oldAppIds = ";"+StringUtil.join(oldApps.stream().map(as->as.getRemoteId()).collect(Collectors.toList()), ";")+";";

        if (appsResult.getTotal() > 0) {
            Map<String,Long> removeAppsMap = oldApps.stream().collect(Collectors.toMap(IdColumn::getId, o1 -> o1.getRemoteId()));
            for (NewParaOSHelper.CaeApp app: appsResult.getData()) {
                // Built once per app and written to both iconPath and imgUrl.
                String iconAddress = httpUtils.schemaWrapper(server.getManagement()) + app.getAppIconUrl();

                if (oldAppIds.indexOf(";"+app.getId()+";")>-1) {
                    // update the app
                    CaeApp caeApp = oldApps.stream().filter(as->as.getRemoteId()-app.getId()==0).collect(Collectors.toList()).get(0);
                    caeApp.setRemoteId(app.getId());
                    caeApp.setCode(app.getAppCode());
                    caeApp.setName(app.getAppName());
                    caeApp.setType(app.getAppType());
                    caeApp.setRenderType(app.getAppRenderType());
                    // The update path sets appUrl but not webUrl; webUrl is filled from appUrl
                    // only when the row is first created.
                    caeApp.setAppUrl(app.getAppUrl());
                    caeApp.setIconPath(iconAddress);
                    caeApp.setImgUrl(iconAddress);
                    // Dates are stored as epoch milliseconds; a missing date throws here and ends
                    // the whole sync through the catch in syncParaCloud.
                    caeApp.setCreateTime(app.getCreatedDate().getTime());
                    caeApp.setUpdateTime(app.getUpdatedDate().getTime());

                    caeApp.setCategory("仿真应用");
                    // Unlike the other variant, every app from this source is published
                    // unconditionally.
                    caeApp.setPublish(true);

                    caeApp.setRegionId(server.getRegionId());
                    caeApp.setZoneId(server.getZoneId());
                    caeApp.setParaCloudId(server.getId());

                    caeApp = caeAppManager.saveOrUpdate(caeApp);
                    removeAppsMap.remove(caeApp.getId());
                }
                else {
                    // add a new app
                    CaeApp caeApp = new CaeApp();
                    caeApp.setRemoteId(app.getId());
                    caeApp.setCode(app.getAppCode());
                    caeApp.setName(app.getAppName());
                    caeApp.setType(app.getAppType());
                    caeApp.setRenderType(app.getAppRenderType());
                    caeApp.setAppUrl(app.getAppUrl());
                    caeApp.setWebUrl(app.getAppUrl());
                    caeApp.setIconPath(iconAddress);
                    caeApp.setImgUrl(iconAddress);
                    caeApp.setCreateTime(app.getCreatedDate().getTime());
                    caeApp.setUpdateTime(app.getUpdatedDate().getTime());

                    caeApp.setCategory("仿真应用");
                    caeApp.setPublish(true);

                    caeApp.setRegionId(server.getRegionId());
                    caeApp.setZoneId(server.getZoneId());
                    caeApp.setParaCloudId(server.getId());

                    caeAppManager.saveOrUpdate(caeApp);
                }
            }

            // remove apps
            for (String key: removeAppsMap.keySet()) {
                // Same removal order as above: bindings first, then the app.
                List<UserCaeApp> removeUserApps =  userCaeAppManager.getByFilter("appId#EQUAL#"+key);
                userCaeAppManager.deleteAll(removeUserApps);
                caeAppManager.delete(key);
            }
        }
        logger.info("ParaOS 环境 {} 应用列表已同步完成", server.getName());
    }

    // 同步 ParaOS 环境中的用户账户
    private void syncParaCloudAccount(ParaCloud server, ParaOSHelper.LoginBean bean) {
        // Every user except the one named admin is considered, and only those with a non-empty
        // platform password are created remotely.
        logger.info("ParaOS 环境 {} 同步用户账户中....", server.getName());
        List<User> users = userManager.getByFilter("username#NOT_EQUAL#admin");
        for (User user : users) {
            if (user.getPlatpwd()!=null && !user.getPlatpwd().isEmpty()) {
                logger.debug("ParaOS 环境 {} 创建用户账户 {} 中....", server.getName(), user.getUsername());
                ParaOSHelper.UserIns result = paraOSHelper.createUser(server, bean.getAtoken(),user.getUsername(), user.getPlatpwd());
                // Success is judged only by the remote call returning a non-null result.
                boolean success = (result!=null);
                // Upserts one UserSync per user and platform; if several match, only the first is
                // updated.
                List<UserSync> userSyncs = userSyncManager.getByFilter("userId#EQUAL#"+user.getId()+"_&_serverId#EQUAL#"+server.getId());
                if (userSyncs.size()>0) {
                    userSyncs.get(0).setSync(success);
                    userSyncs.get(0).setMessage(success?"用户创建成功":"用户创建失败");
                    userSyncManager.saveOrUpdate(userSyncs.get(0));
                }
                else {
                    UserSync userSync = new UserSync();
                    userSync.setSync(success);
                    userSync.setMessage(success?"用户创建成功":"用户创建失败");
                    userSync.setServerId(server.getId());
                    userSync.setServerName(server.getName());
                    userSync.setServerType("paracloud");
                    userSync.setUserId(user.getId());
                    userSyncManager.saveOrUpdate(userSync);
                }
                logger.debug("ParaOS 环境 {} 创建用户账户 {} 结果为: {}",server.getName(), user.getUsername(), success);
            }
        }
        logger.info("ParaOS 环境 {} 用户列表已同步完成", server.getName());
    }

    // 同步 ParaOS 环境中用户的应用列表
    public void syncUserCaeApps(ParaCloud server, ParaOSHelper.LoginBean bean) {
        // The whole body is inside one try, so an exception stops the remaining relations while
        // records already saved are kept, and nothing is thrown to the caller.
        logger.info("正在同步 ParaOS 环境 {} 中的应用列表关系中...", server.getName());
        try {
            ParaOSHelper.UserAppRelResult result = paraOSHelper.getUserCaeAppRels(server, bean.getAtoken());
            if (result.isSuccess()) {
                // All apps of this platform are loaded once and reused to map remote app ids to
                // local CaeApp rows.
                List<CaeApp> allCaeApps = caeAppManager.getByFilter("paraCloudId#EQUAL#"+server.getId());
                for (ParaOSHelper.UserAppRel ua:result.getData()) {
                    // Remote users are matched by name within the platform's domain; names with no
                    // local user are skipped, and with several matches the first is used.
                    List<User> target = userManager.findUsersByNameAndDomain(ua.getUserName(), server.getAddomain());
                    if (target.size()>0) {
                        User user = target.get(0);
                        Group group = groupManager.getById(user.getGroupId());

                        // Any group other than the one named 公有云域 counts as enterprise, which
                        // decides below whether the binding targets the group or the user.
                        boolean isEnterprise = (group.getName().compareToIgnoreCase("公有云域") != 0);

                        List<UserCaeApp> userCaeApps = userCaeAppManager.getByFilter("userId#EQUAL#" + user.getId() +"_&_paraCloudId#EQUAL#"+server.getId());
                        List<CaeApp> caeApps = caeAppManager.getByFilter("id#IN#" +
                                StringUtil.join(userCaeApps.stream().map(a -> a.getAppId()).collect(Collectors.toList())));

                        // Semicolon-wrapped remote ids of the apps this user already holds on this
                        // platform, used for whole-id lookups as in the app sync.
                        String oldUserCaeAppIds = ";" + StringUtil.join(caeApps.stream().map(a -> a.getRemoteId()).collect(Collectors.toList()), ";") + ";";

                        for (ParaOSHelper.BindInfo bindInfo : ua.getBindInfo()) {
                            // The id string is not refreshed inside this loop, so a remote id
                            // repeated in one user's bind list creates an order and binding for
                            // each repeat.
                            if (oldUserCaeAppIds.indexOf(";" + bindInfo.getId() + ";") < 0) {
                                // get target CaeApp
                                List<CaeApp> targets =allCaeApps.stream().filter(ca -> ca.getRemoteId() - bindInfo.getId() == 0).collect(Collectors.toList());
                                if (targets.size() > 0) {
                                    DateTime exTime = DateTime.now().plusYears(1);
                                    // Hours are the span to the expiry a year ahead, floored;
                                    // because the clock is read again after exTime, a 365-day year
                                    // gives 8760 only if no millisecond passed, otherwise 8759.
                                    Integer hours = Math.toIntExact((exTime.getMillis() - System.currentTimeMillis()) / 3600000);
                                    CloudOrder order = orderService.createOrder("PRO02", "request", user, "month", hours, targets.get(0).getId(), null, 0.0, false, false);

                                    // start cost and active target
                                    DateTime dateTime = DateTime.now();

                                    // The created order is marked paid with an explicit start of
                                    // now and end of exTime, then saved.
                                    order.setStatus("succ_payment");
                                    order.setStartTime(dateTime.toDate());
                                    order.setEndTime(exTime.toDate());
                                    order = cloudOrderManager.saveOrUpdate(order);

                                    // generate the user app
                                    UserCaeApp userApp = new UserCaeApp();
                                    userApp.setDiscount(1.0);
                                    userApp.setStartBill(false);

                                    userApp.setRegionId(server.getRegionId());
                                    userApp.setParaCloudId(server.getId());
                                    userApp.setZoneId(server.getZoneId());
                                    userApp.setAppId(targets.get(0).getId());
                                    userApp.setUserId(user.getId());
                                    // Enterprise users bind the app to their group id, others to
                                    // their own user id.
                                    userApp.setTargetId(isEnterprise ? user.getGroupId() : user.getId());
                                    userApp.setBillType("month");
                                    userApp.setActive(true);
                                    userApp.setTrial(false);
                                    // Marks the binding as obtained by sync; it is active, not a
                                    // trial, billed monthly at full price, and expires with the
                                    // order.
                                    userApp.setStatus("同步获取");
                                    userApp.setExpireTime(exTime.toDate());
                                    userApp.setUpdateTime(new Date());
                                    userApp.setCreateTime(new Date());
                                    userApp = userCaeAppManager.saveOrUpdate(userApp);
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            logger.error("同步 ParaOS 环境 {} 中用户的应用列表关系异常：{}", server.getName(), e.getMessage());
        }
        logger.info("同步 ParaOS 环境 {} 中用户的应用列表关系完成", server.getName());
    }

    /**
     * An empty list makes newFixedThreadPool throw IllegalArgumentException, which is only logged.
     */
    public void mergeSyncUserCaeApps(List<ParaCloud> paraClouds, User user) {
        logger.info("正在同步 ParaOS 环境中用户 {} 的应用列表关系中...", user.getUsername());
        try {
            CountDownLatch latch = new CountDownLatch(paraClouds.size());

            // Pool size is the platform count capped at ten: with 25 platforms, 10 threads run and
            // the other 15 tasks queue.
            ExecutorService executorService = Executors.newFixedThreadPool(paraClouds.size()>10?10:paraClouds.size());
            for (int i = 0; i < paraClouds.size(); i++) {
                SyncUserResourceRunnable runnable = new SyncUserResourceRunnable(latch, paraClouds.get(i), user);
                executorService.submit(runnable);
            }
            // Blocks until every runnable has counted down the shared latch, one per platform.
            latch.await();
            // The pool is shut down only after all tasks have finished.
            executorService.shutdown();
        }
        catch (Exception e) {
            logger.error("同步 ParaOS 环境中用户 {} 的应用列表关系异常：{}", user.getUsername(), e.getMessage());
        }
        logger.info("同步 ParaOS 环境中用户 {} 的应用列表关系完成", user.getUsername());
    }

    /**
     * Static, so it has no access to the outer instance's injected managers and fetches its own
     * beans from the Spring context.
     */
    public static class SyncUserResourceRunnable implements Runnable {
        private Logger logger = LoggerFactory.getLogger(SyncUserResourceRunnable.class);
        private CountDownLatch latch;
        private ParaCloud server;
        private User user;

        public SyncUserResourceRunnable(CountDownLatch latch, ParaCloud server, User user) {
            this.latch = latch;
            this.server = server;
            this.user = user;
        }

        @Override
        public void run() {
            logger.info("正在同步 ParaOS 环境 {} 中用户 {} 的应用列表关系中...", server.getName(), user.getUsername());
            try {
                // Beans are looked up on every run because this object is created with plain new
                // rather than by Spring.
                OrderService orderService = SpringContextHelper.getBean(OrderService.class);
                CloudOrderManager cloudOrderManager = SpringContextHelper.getBean(CloudOrderManager.class);
                UserCaeAppManager userCaeAppManager = SpringContextHelper.getBean(UserCaeAppManager.class);
                CaeAppManager caeAppManager = SpringContextHelper.getBean(CaeAppManager.class);
                GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
                // Loads the user's existing bindings on this platform and their apps to build a
                // semicolon-wrapped set of remote ids already held.
                List<UserCaeApp> userCaeApps = userCaeAppManager.getByFilter("userId#EQUAL#" + user.getId() +"_&_paraCloudId#EQUAL#"+server.getId());
                List<CaeApp> caeApps = caeAppManager.getByFilter("id#IN#" + StringUtil.join(userCaeApps.stream().map(a -> a.getAppId()).collect(Collectors.toList())));

                String oldUserCaeAppIds = ";" + StringUtil.join(caeApps.stream().map(a -> a.getRemoteId()).collect(Collectors.toList()), ";") + ";";

                Group group = groupManager.getById(user.getGroupId());

                // Same enterprise rule as in syncUserCaeApps.
                boolean isEnterprise = (group.getName().compareToIgnoreCase("公有云域") != 0);
                ParaOSHelper paraOSHelper = SpringContextHelper.getBean(ParaOSHelper.class);
                // Logs in as the user with their platform password; the result is only checked for
                // null, acting as a gate for the rest of the work.
                ParaOSHelper.NewLoginBean bean = paraOSHelper.newLoginParaOS(server, user.getUsername(), user.getPlatpwd());
                if (bean!=null) {
                    ParaOSHelper.UserAppsResult result = paraOSHelper.getUserCaeApps(server, "", user.getUsername());
                    if (result.isSuccess()) {
                        for (ParaOSHelper.UserApp ua : result.getData()) {
                            // skip apps already bound to the user
                            if (oldUserCaeAppIds.indexOf(";" + ua.getAppId() + ";") < 0) {
                                // get target CaeApp
                                List<CaeApp> targets = caeAppManager.getByFilter("paraCloudId#EQUAL#" + server.getId()).stream().filter(ca -> ca.getRemoteId() - ua.getAppId() == 0).collect(Collectors.toList());
                                if (targets.size() > 0) {
                                    DateTime exTime = DateTime.now().plusYears(1);
                                    // Same one-year hour count as in syncUserCaeApps: 8759 or 8760
                                    // for a 365-day year.
                                    Integer hours = Math.toIntExact((exTime.getMillis() - System.currentTimeMillis()) / 3600000);
                                    CloudOrder order = orderService.createOrder("PRO02", "request", user, "month", hours, targets.get(0).getId(), null, 0.0, false, false);

                                    // start cost and active target
                                    DateTime dateTime = DateTime.now();

                                    order.setStatus("succ_payment");
                                    order.setStartTime(dateTime.toDate());
                                    order.setEndTime(exTime.toDate());
                                    order = cloudOrderManager.saveOrUpdate(order);

                                    // generate the user app
                                    UserCaeApp userApp = new UserCaeApp();
                                    userApp.setDiscount(1.0);
                                    userApp.setStartBill(false);

                                    userApp.setRegionId(server.getRegionId());
                                    userApp.setParaCloudId(server.getId());
                                    userApp.setZoneId(server.getZoneId());
                                    userApp.setAppId(targets.get(0).getId());
                                    userApp.setUserId(user.getId());
                                    userApp.setTargetId(isEnterprise ? user.getGroupId() : user.getId());
                                    userApp.setBillType("month");
                                    userApp.setActive(true);
                                    userApp.setTrial(false);
                                    userApp.setStatus("同步获取");
                                    userApp.setExpireTime(exTime.toDate());
                                    userApp.setUpdateTime(new Date());
                                    userApp.setCreateTime(new Date());
                                    userApp = userCaeAppManager.saveOrUpdate(userApp);
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                logger.error("同步 ParaOS 环境 {} 中用户 {} 的应用列表关系异常：{}", server.getName(), user.getUsername(), e.getMessage());
            }
            logger.info("同步 ParaOS 环境 {} 中用户 {} 的应用列表关系完成", server.getName(), user.getUsername());
            // Counted down after the try/catch, so a failed sync still releases the latch; without
            // this, await in mergeSyncUserCaeApps would block indefinitely.
            latch.countDown();
        }

    }
}

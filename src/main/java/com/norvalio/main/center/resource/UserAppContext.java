/*
 * Scans users' remote-app grants and acts on their expiry and lock times, as the app-specific
 * implementation of the checks that ResourceService schedules. Most methods load non-trial grants
 * through userAppManager and compare a stored Date with the current clock in milliseconds.
 * Depending on the result, they send a reminder through helpers inherited from
 * UserResourceHandler, flip and save the active flag, or hand a parameter map to a lock or release
 * process committer. Trial grants are handled separately: expired ones are deactivated, unassigned
 * on their WiseOS server, announced to the user by message, and then deleted in one batch after
 * the scan.
 */
package com.norvalio.main.center.resource;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.common.AccessMode;
import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.resource.UserApp;
import com.norvalio.main.api.service.process.InnerProcessCommiter;
import com.norvalio.main.api.service.resources.UserResourceHandler;
import com.norvalio.main.api.service.schedule.TaskResult;
import com.norvalio.main.center.process.commiter.UserAppLockProcessCommiter;
import com.norvalio.main.center.process.commiter.UserAppReleaseProcessCommiter;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.console.RdAppManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.resource.UserAppManager;
import com.norvalio.main.setting.SystemConfig;
import com.norvalio.main.utils.DateUtil;
import com.norvalio.main.utils.MessageBuilder;
import com.norvalio.main.utils.WiseOSHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * 用户应用资源上下文
 */
@Component
public class UserAppContext extends UserResourceHandler {
    private Logger logger = LoggerFactory.getLogger(UserAppContext.class);

    @Autowired
    private UserAppManager userAppManager;
    @Autowired
    private WiseOSHelper wiseOSHelper;
    @Autowired
    private WiseServerManager wiseServerManager;
    /**
     * Resolved lazily, so the UserManager bean is looked up on first use rather than when this
     * component is built.
     */
    @Lazy
    @Autowired
    private UserManager userManager;
    @Autowired
    private RdAppManager rdAppManager;
    @Autowired
    private GroupManager groupManager;
    @Autowired
    private SystemConfig systemConfig;

    @Override
    public void checkReourceExpireTime() {
        // Only non-trial grants are scanned here; trial grants are handled by
        // checkTrailAppResource.
        List<UserApp> userApps = this.userAppManager.getByFilter("trial#EQUAL#false");
        for (UserApp userApp : userApps) {
            /** 检测到期提醒给资源创建者 */
            long gap = userApp.getExpireTime().getTime() - System.currentTimeMillis();
            boolean report = false;
            // 剩余 3 到 4 天时提醒
            if (gap > 259200000L && gap <= 345600000L) {
                report = true;
            }
            // User and app are looked up for every scanned grant, even when no reminder will be
            // sent.
            User user = this.userManager.getById(userApp.getUserId());
            RdApp rdApp = this.rdAppManager.getById(userApp.getAppId());

            // A grant that has not started billing needs two things to be reported: the trial
            // pre-expiry switch must be on, and the user's mail notification setting must not
            // equal "false" (case ignored). A grant that is billing is always reported inside the
            // window.
            boolean ifReport = systemConfig.getSchedule_check_trial_pre_expiretime();
            String resExpNotify = userManager.getUserMailExpNotify(user);
            if (report) {
                if (userApp.getStartBill()) {
                    reportExpireNear(user, getBillType(userApp.getBillType()), "远程云应用", rdApp.getName(), DateUtil.formatDate(userApp.getExpireTime(), "yyyy-MM-dd HH:mm:ss"));
                } else if (ifReport) {
                    if (resExpNotify.compareToIgnoreCase("false") != 0) {
                        reportExpireNear(user, getBillType(userApp.getBillType()), "远程云应用", rdApp.getName(), DateUtil.formatDate(userApp.getExpireTime(), "yyyy-MM-dd HH:mm:ss"));
                    }
                }
            }
            /** 到期禁用资源 */
            if (gap <= 0) {
                // 禁用应用
                userApp.setActive(false);
                // Once the expiry time has passed, the grant is set inactive and saved on every
                // run, including grants that are already inactive. This step never coincides with
                // a reminder, because the reminder window needs a positive gap.
                userApp = this.userAppManager.saveOrUpdate(userApp);
            }
        }
    }

    @Override
    public void checkReourceLockTime() {
        List<UserApp> userApps = this.userAppManager.getByFilter("trial#EQUAL#false");
        for (UserApp userApp : userApps) {
            // Grants without a lock time are skipped entirely by both lock checks.
            if (userApp.getLockTime() != null) {
                /** 检测回收提醒给资源创建者 */
                long gap = userApp.getLockTime().getTime() - System.currentTimeMillis();
                boolean report = false;
                // Pre-lock reminders go only to bill types other than "demand" (case ignored).
                // Demand grants are handled hourly by checkDemandReourceLockTime.
                if (userApp.getBillType().compareToIgnoreCase("demand") != 0) {
                    // 距回收 3 到 4 天时提醒
                    if (gap > 259200000L && gap <= 345600000L) {
                        report = true;
                    }
                }
                if (report) {
                    User user = this.userManager.getById(userApp.getUserId());
                    RdApp rdApp = this.rdAppManager.getById(userApp.getAppId());
                    reportLockNear(user, getBillType(userApp.getBillType()), "远程云应用", rdApp.getName(), DateUtil.formatDate(userApp.getLockTime(), "yyyy-MM-dd HH:mm:ss"), DateUtil.formatDate(userApp.getExpireTime(), "yyyy-MM-dd HH:mm:ss"), getLockTemplate(userApp.getBillType()));
                }
            }
        }
    }

    @Override
    public void checkDemandReourceLockTime() {
        List<UserApp> userApps = this.userAppManager.getByFilter("trial#EQUAL#false");
        for (UserApp userApp : userApps) {
            if (userApp.getLockTime() != null) {
                /** 检测回收提醒给资源创建者 */
                long gap = System.currentTimeMillis() - userApp.getLockTime().getTime();
                boolean report = false;
                if (userApp.getBillType().compareToIgnoreCase("demand") == 0) {
                    // 超过回收时间 3 到 4 小时时提醒
                    if (gap > 10800000L && gap <= 14400000L) {
                        report = true;
                    }
                }
                if (report) {
                    User user = this.userManager.getById(userApp.getUserId());
                    RdApp rdApp = this.rdAppManager.getById(userApp.getAppId());
                    reportLockNear(user, getBillType(userApp.getBillType()), "远程云应用", rdApp.getName(), DateUtil.formatDate(userApp.getLockTime(), "yyyy-MM-dd HH:mm:ss"), DateUtil.formatDate(userApp.getExpireTime(), "yyyy-MM-dd HH:mm:ss"), getLockTemplate(userApp.getBillType()));
                }
            }
        }
    }

    @Override
    public void checkResourceDeadline() {
        logger.info("检测应用授权期限任务扫描中...");
        List<UserApp> userApps = this.userAppManager.getByFilter("trial#EQUAL#false");
        // One map is created before the loop and reused. Every key is written again for each grant
        // that reaches a deadline, and the same map object is passed to the committer built in
        // that iteration.
        Map<String, Object> params = new HashMap<String, Object>();
        for (UserApp userApp : userApps) {
            boolean expireDeadLine = false;
            boolean lockDeadLine = false;
            // Both deadline tests are inherited from UserResourceHandler; only the lock test also
            // receives the bill type.
            if (this.isLockTimeDeadLine(userApp.getLockTime(), userApp.getBillType())) {
                lockDeadLine = true;
            }
            if (this.isExpireTimeDeadLine(userApp.getExpireTime())) {
                expireDeadLine = true;
            }
            // Grants that have reached neither deadline are skipped before any user, group or app
            // lookup.
            if (!expireDeadLine && !lockDeadLine) {
                continue;
            } else {
                User user = this.userManager.getById(userApp.getUserId());
                Group group = this.groupManager.getById(user.getGroupId());
                RdApp rdApp = this.rdAppManager.getById(userApp.getAppId());

                params.put("user", user);
                params.put("userId", user.getId());
                params.put("userName", user.getUsername());
                params.put("userMail", user.getEmail());
                params.put("userPhone", user.getPhone());
                params.put("group", group);
                params.put("groupId", group.getId());
                params.put("groupName", group.getName());
                params.put("userApp", userApp);
                params.put("userAppId", userApp.getId());
                params.put("userAppLockTime", userApp.getLockTime());
                params.put("userAppExpireTime", userApp.getExpireTime());
                params.put("userAppBillType", userApp.getBillType());
                params.put("userAppBillTime", userApp.getBillTime());
                params.put("app", rdApp);
                params.put("appName", rdApp.getName());
                // billType holds the display label from the inherited billTypeMap, while
                // userAppBillType keeps the raw stored value.
                params.put("billType", this.billTypeMap.get(userApp.getBillType()));

                params.put("resourceType", "远程应用");
                params.put("resourceName", rdApp.getName());
                // Joda DateTime formats the times as text for messages; the raw Date values stay
                // available under the userApp keys.
                params.put("lockTime", new DateTime(userApp.getLockTime()).toString("yyyy-MM-dd HH:mm:ss"));
                params.put("expireTime", new DateTime(userApp.getExpireTime()).toString("yyyy-MM-dd HH:mm:ss"));
                params.put("currentTime", DateTime.now().toString("yyyy-MM-dd HH:mm:ss"));
                params.put("mails", this.getAllRelativeMails(user));

                InnerProcessCommiter innerProcessCommiter = null;
                // A reached lock deadline selects the release committer whether or not expiry was
                // also reached, and expiry alone selects the lock committer. Because grants with
                // neither deadline were skipped, the committer is never left null here.
                if (lockDeadLine && expireDeadLine) {
                    innerProcessCommiter = new UserAppReleaseProcessCommiter(params);
                } else if (!lockDeadLine && expireDeadLine) {
                    innerProcessCommiter = new UserAppLockProcessCommiter(params);
                } else if (lockDeadLine && !expireDeadLine) {
                    innerProcessCommiter = new UserAppReleaseProcessCommiter(params);
                }

                /** 按需计费情况 */
                if (userApp.getBillType().compareToIgnoreCase("demand") == 0) {
                    demandTypeHandler(userApp.getId(), user, "按需使用计费", "远程设计仿真应用", rdApp.getName(), userApp.getLockTime(), userApp.getExpireTime(), innerProcessCommiter, expireDeadLine);
                }

                /** 连续包月计费情况 */
                if (userApp.getBillType().compareToIgnoreCase("month") == 0) {
                    monthTypeHandler(userApp.getId(), user, "连续包月计费", "远程设计仿真应用", rdApp.getName(), userApp.getLockTime(), userApp.getExpireTime(), innerProcessCommiter, expireDeadLine);
                }

                /** 包年计费情况 */
                if (userApp.getBillType().compareToIgnoreCase("package") == 0) {
                    packageTypeHandler(userApp.getId(), user, "包年计费", "远程设计仿真应用", rdApp.getName(), userApp.getLockTime(), userApp.getExpireTime(), innerProcessCommiter, expireDeadLine);
                }
            }
        }
        logger.info("检测应用授权期限任务扫描完成！");
    }

    @Override
    public void checkNoBillExpireTime() {
        // The filter names only the startBill flag, so trial status plays no part in which grants
        // are selected.
        List<UserApp> userApps = this.userAppManager.getByFilter("startBill#EQUAL#false");
        for (UserApp userApp : userApps) {
            long gap = userApp.getExpireTime().getTime() - System.currentTimeMillis();
            // The active flag follows the remaining time, and each grant is saved on every run. A
            // gap of 0 or below makes the grant inactive and anything above makes it active, so a
            // grant whose expiry is moved into the future is reactivated on the next run.
            if (gap <= 0) {
                userApp.setActive(false);
                userApp = this.userAppManager.saveOrUpdate(userApp);
                continue;
            } else {
                userApp.setActive(true);
                userApp = this.userAppManager.saveOrUpdate(userApp);
            }
        }
    }

    /**
     * 清理过期的试用应用
     */
    public TaskResult checkTrailAppResource() {
        logger.info("检测试用应用授权期限任务扫描中...");
        List<UserApp> removeUserApps = new ArrayList<UserApp>();
        List<UserApp> userApps = this.userAppManager.getByFilter("trial#EQUAL#true");
        for (UserApp app : userApps) {
            // A grant counts as expired only strictly after its expiry millisecond.
            if (System.currentTimeMillis() > app.getExpireTime().getTime()) {
                User user = this.userManager.getById(app.getUserId());
                RdApp rdApp = this.rdAppManager.getById(app.getAppId());
                // When the user or app record is gone, the grant is only queued for deletion, with
                // no server call and no message.
                if (user == null || rdApp == null) {
                    removeUserApps.add(app);
                    continue;
                }
                app.setActive(false);
                app.setStatus("试用已过期");
                app.setUpdateTime(new Date());
                // The copy returned by saveOrUpdate replaces app, and that copy is the one queued
                // for deletion.
                app = this.userAppManager.saveOrUpdate(app);
                WiseServer server = this.wiseServerManager.getById(app.getWiseServerId());
                // Logs in to the grant's WiseOS server in manage mode with the server's stored
                // credentials. A null login result skips the unassign step, but the grant is still
                // deleted and the user still notified.
                WiseOSHelper.LoginBean bean = this.wiseOSHelper.loginWiseOS(AccessMode.MANAGE,
                    server, server.getUsername(), server.getPassword());
                if (bean != null) {
                    if (user != null) {
                        this.wiseOSHelper.unassignUserApp(AccessMode.MANAGE,
                            server, bean.getAtoken(), user.getUsername(), String.valueOf(rdApp.getRemoteId()), "0");
                    }
                }
                removeUserApps.add(app);
                List<User> reportUsers = new ArrayList<User>();
                reportUsers.add(user);
                // The message goes only to the grant's user, and its payload carries the app id so
                // the receiver can tell which app was removed.
                JSONObject payload = new JSONObject();
                payload.put("appId", rdApp.getId());
                MessageBuilder.MESSAGE("remoteApp.removeTail").setTitleFormat().setMessageFormat(rdApp.getName()).setPayload(payload.toString()).report(reportUsers);
                logger.info("发现授权给 {} 的试用应用 {} 已经到期，已发送删除消息！", user.getUsername(), rdApp.getName());
            }
        }
        // All collected grants are deleted in one call after the loop, so the scanned list is not
        // changed while it is being iterated.
        this.userAppManager.deleteAll(removeUserApps);
        logger.info("检测试用应用授权期限任务扫描完成！");
        return new TaskResult(true, "");
    }

}

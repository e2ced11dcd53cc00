/*
 * Runs periodic checks over users' physical-server resources. It marks expired records inactive
 * and sends expiry and lock reminders in fixed time windows. For billed records past their lock or
 * expiry deadline, it builds a parameter map and passes a lock or release process committer to a
 * charging handler for the record's bill type. Each public method loads UserPhysicsServer records
 * from UserPhysicsServerManager and compares their stored times with System.currentTimeMillis().
 * For records that qualify, it looks up the owning User and PhysicsServer to fill in the message
 * text. Mailing, deadline tests and charging come from UserResourceHandler; this class only picks
 * records and time windows.
 */
package com.norvalio.main.center.resource;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.console.PhysicsServer;
import com.norvalio.main.api.model.resource.UserPhysicsServer;
import com.norvalio.main.api.service.process.InnerProcessCommiter;
import com.norvalio.main.api.service.resources.UserResourceHandler;
import com.norvalio.main.center.process.commiter.UserAppLockProcessCommiter;
import com.norvalio.main.center.process.commiter.UserAppReleaseProcessCommiter;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.console.PhysicsServerManager;
import com.norvalio.main.module.external.ExternalOrderManager;
import com.norvalio.main.module.external.ExternalOrderResourceManager;
import com.norvalio.main.module.external.resource.OrderPhysicsServerModelManager;
import com.norvalio.main.module.resource.UserPhysicsServerManager;
import com.norvalio.main.setting.SystemConfig;
import com.norvalio.main.utils.DateUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Spring bean whose overridden check methods are the hooks UserResourceHandler defines for one
 * resource type, here the physical workstation.
 */
@Component
public class UserPhysicsServerContext extends UserResourceHandler {
    /**
     * Used only by checkResourceDeadline to log the start and end of its scan.
     */
    private Logger logger = LoggerFactory.getLogger(UserPhysicsServerContext.class);
    /**
     * Injected as a lazy proxy, so the real UserManager bean is resolved on the first call rather
     * than when this bean is created.
     */
    @Lazy
    @Autowired
    private UserManager userManager;
    @Autowired
    private UserPhysicsServerManager userPhysicsServerManager;
    @Autowired
    private PhysicsServerManager physicsServerManager;
    @Autowired
    private GroupManager groupManager;
    @Autowired
    private ExternalOrderResourceManager externalOrderResourceManager;
    @Autowired
    private ExternalOrderManager externalOrderManager;
    @Autowired
    private OrderPhysicsServerModelManager orderPhysicsServerModelManager;
    @Autowired
    private SystemConfig systemConfig;

    /**
     * Scans every record, billed or not, to send the three-to-four-day expiry reminder and to
     * deactivate expired records.
     */
    @Override
    public void checkReourceExpireTime() {
        List<UserPhysicsServer> userPhysicsServers = userPhysicsServerManager.findAll();
        for (UserPhysicsServer userPhysicsServer : userPhysicsServers) {
            //计算资源到期时间与当前时间的差值
            long gap = userPhysicsServer.getExpireTime().getTime() - System.currentTimeMillis();
            //到期提前提醒
            boolean report = false;
            // The window is (3 days, 4 days] in milliseconds: 259,200,000 < gap <= 345,600,000,
            // which still fits in int arithmetic. A record expiring in 3.5 days has a gap of about
            // 302,400,000 and is reported; one expiring in exactly 3 days is not.
            if (gap > 1000 * 60 * 60 * 24 * 3 && gap <= 1000 * 60 * 60 * 24 * 4) {
                report = true;
            }
            //获取到用户用于发送邮件
            User user = userManager.getById(userPhysicsServer.getUserId());
            // User and server are looked up for every record, including those outside the reminder
            // window, because these lookups sit before the report test.
            PhysicsServer physicsServer = physicsServerManager.getById(userPhysicsServer.getAppServerId());
            //是否开启到期前提醒
            boolean ifReport = systemConfig.getSchedule_check_trial_pre_expiretime();
            //获取用户的邮件通知设置
            String resExpNotify = userManager.getUserMailExpNotify(user);
            // Billed resources get the reminder unconditionally. Unbilled ones get it only when
            // the global pre-expiry switch is on and the user's mail setting is not "false",
            // compared case-insensitively.
            if (report && userPhysicsServer.getStartBill()) {
                reportExpireNear(user, getBillType(userPhysicsServer.getBillType()), "物理云工作站", physicsServer.getHostName()
                        , DateUtil.formatDate(userPhysicsServer.getExpireTime(), "yyyy-MM-dd HH:mm:ss"));
            } else if (report && ifReport && resExpNotify.compareToIgnoreCase("false") != 0) {
                reportExpireNear(user, getBillType(userPhysicsServer.getBillType()), "物理云工作站", physicsServer.getHostName()
                        , DateUtil.formatDate(userPhysicsServer.getExpireTime(), "yyyy-MM-dd HH:mm:ss"));
            }
            //如果到期时间小于等于当前时间，则设置资源状态为不可用
            if (gap <= 0) {
                // A gap of exactly zero already counts as expired. This method never sets active
                // back to true.
                userPhysicsServer.setActive(false);
                userPhysicsServer = userPhysicsServerManager.saveOrUpdate(userPhysicsServer);
            }
        }
    }

    //检查没有开始计费的资源，到期则设为不可用
    @Override
    public void checkNoBillExpireTime() {
        // Selects only records whose startBill is false, using the manager's filter expression.
        List<UserPhysicsServer> userPhysicsServers = userPhysicsServerManager.getByFilter("startBill#EQUAL#false");
        for (UserPhysicsServer userPhysicsServer : userPhysicsServers) {
            //计算资源到期时间与当前时间的差值
            long gap = userPhysicsServer.getExpireTime().getTime() - System.currentTimeMillis();
            //如果到期时间小于等于当前时间，则设置资源状态为不可用
            if (gap <= 0) {
                // Active is recomputed from expireTime on every run and each record is saved
                // either way, so pushing expireTime into the future reactivates the record on the
                // next run.
                userPhysicsServer.setActive(false);
                userPhysicsServer = userPhysicsServerManager.saveOrUpdate(userPhysicsServer);
            } else {
                //如果时间没有到期，则刷新状态
                userPhysicsServer.setActive(true);
                userPhysicsServer = userPhysicsServerManager.saveOrUpdate(userPhysicsServer);
            }
        }
    }

    //检测资源到锁定期的时间，前3天提醒
    @Override
    public void checkReourceLockTime() {
        // Looks at the lock time rather than the expiry, warning three to four days before the
        // lock for non-demand bill types.
        List<UserPhysicsServer> userPhysicsServers = userPhysicsServerManager.findAll();
        for (UserPhysicsServer userPhysicsServer : userPhysicsServers) {
            // Records with no lock time are skipped entirely.
            if (userPhysicsServer.getLockTime() != null) {
                //计算资源锁定时间与当前时间的差值
                long gap = userPhysicsServer.getLockTime().getTime() - System.currentTimeMillis();
                //锁定前提醒
                boolean report = false;
                // Demand records are excluded here because checkDemandReourceLockTime handles them
                // by time elapsed since locking.
                if (userPhysicsServer.getBillType().compareToIgnoreCase("demand") != 0
                        && gap > 1000 * 60 * 60 * 24 * 3 && gap <= 1000 * 60 * 60 * 24 * 4) {
                    report = true;
                }

                if (report) {
                    //获取到用户用于发送邮件
                    User user = userManager.getById(userPhysicsServer.getUserId());
                    PhysicsServer physicsServer = physicsServerManager.getById(userPhysicsServer.getAppServerId());
                    // The mail carries both the lock and expiry times, plus a template chosen by
                    // bill type through the inherited getLockTemplate.
                    reportLockNear(user
                            , getBillType(userPhysicsServer.getBillType())
                            , "物理云工作站"
                            , physicsServer.getHostName()
                            , DateUtil.formatDate(userPhysicsServer.getLockTime(), "yyyy-MM-dd HH:mm:ss")
                            , DateUtil.formatDate(userPhysicsServer.getExpireTime(), "yyyy-MM-dd HH:mm:ss")
                            , getLockTemplate(userPhysicsServer.getBillType()));
                }
            }
        }
    }

    //检测按需资源锁定后经过的时间并提醒
    @Override
    public void checkDemandReourceLockTime() {
        // Complements checkReourceLockTime for demand billing: the reminder is sent after the
        // lock, not before it.
        List<UserPhysicsServer> userPhysicsServers = userPhysicsServerManager.findAll();
        for (UserPhysicsServer userPhysicsServer : userPhysicsServers) {
            if (userPhysicsServer.getLockTime() != null) {
                //计算当前时间与资源锁定时间的差值
                long gap = System.currentTimeMillis() - userPhysicsServer.getLockTime().getTime();
                //按需类型在锁定后3到4小时之间提醒
                boolean report = false;
                // The gap is time elapsed since locking, and the window is (3 h, 4 h] with long
                // literals. A record locked 3.5 hours ago gives 12,600,000 ms, which lies between
                // 10,800,000 and 14,400,000, so it is reported.
                if (userPhysicsServer.getBillType().compareToIgnoreCase("demand") == 0
                        && gap > 1000l * 60 * 60 * 3 && gap <= 1000l * 60 * 60 * 4) {
                    report = true;
                }
                if (report) {
                    //获取到用户用于发送邮件
                    User user = userManager.getById(userPhysicsServer.getUserId());
                    PhysicsServer physicsServer = physicsServerManager.getById(userPhysicsServer.getAppServerId());
                    reportLockNear(user
                            , getBillType(userPhysicsServer.getBillType())
                            , "物理云工作站"
                            , physicsServer.getHostName()
                            , DateUtil.formatDate(userPhysicsServer.getLockTime(), "yyyy-MM-dd HH:mm:ss")
                            , DateUtil.formatDate(userPhysicsServer.getExpireTime(), "yyyy-MM-dd HH:mm:ss")
                            , getLockTemplate(userPhysicsServer.getBillType()));
                }
            }
        }
    }


    //检测已计费资源的锁定和到期时间，超过期限则提交对应的流程

    @Override
    public void checkResourceDeadline() {
        logger.info("检测应用服务器的授权期限任务扫描中...");

        // Only records with billing started are checked against deadlines. Unbilled ones are
        // handled by checkNoBillExpireTime.
        List<UserPhysicsServer> userPhysicsServers = userPhysicsServerManager.getByFilter("startBill#EQUAL#true");

        // The map is created once before the loop, so each qualifying record overwrites the same
        // keys in the same map object.
        Map<String, Object> params = new HashMap<>();
        for (UserPhysicsServer userPhysicsServer : userPhysicsServers) {
            boolean expireDeadLine = false;
            boolean lockDeadLine = false;
            //判断资源是否已超过锁定期限
            if (isLockTimeDeadLine(userPhysicsServer.getLockTime(), userPhysicsServer.getBillType())) {
                // The inherited isLockTimeDeadLine also receives the bill type, so whether a lock
                // time counts as passed can depend on billing.
                lockDeadLine = true;
            }
            //判断资源是否已超过到期期限
            if (isExpireTimeDeadLine(userPhysicsServer.getExpireTime())) {
                expireDeadLine = true;
            }
            // A record triggers work only if at least one deadline has passed. This guarantees
            // that one of the three committer branches below assigns a value.
            if (expireDeadLine || lockDeadLine) {
                //超过锁定或到期期限时组装流程参数
                User user = userManager.getById(userPhysicsServer.getUserId());
                PhysicsServer physicsServer = physicsServerManager.getById(userPhysicsServer.getAppServerId());
                // The group is found through the user's groupId and fills the group entries of the
                // process parameters.
                Group group = groupManager.getById(user.getGroupId());
                params.put("user", user);
                params.put("userId", user.getId());
                params.put("userName", user.getUsername());
                params.put("userMail", user.getEmail());
                params.put("userPhone", user.getPhone());

                params.put("group", group);
                params.put("groupId", group.getId());
                params.put("groupName", group.getName());

                params.put("userPhysicsServer", userPhysicsServer);
                params.put("userPhysicsServerId", userPhysicsServer.getId());
                params.put("userPhysicsServerLockTime", userPhysicsServer.getLockTime());
                params.put("userPhysicsServerExpireTime", userPhysicsServer.getExpireTime());
                params.put("userPhysicsServerBillType", userPhysicsServer.getBillType());
                params.put("userPhysicsServerBillTime", userPhysicsServer.getBillTime());

                params.put("physicsServer", physicsServer);
                params.put("physicsServerName", physicsServer.getHostName());
                // Holds the display value looked up in the inherited billTypeMap by bill type
                // code, unlike the raw code stored under userPhysicsServerBillType.
                params.put("billType", billTypeMap.get(userPhysicsServer.getBillType()));
                params.put("resourceType", "物理云工作站");
                params.put("resourceName", physicsServer.getHostName());
                // Lock, expire and current times are also stored as yyyy-MM-dd HH:mm:ss strings,
                // alongside the raw Date values put under the userPhysicsServer keys.
                params.put("lockTime", new DateTime(userPhysicsServer.getLockTime()).toString("yyyy-MM-dd HH:mm:ss"));
                params.put("expireTime", new DateTime(userPhysicsServer.getExpireTime()).toString("yyyy-MM-dd HH:mm:ss"));
                params.put("currentTime", DateTime.now().toString("yyyy-MM-dd HH:mm:ss"));

                // Recipients come from the inherited getAllRelativeMails for this user.
                params.put("mail", getAllRelativeMails(user));
                // Selection: lock and expiry both passed means release; only expiry passed means
                // lock; only lock passed means release. A passed lock deadline therefore always
                // leads to release.
                InnerProcessCommiter innerProcessCommiter = null;
                //超过锁定期限时提交释放流程，只超过到期期限时提交锁定流程
                if (lockDeadLine && expireDeadLine) {
                    innerProcessCommiter = new UserAppReleaseProcessCommiter(params);
                } else if (!lockDeadLine && expireDeadLine) {
                    innerProcessCommiter = new UserAppLockProcessCommiter(params);
                } else if (lockDeadLine && !expireDeadLine) {
                    innerProcessCommiter = new UserAppReleaseProcessCommiter(params);
                }
                //按需类型进行扣费处理
                if (userPhysicsServer.getBillType().compareToIgnoreCase("demand") == 0) {
                    // The handler receives the chosen committer and the expireDeadLine flag. How
                    // it charges and submits the process is decided in UserResourceHandler.
                    demandTypeHandler(userPhysicsServer.getId(), user, "按需使用计费", "物理云工作站", physicsServer.getHostName()
                            , userPhysicsServer.getLockTime(), userPhysicsServer.getExpireTime()
                            , innerProcessCommiter, expireDeadLine);
                }
                //月包类型进行扣费处理
                if (userPhysicsServer.getBillType().compareToIgnoreCase("month") == 0) {
                    // The bill-type tests compare against distinct codes, so at most one handler
                    // runs per record. A record whose bill type is none of demand, month or
                    // package gets a committer built but passed to no handler.
                    monthTypeHandler(userPhysicsServer.getId(), user, "连续包月计费", "物理云工作站", physicsServer.getHostName()
                            , userPhysicsServer.getLockTime(), userPhysicsServer.getExpireTime()
                            , innerProcessCommiter, expireDeadLine);
                }
                //包年类型进行扣费处理
                if (userPhysicsServer.getBillType().compareToIgnoreCase("package") == 0) {
                    // Package billing goes through the same call shape as the other two, differing
                    // only in handler and charge label.
                    packageTypeHandler(userPhysicsServer.getId(), user, "包年计费", "物理云工作站", physicsServer.getHostName()
                            , userPhysicsServer.getLockTime(), userPhysicsServer.getExpireTime()
                            , innerProcessCommiter, expireDeadLine);
                }
            }
        }
        // Logged once after all billed records are processed, whether or not any hit a deadline.
        logger.info("检测应用服务器授权期限任务扫描完成！");
    }
}

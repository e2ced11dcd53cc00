/*
 * Scans users' application-server grants on a schedule. It sends notices when expiry or lock time
 * is near, marks grants inactive once they have expired, and hands billed grants that reach a lock
 * or expiry deadline to a lock or release process. Each check method loads its own set of records
 * and works out a millisecond gap from the current clock. It then looks up the user and server
 * through the injected managers to fill the notice or process parameters. The notice wording,
 * deadline tests, bill-type handlers and mail helpers are inherited from UserResourceHandler, so
 * the methods here only choose which record qualifies and where it goes.
 */
package com.norvalio.main.center.resource;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.console.AppServer;
import com.norvalio.main.api.model.resource.UserAppServer;
import com.norvalio.main.api.service.process.InnerProcessCommiter;
import com.norvalio.main.api.service.resources.UserResourceHandler;
import com.norvalio.main.center.process.commiter.UserAppLockProcessCommiter;
import com.norvalio.main.center.process.commiter.UserAppReleaseProcessCommiter;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.console.AppServerManager;
import com.norvalio.main.module.resource.UserAppServerManager;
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
 * Registered as a Spring bean whose dependencies are field-injected, so it works only as a
 * container-managed instance.
 */
@Component
public class UserAppServerContext extends UserResourceHandler {

    private Logger logger = LoggerFactory.getLogger(UserAppServerContext.class);

    /**
     * Injected lazily, so a proxy stands in until the first call reaches the real UserManager.
     */
    @Lazy
    @Autowired
    private UserManager userManager;
    @Autowired
    private UserAppServerManager userAppServerManager;
    @Autowired
    private AppServerManager appServerManager;
    @Autowired
    private GroupManager groupManager;
    @Autowired
    private SystemConfig systemConfig;

    /**
     * Walks every record, billed or not, so one pass can both send a notice for a record and
     * deactivate it.
     */
    @Override
    public void checkReourceExpireTime() {
        List<UserAppServer> userAppServers = userAppServerManager.findAll();
        for(UserAppServer userAppServer: userAppServers) {
            // A positive gap is the time left before expiry; zero or negative means the record has
            // already expired.
            long gap = userAppServer.getExpireTime().getTime()- System.currentTimeMillis();

            // The notice fires only when more than three and at most four days remain: 4 days is
            // 345,600,000 ms and 3 days is 259,200,000 ms. An expiry 3.5 days away (gap
            // 302,400,000) is reported, but one exactly 3 days away is not.
            boolean report = false;

            // 到期前三天
            if(gap<=4*24*60*60*1000L && gap>3*24*60*60*1000L) report = true;

            // The user and server are looked up for every record, even when no notice is due.
            User user = userManager.getById(userAppServer.getUserId());
            AppServer appServer = appServerManager.getById(userAppServer.getAppServerId());
            // ifReport is the global switch for notices on records not yet billed, and
            // resExpNotify is the user's own preference. Only the text false, in any case, turns
            // the preference off.
            boolean ifReport = systemConfig.getSchedule_check_trial_pre_expiretime();
            String resExpNotify = userManager.getUserMailExpNotify(user);

            if(report) {
                // Billed records always get the notice inside the window; unbilled ones need both
                // the global switch and the user's preference.
                if(userAppServer.getStartBill()) {
                    // 计费后 直接提示
                    reportExpireNear(user,
                            getBillType(userAppServer.getBillType()),
                            "应用服务器",
                            appServer.getName(),
                            DateUtil.formatDate(userAppServer.getExpireTime(), "yyyy-MM-dd HH:mm:ss"));
                } else {
                    // 计费前 根据试用到期提示参数进行提示
                    if (ifReport && resExpNotify.compareToIgnoreCase("false") != 0) {
                        reportExpireNear(user,
                                getBillType(userAppServer.getBillType()),
                                "应用服务器",
                                appServer.getName(),
                                DateUtil.formatDate(userAppServer.getExpireTime(), "yyyy-MM-dd HH:mm:ss"));
                    }
                }
            }

            // Deactivation is saved whenever gap <= 0, whatever the billing state and whether a
            // notice went out. This method never sets a record active again.
            if (gap <= 0) {
                userAppServer.setActive(false);
                userAppServer = userAppServerManager.saveOrUpdate(userAppServer);
            }
        }
    }

    /**
     * Only records with startBill false are included. Each one is saved on every pass with active
     * set from the clock, so moving its expiry into the future makes it active again on the next
     * run.
     */
    @Override
    public void checkNoBillExpireTime() {
        List<UserAppServer> userAppServers = userAppServerManager.getByFilter("startBill#EQUAL#false");
        for(UserAppServer userAppServer: userAppServers) {
            long gap = userAppServer.getExpireTime().getTime()- System.currentTimeMillis();
            if (gap <= 0) {
                userAppServer.setActive(false);
                userAppServer = userAppServerManager.saveOrUpdate(userAppServer);
            } else {
                userAppServer.setActive(true);
                userAppServer = userAppServerManager.saveOrUpdate(userAppServer);
            }
        }
    }

    /**
     * Uses the same 3-to-4-day window as the expiry notice but measures it against lockTime.
     * Records without a lockTime are skipped.
     */
    @Override
    public void checkReourceLockTime() {
        List<UserAppServer> userAppServers = userAppServerManager.findAll();
        for(UserAppServer userAppServer: userAppServers) {
            if(userAppServer.getLockTime()!=null) {
                long gap = userAppServer.getLockTime().getTime()- System.currentTimeMillis();
                // Records whose bill type is demand, compared case-insensitively, never get this
                // reminder.
                boolean report = false;

                // 锁定前三天提醒，按需类型不提醒
                if(userAppServer.getBillType().compareToIgnoreCase("demand") != 0 &&
                        gap<=4*24*60*60*1000L && gap>3*24*60*60*1000L) report = true;

                if(report) {
                    // The user and server are fetched only for records that will be notified,
                    // unlike in the expiry check.
                    User user = userManager.getById(userAppServer.getUserId());
                    AppServer appServer = appServerManager.getById(userAppServer.getAppServerId());
                    // Passes both the lock and expiry times, with the lock template chosen by bill
                    // type.
                    reportLockNear(user,
                            getBillType(userAppServer.getBillType()),
                            "应用服务器",
                            appServer.getName(),
                            DateUtil.formatDate(userAppServer.getLockTime(), "yyyy-MM-dd HH:mm:ss"),
                            DateUtil.formatDate(userAppServer.getExpireTime(), "yyyy-MM-dd HH:mm:ss"),
                            getLockTemplate(userAppServer.getBillType()));
                }
            }
        }
    }

    /**
     * Empty: application-server grants get no separate on-demand lock reminder.
     */
    @Override
    public void checkDemandReourceLockTime() {}

    @Override
    public void checkResourceDeadline() {
        // Only billed records are checked for deadlines; unbilled ones are handled only by the
        // expiry checks above.
        logger.info("检测应用服务器的授权期限任务扫描中...");
        List<UserAppServer> userAppServers = userAppServerManager.getByFilter("startBill#EQUAL#true");
        // The map is created once before the loop. Each qualifying record puts the same set of
        // keys, replacing the previous record's values before its commiter is built.
        Map<String, Object> params = new HashMap<>();
        for(UserAppServer userAppServer:userAppServers) {
            boolean expireDeadLine = false;
            boolean lockDeadLine = false;
            // A record past neither deadline is skipped before any lookup.
            if(isLockTimeDeadLine(userAppServer.getLockTime(),userAppServer.getBillType())) lockDeadLine = true;
            if(isExpireTimeDeadLine(userAppServer.getExpireTime())) expireDeadLine = true;
            if(!expireDeadLine && !lockDeadLine) continue;
            User user = userManager.getById(userAppServer.getUserId());
            AppServer appServer = appServerManager.getById(userAppServer.getAppServerId());
            Group group = groupManager.getById(user.getGroupId());

            params.put("user",user);
            params.put("userId",user.getId());
            params.put("userName",user.getUsername());
            params.put("userMail",user.getEmail());
            params.put("userPhone",user.getPhone());
            params.put("group",group);
            params.put("groupId",group.getId());
            params.put("groupName",group.getName());
            params.put("userAppServer",userAppServer);
            params.put("userAppServerId",userAppServer.getId());
            params.put("userAppServerLockTime",userAppServer.getLockTime());
            params.put("userAppServerExpireTime",userAppServer.getExpireTime());
            params.put("userAppServerBillType",userAppServer.getBillType());
            params.put("userAppServerBillTime",userAppServer.getBillTime());
            params.put("appServer", appServer);
            params.put("appServerName",appServer.getName());
            // billType holds the display text from billTypeMap, while userAppServerBillType keeps
            // the raw stored code.
            params.put("billType", billTypeMap.get(userAppServer.getBillType()));
            params.put("resourceType", "应用服务器");
            params.put("resourceName", appServer.getName());
            params.put("lockTime", new DateTime(userAppServer.getLockTime()).toString("yyyy-MM-dd HH:mm:ss"));
            params.put("expireTime", new DateTime(userAppServer.getExpireTime()).toString("yyyy-MM-dd HH:mm:ss"));
            params.put("currentTime", DateTime.now().toString("yyyy-MM-dd HH:mm:ss"));
            // The recipient list comes from the inherited getAllRelativeMails for this user.
            params.put("mail",getAllRelativeMails(user));

            InnerProcessCommiter innerProcessCommiter = null;

            // Any lock deadline leads to release, with or without an expiry deadline; an expiry
            // deadline alone leads to a lock. For example, lockDeadLine false and expireDeadLine
            // true yields UserAppLockProcessCommiter.
            if(lockDeadLine && expireDeadLine) {
                // 释放
                innerProcessCommiter = new UserAppReleaseProcessCommiter(params);
            }

            if(!lockDeadLine && expireDeadLine) {
                // 锁定
                innerProcessCommiter = new UserAppLockProcessCommiter(params);
            }

            if(lockDeadLine && !expireDeadLine) {
                // 释放
                innerProcessCommiter = new UserAppReleaseProcessCommiter(params);
            }

            // The commiter and expireDeadLine go to the handler that matches the bill type:
            // demand, month or package, compared case-insensitively. At most one handler runs, and
            // a bill type outside these three reaches none.
            if(userAppServer.getBillType().compareToIgnoreCase("demand")==0) {
                demandTypeHandler(userAppServer.getId(),
                        user,
                        "按需使用计费",
                        "应用服务器",
                        appServer.getName(),
                        userAppServer.getLockTime(),
                        userAppServer.getExpireTime(),
                        innerProcessCommiter,
                        expireDeadLine);
            }
            if(userAppServer.getBillType().compareToIgnoreCase("month")==0) {
                monthTypeHandler(userAppServer.getId(),
                        user,
                        "连续包月计费",
                        "应用服务器",
                        appServer.getName(),
                        userAppServer.getLockTime(),
                        userAppServer.getExpireTime(),
                        innerProcessCommiter,
                        expireDeadLine);
            }
            if(userAppServer.getBillType().compareToIgnoreCase("package")==0) {
                packageTypeHandler(userAppServer.getId(),
                        user,
                        "包年计费",
                        "应用服务器",
                        appServer.getName(),
                        userAppServer.getLockTime(),
                        userAppServer.getExpireTime(),
                        innerProcessCommiter,
                        expireDeadLine);
            }
        }

        logger.info("检测应用服务器授权期限任务扫描完成！");
    }
}

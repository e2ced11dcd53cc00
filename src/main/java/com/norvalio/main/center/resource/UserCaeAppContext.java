/*
 * Scheduled checks for users' remote cloud application grants. They send notices before expiry,
 * lock reminders for billed and on-demand grants, and deactivate grants after expiry. The notice
 * checks use only non-trial records, and checkNoBillExpireTime uses records that are not yet
 * billed. checkTrailAppResource handles trial grants: it deactivates each expired, still-active
 * trial, unassigns the app on its ParaCloud server through ParaOSHelper, and messages the user. It
 * then deletes all collected records in a single call at the end. Deadline processing is empty for
 * this resource type.
 */
package com.norvalio.main.center.resource;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.paracloud.CaeApp;
import com.norvalio.main.api.model.paracloud.ParaCloud;
import com.norvalio.main.api.model.resource.UserCaeApp;
import com.norvalio.main.api.service.resources.UserResourceHandler;
import com.norvalio.main.api.service.schedule.TaskResult;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.paracloud.CaeAppManager;
import com.norvalio.main.module.paracloud.ParaCloudManager;
import com.norvalio.main.module.resource.UserCaeAppManager;
import com.norvalio.main.setting.SystemConfig;
import com.norvalio.main.utils.DateUtil;
import com.norvalio.main.utils.MessageBuilder;
import com.norvalio.main.utils.ParaOSHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class UserCaeAppContext extends UserResourceHandler {

    private Logger logger = LoggerFactory.getLogger(UserCaeAppContext.class);

    @Autowired
    private ParaCloudManager paraCloudManager;
    @Autowired
    private ParaOSHelper paraOSHelper;
    @Autowired
    private CaeAppManager caeAppManager;
    @Autowired
    private UserCaeAppManager userCaeAppManager;
    /**
     * Injected lazily, so a proxy stands in until the first call reaches the real UserManager.
     */
    @Lazy
    @Autowired
    private UserManager userManager;
    @Autowired
    private SystemConfig systemConfig;

    /**
     * Only non-trial records are checked. The window is more than three and at most four days
     * before expiry, and notices follow the same billed and unbilled rules as the
     * application-server check.
     */
    @Override
    public void checkReourceExpireTime() {
        List<UserCaeApp> userCaeApps = userCaeAppManager.getByFilter("trial#EQUAL#false");
        for(UserCaeApp userCaeApp: userCaeApps) {

            long gap = userCaeApp.getExpireTime().getTime()- System.currentTimeMillis();
            boolean report = false;

            // 到期前三天
            if(gap<=4*24*60*60*1000L && gap>3*24*60*60*1000L) report = true;

            // The user and app are looked up for every record, even when no notice is due.
            User user = userManager.getById(userCaeApp.getUserId());
            CaeApp caeApp = caeAppManager.getById(userCaeApp.getAppId());
            boolean ifReport = systemConfig.getSchedule_check_trial_pre_expiretime();
            String resExpNotify = userManager.getUserMailExpNotify(user);

            // Billed records always get the notice; unbilled ones need both the global switch and
            // the user's preference, which only the text false turns off.
            if(report) {
                if(userCaeApp.getStartBill()) {
                    // 计费后 直接提示
                    reportExpireNear(user,
                            getBillType(userCaeApp.getBillType()),
                            "远程云应用",
                            caeApp.getName(),
                            DateUtil.formatDate(userCaeApp.getExpireTime(), "yyyy-MM-dd HH:mm:ss"));
                } else {
                    // 计费前 根据试用到期提示参数进行提示
                    if (ifReport && resExpNotify.compareToIgnoreCase("false") != 0) {
                        reportExpireNear(user,
                                getBillType(userCaeApp.getBillType()),
                                "远程云应用",
                                caeApp.getName(),
                                DateUtil.formatDate(userCaeApp.getExpireTime(), "yyyy-MM-dd HH:mm:ss"));
                    }
                }
            }

            // Deactivation is saved once the expiry has passed, independent of the notice; this
            // method never sets a record active again.
            if (gap <= 0) {
                userCaeApp.setActive(false);
                userCaeApp = userCaeAppManager.saveOrUpdate(userCaeApp);
            }
        }
    }

    /**
     * Every unbilled record is saved on each pass with active taken from the clock, so an expiry
     * pushed into the future makes it active again.
     */
    @Override
    public void checkNoBillExpireTime() {
        List<UserCaeApp> userCaeApps = userCaeAppManager.getByFilter("startBill#EQUAL#false");
        for(UserCaeApp userCaeApp: userCaeApps) {
            long gap = userCaeApp.getExpireTime().getTime()- System.currentTimeMillis();
            if (gap <= 0) {
                userCaeApp.setActive(false);
                userCaeApp = userCaeAppManager.saveOrUpdate(userCaeApp);
            } else {
                userCaeApp.setActive(true);
                userCaeApp = userCaeAppManager.saveOrUpdate(userCaeApp);
            }
        }
    }

    /**
     * Non-trial records whose bill type is not demand and whose expiry lies more than three and at
     * most four days ahead get a lock reminder.
     */
    @Override
    public void checkReourceLockTime() {
        List<UserCaeApp> userCaeApps = userCaeAppManager.getByFilter("trial#EQUAL#false");
        for(UserCaeApp userCaeApp: userCaeApps) {
            long gap = userCaeApp.getExpireTime().getTime()- System.currentTimeMillis();
            boolean report = false;

            // 到期前三天提醒，按需类型不提醒
            if (userCaeApp.getBillType().compareToIgnoreCase("demand") != 0 &&
                    gap <= 4 * 24 * 60 * 60 * 1000L && gap>3*24*60*60*1000L) report = true;
            if(report) {
                User user = userManager.getById(userCaeApp.getUserId());
                CaeApp caeApp = caeAppManager.getById(userCaeApp.getAppId());
                reportLockNear(user,
                        getBillType(userCaeApp.getBillType()),
                        "远程云应用",
                        caeApp.getName(),
                        DateUtil.formatDate(userCaeApp.getExpireTime(), "yyyy-MM-dd HH:mm:ss"),
                        DateUtil.formatDate(userCaeApp.getExpireTime(), "yyyy-MM-dd HH:mm:ss"),
                        getLockTemplate(userCaeApp.getBillType()));
            }
        }
    }

    @Override
    public void checkDemandReourceLockTime() {
        List<UserCaeApp> userCaeApps = userCaeAppManager.getByFilter("trial#EQUAL#false");
        for(UserCaeApp userCaeApp: userCaeApps) {
            // The gap is reversed here: it measures time since expiry. For example, 3.5 hours
            // after expiry gives 12,600,000 ms, which lies inside the window of more than
            // 10,800,000 and at most 14,400,000, so it is reported.
            long gap = System.currentTimeMillis() - userCaeApp.getExpireTime().getTime();
            boolean report = false;
            // 按需类型到期后3到4小时之间提醒
            if (userCaeApp.getBillType().compareToIgnoreCase("demand") == 0 &&
                    gap > 3 * 60 * 60 * 1000L && gap<=4*60*60*1000L) report = true;
            if (report) {
                User user = userManager.getById(userCaeApp.getUserId());
                CaeApp caeApp = caeAppManager.getById(userCaeApp.getAppId());
                reportLockNear(user,
                        getBillType(userCaeApp.getBillType()),
                        "远程云应用",
                        caeApp.getName(),
                        DateUtil.formatDate(userCaeApp.getExpireTime(), "yyyy-MM-dd HH:mm:ss"),
                        DateUtil.formatDate(userCaeApp.getExpireTime(), "yyyy-MM-dd HH:mm:ss"),
                        getLockTemplate(userCaeApp.getBillType()));
            }
        }
    }

    /**
     * Empty: this resource type has no deadline processing.
     */
    @Override
    public void checkResourceDeadline() {
    }

    /**
     * Collects trial grants to remove while looping, then deletes them all at the end.
     */
    public TaskResult checkTrailAppResource() {

        logger.info("检测试用应用授权期限任务扫描中...");
        List<UserCaeApp> removeUserCaeApps = new ArrayList<>();
        List<UserCaeApp> userCaeApps = userCaeAppManager.getByFilter("trial#EQUAL#true");
        for(UserCaeApp app:userCaeApps) {
            // Only trials that are past expiry and still active are processed, so a trial already
            // inactive is not revisited or deleted here.
            if(System.currentTimeMillis()>app.getExpireTime().getTime() && app.getActive()) {
                User user = userManager.getById(app.getUserId());
                CaeApp caeApp = caeAppManager.getById(app.getAppId());
                // A grant whose user or app no longer exists is queued for deletion without a
                // remote unassign or a message.
                if(user==null || caeApp==null) {
                    removeUserCaeApps.add(app);
                    continue;
                }
                // The record is marked inactive and saved before the remote call, and the saved
                // copy is the one queued for deletion.
                app.setActive(false);
                app.setStatus("试用已过期");
                app.setUpdateTime(new Date());
                app = userCaeAppManager.saveOrUpdate(app);
                ParaCloud server = paraCloudManager.getById(app.getParaCloudId());
                // Logs in with the credentials stored on the ParaCloud record. A null login result
                // skips the unassign, but the record is still deleted and the user still messaged.
                ParaOSHelper.LoginBean bean = paraOSHelper.loginParaOS(server, server.getUsername(),server.getPassword());
                if(bean != null) {
                    paraOSHelper.unassignApp(server, bean.getAtoken(), caeApp.getRemoteId(), user.getUsername());
                }
                removeUserCaeApps.add(app);
                List<User> reportUsers = new ArrayList<>();
                reportUsers.add(user);
                // The JSON payload holds only the app id; the message key selects the message, and
                // the app name fills the body format.
                JSONObject payload = new JSONObject();
                payload.put("appId", caeApp.getId());
                MessageBuilder.MESSAGE("remoteApp.removeTail")
                        .setTitleFormat()
                        .setMessageFormat(caeApp.getName())
                        .setPayload(payload.toString())
                        .report(reportUsers);
                logger.info("发现授权给 {} 的试用应用 {} 已经到期，已发送删除消息！", user.getUsername(), caeApp.getName());
            }
        }

        // A single delete covers both orphaned and expired grants, and the list is empty when
        // nothing qualified.
        userCaeAppManager.deleteAll(removeUserCaeApps);

        // Returns success with an empty message whenever the loop finishes without throwing.
        return new TaskResult(true, "");
    }
}

/*
 * Runs scheduled checks over every user's blockchain network-disk grant, adding disk-specific
 * lookups to the shared UserResourceHandler. The expiry and lock checks load disks from
 * UserDiskManager and resolve the owner and DiskPackage for each. They pass formatted dates to
 * inherited report helpers, and expired disks are marked inactive and saved back. The deadline
 * check works only on billed disks: it fills one parameter map per disk, picks a lock or release
 * process commiter, and dispatches to the inherited handler that matches the bill type. The same
 * deadline pass also sends capacity warnings when usage nears or reaches the disk size.
 */
package com.norvalio.main.center.resource;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.console.DiskPackage;
import com.norvalio.main.api.model.resource.UserDisk;
import com.norvalio.main.api.service.process.InnerProcessCommiter;
import com.norvalio.main.api.service.resources.UserResourceHandler;
import com.norvalio.main.center.process.commiter.UserAppLockProcessCommiter;
import com.norvalio.main.center.process.commiter.UserAppReleaseProcessCommiter;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.console.DiskPackageManager;
import com.norvalio.main.module.resource.UserDiskManager;
import com.norvalio.main.setting.SystemConfig;
import com.norvalio.main.utils.DateUtil;
import com.norvalio.main.utils.MessageBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class UserDiskContext extends UserResourceHandler {

    private Logger logger= LoggerFactory.getLogger(UserDiskContext.class);

    @Autowired
    private UserDiskManager userDiskManager;

    @Lazy
    @Autowired
    private UserManager userManager;

    @Autowired
    private DiskPackageManager diskPackageManager;

    @Autowired
    private GroupManager groupManager;

    @Autowired
    private SystemConfig systemConfig;


    /**
     * Scans every disk whether or not it is billing; the near-expiry notice and the deactivation
     * are both decided from one gap, measured in milliseconds from now to the expiry time.
     */
    @Override
    public void checkReourceExpireTime() {
        List<UserDisk> userDisks = userDiskManager.findAll();
        for (UserDisk userDisk : userDisks) {
            long gap = userDisk.getExpireTime().getTime() - System.currentTimeMillis();
            boolean report = false;
            // The notice window is (3 days, 4 days], i.e. 259,200,000 < gap <= 345,600,000 ms,
            // which stays within int range. An expiry 3.5 days away gives a gap of 302,400,000 and
            // is reported; one exactly 3 days away is not.
            if (gap > 3 * 24 * 3600 * 1000 && gap <= 4 * 24 * 3600 * 1000){
                report = true;
            }

            User user = userManager.getById(userDisk.getUserId());
            DiskPackage diskPackage = diskPackageManager.getById(userDisk.getDiskPackageId());
            // The system-wide switch and the user's mail setting gate notices only for disks that
            // are not yet billing; billed disks in the window are notified regardless.
            boolean ifReport = systemConfig.getSchedule_check_trial_pre_expiretime();
            String resExpNotify = userManager.getUserMailExpNotify(user);

            if (report) {
                if (userDisk.getStartBill() == true) {
                    reportExpireNear(user, getBillType(userDisk.getBillType()), "区块链网盘",
                            diskPackage.getName(), DateUtil.formatDate(userDisk.getExpireTime(), "yyyy-MM-dd HH:mm:ss"));
                } else {
                    // A user setting of "false", in any letter case, suppresses the notice.
                    if (ifReport && resExpNotify.compareToIgnoreCase("false") != 0) {
                        reportExpireNear(user, getBillType(userDisk.getBillType()), "区块链网盘",
                                diskPackage.getName(), DateUtil.formatDate(userDisk.getExpireTime(), "yyyy-MM-dd HH:mm:ss"));
                    }
                }
            }

            // Any disk at or past expiry is deactivated and saved again on every run while it
            // stays expired.
            if (gap <= 0) {
                userDisk.setActive(false);
                userDisk = userDiskManager.saveOrUpdate(userDisk);
            }
        }
    }

    /**
     * Reconciles only disks with startBill false. The active flag is recomputed in both directions
     * and saved each time, so a disk whose expiry was moved into the future is switched back on.
     */
    @Override
    public void checkNoBillExpireTime() {
        List<UserDisk> userDisks = userDiskManager.getByFilter("startBill#EQUAL#false");
        for (UserDisk userDisk : userDisks) {
            long gap = userDisk.getExpireTime().getTime() - System.currentTimeMillis();
            if (gap <= 0){
                userDisk.setActive(false);
                userDisk = userDiskManager.saveOrUpdate(userDisk);
            } else {
                userDisk.setActive(true);
                userDisk = userDiskManager.saveOrUpdate(userDisk);
            }
        }
    }

    /**
     * Warns about approaching lock time rather than expiry, using the same 3-to-4-day window.
     * Disks without a lock time and on-demand disks are never reported, and the message template
     * is picked from the bill type through the inherited getLockTemplate.
     */
    @Override
    public void checkReourceLockTime() {
        List<UserDisk> userDisks = userDiskManager.findAll();
        for (UserDisk userDisk : userDisks) {
            if (userDisk.getLockTime() != null){
                long gap = userDisk.getLockTime().getTime() - System.currentTimeMillis();
                boolean report = false;
                if (userDisk.getBillType().compareToIgnoreCase("demand") != 0
                        && gap > 3 * 24 * 3600 * 1000
                        && gap <= 4 * 24 * 3600 * 1000){
                    report = true;
                }

                if (report) {
                    User user = userManager.getById(userDisk.getUserId());
                    DiskPackage diskPackage = diskPackageManager.getById(userDisk.getDiskPackageId());
                    reportLockNear(user,
                            getBillType(userDisk.getBillType()),
                            "区块链网盘",
                            diskPackage.getName(),
                            DateUtil.formatDate(userDisk.getLockTime(), "yyyy-MM-dd HH:mm:ss"),
                            DateUtil.formatDate(userDisk.getExpireTime(), "yyyy-MM-dd HH:mm:ss"),
                            getLockTemplate(userDisk.getBillType()));
                }
            }
        }
    }

    @Override
    public void checkDemandReourceLockTime() {

    }

    @Override
    public void checkResourceDeadline() {
        logger.info("检测区块链磁盘的容量授权任务扫描中...");

        List<UserDisk> userDisks = userDiskManager.getByFilter("startBill#EQUAL#true");

        // One map is reused across disks; every key is overwritten for each qualifying disk before
        // its commiter is built from it.
        Map<String,Object> params=new HashMap<>();

        for (UserDisk userDisk : userDisks) {
            boolean expireDeadLine = false;
            boolean lockDeadLine = false;
            // Both deadline tests are inherited; only the lock test also takes the bill type.
            if (isLockTimeDeadLine(userDisk.getLockTime(), userDisk.getBillType())){
                lockDeadLine=true;
            }
            if (isExpireTimeDeadLine(userDisk.getExpireTime())){
                expireDeadLine=true;
            }

            if (expireDeadLine || lockDeadLine) {
                User user = userManager.getById(userDisk.getUserId());
                DiskPackage diskPackage = diskPackageManager.getById(userDisk.getDiskPackageId());
                Group group=groupManager.getById(user.getGroupId());
                params.put("user", user);
                params.put("userId", user.getId());
                params.put("userName", user.getUsername());
                params.put("userMail", user.getEmail());
                params.put("userPhone", user.getPhone());
                params.put("group", group);
                params.put("groupId", group.getId());
                params.put("groupName", group.getName());
                params.put("userDisk", userDisk);
                params.put("userDiskId", userDisk.getId());
                params.put("userDiskLockTime", userDisk.getLockTime());
                params.put("userDiskExpireTime", userDisk.getExpireTime());
                params.put("userDiskBillType", userDisk.getBillType());
                params.put("userDiskBillTime", userDisk.getBillTime());
                params.put("disk", diskPackage);
                params.put("diskName", diskPackage.getName());
                params.put("billType", billTypeMap.get(userDisk.getBillType()));
                params.put("resourceType", "区块链网盘");
                params.put("resourceName", diskPackage.getName());
                params.put("lockTime", new DateTime(userDisk.getLockTime()).toString("yyyy-MM-dd HH:mm:ss"));
                params.put("expireTime", new DateTime(userDisk.getExpireTime()).toString("yyyy-MM-dd HH:mm:ss"));
                params.put("currentTime", DateTime.now().toString("yyyy-MM-dd HH:mm:ss"));
                params.put("mail", getAllRelativeMails(user));

                // A reached lock deadline, with or without expiry, yields a release commiter;
                // expiry alone yields a lock commiter. The enclosing condition rules out the case
                // where neither holds.
                InnerProcessCommiter innerProcessCommiter=null;
                if (lockDeadLine && expireDeadLine){
                    innerProcessCommiter=new UserAppReleaseProcessCommiter(params);
                } else if (!lockDeadLine && expireDeadLine){
                    innerProcessCommiter=new UserAppLockProcessCommiter(params);
                } else if (lockDeadLine && !expireDeadLine){
                    innerProcessCommiter=new UserAppReleaseProcessCommiter(params);
                }

                // At most one handler runs, for demand, month or package billing compared
                // case-insensitively. Any other bill type gets no handler, although the capacity
                // checks below still run.
                if (userDisk.getBillType().compareToIgnoreCase("demand") == 0){
                    demandTypeHandler(userDisk.getId(), user, "按需使用计费", "区块链网盘", diskPackage.getName(), userDisk.getLockTime(), userDisk.getExpireTime(), innerProcessCommiter, expireDeadLine);
                }

                if (userDisk.getBillType().compareToIgnoreCase("month") == 0){
                    monthTypeHandler(userDisk.getId(), user, "连续包月计费", "区块链网盘", diskPackage.getName(), userDisk.getLockTime(), userDisk.getExpireTime(), innerProcessCommiter, expireDeadLine);
                }

                if (userDisk.getBillType().compareToIgnoreCase("package") == 0){
                    packageTypeHandler( userDisk.getId(),user,"包年计费","区块链网盘",diskPackage.getName(),userDisk.getLockTime(),userDisk.getExpireTime(), innerProcessCommiter, expireDeadLine);
                }
                // Capacity checks run only for disks that reached a deadline in this pass and have
                // both used and size set.
                if (userDisk.getUsed() != null && userDisk.getSize() != null){
                    List<User> reportUsers = new ArrayList<>();
                    // The near-full warning also requires the disk to be inactive. For example,
                    // size 100 and used 96 give 101 > 100, so it fires, with 5 passed as the
                    // message argument.
                    if ((userDisk.getUsed() + 5 > userDisk.getSize()) && !userDisk.getActive()){
                        reportUsers.add(userManager.getById(userDisk.getUserId()));
                        MessageBuilder.MESSAGE("remoteDisk.diskWarinig").setTitleFormat().setMessageFormat(5).report(reportUsers);
                    }
                    if (userDisk.getUsed() >= userDisk.getSize()){
                        // Reuses the owner already added by the warning, so they are not listed
                        // twice; used 100 with size 100 on an inactive disk sends both messages.
                        if (reportUsers.isEmpty()) reportUsers.add(userManager.getById(userDisk.getUserId()));
                        MessageBuilder.MESSAGE("remoteDisk.diskFull").setTitleFormat().setMessageFormat().report(reportUsers);
                    }
                }

            }
        }
        logger.info("检测区块链磁盘的容量授权任务扫描完成！");
    }

}

/*
 * Scheduled checks for users' shared cloud workstation records (UserVm), built on the inherited
 * UserResourceHandler helpers. The expire and lock checks compare each record's times with the
 * current clock. They send near-expiry or near-lock notices through reportExpireNear and
 * reportLockNear, and turn expired records inactive. The deadline check handles billed records
 * that are past their lock or expire time. It loads the user, group and VM into a parameter map,
 * picks a lock or release process committer, and passes it to the handler for the record's bill
 * type. A separate Task polls each WiseOS server's VM requests and copies the deployment outcome
 * into the VM's dstate.
 */
package com.norvalio.main.center.resource;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.common.AccessMode;
import com.norvalio.main.api.model.console.VirtualMachine;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.resource.UserVm;
import com.norvalio.main.api.service.process.InnerProcessCommiter;
import com.norvalio.main.api.service.resources.UserResourceHandler;
import com.norvalio.main.api.service.schedule.Task;
import com.norvalio.main.api.service.schedule.TaskResult;
import com.norvalio.main.center.process.commiter.UserAppLockProcessCommiter;
import com.norvalio.main.center.process.commiter.UserAppReleaseProcessCommiter;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.console.VirtualMachineManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.resource.UserVmManager;
import com.norvalio.main.setting.SystemConfig;
import com.norvalio.main.utils.DateUtil;
import com.norvalio.main.utils.WiseOSHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class UserVmContext extends UserResourceHandler {
    private Logger logger = LoggerFactory.getLogger(UserVmContext.class);

    @Autowired
    private WiseOSHelper wiseOSHelper;

    @Autowired
    private WiseServerManager wiseServerManager;

    @Autowired
    private VirtualMachineManager virtualMachineManager;

    @Autowired
    private UserVmManager userVmManager;

    @Lazy
    @Autowired
    private UserManager userManager;

    @Autowired
    private GroupManager groupManager;

    @Autowired
    private SystemConfig systemConfig;

    /*
    * 资源点的授权期限即时检查
    * */
    @Override
    public void checkReourceExpireTime() {
        // Each record's gap is milliseconds until expiry. Only a gap in (3 days, 4 days] triggers
        // a notice, so each record falls in the window during a single day. For example, expiry
        // 3.5 days ahead gives a gap of 302400000 and is reported.
        List<UserVm> userVms = userVmManager.findAll();
        for (UserVm userVm : userVms) {
            long gap = userVm.getExpireTime().getTime() - System.currentTimeMillis();
            boolean report = false;
            if (gap > 259200000L && gap <= 345600000L) report = true;
            User user = userManager.getById(userVm.getUserId());
            VirtualMachine virtualMachine = virtualMachineManager.getById(userVm.getVmId());
            // The config flag and the user's mail-expiry setting are read for every record, but
            // they only matter for unbilled records inside the notice window.
            boolean ifReport = systemConfig.getSchedule_check_trial_pre_expiretime();
            String resExpNotify = userManager.getUserMailExpNotify(user);
            // Billed records (startBill true) are always notified. Unbilled records are notified
            // only when the config flag is on and the user's setting is not "false", compared
            // ignoring case.
            if (report) {
                if (userVm.getStartBill()) {
                    reportExpireNear(user, getBillType(userVm.getBillType()), "共享云工作站", virtualMachine.getName(), DateUtil.formatDate(userVm.getExpireTime(), "yyyy-MM-dd HH:mm:ss"));
                } else if (ifReport && resExpNotify.compareToIgnoreCase("false") != 0) {
                    reportExpireNear(user, getBillType(userVm.getBillType()), "共享云工作站", virtualMachine.getName(), DateUtil.formatDate(userVm.getExpireTime(), "yyyy-MM-dd HH:mm:ss"));
                }
            }
            // A gap of exactly 0 counts as expired. This method only ever sets active to false; it
            // never sets it back.
            if (gap <= 0) {
                userVm.setActive(false);
                userVm = userVmManager.saveOrUpdate(userVm);
            }
        }
    }

    @Override
    public void checkNoBillExpireTime() {
        // The filter string selects records whose startBill is false.
        List<UserVm> userVms = userVmManager.getByFilter("startBill#EQUAL#false");
        for (UserVm userVm : userVms) {
            long gap = userVm.getExpireTime().getTime() - System.currentTimeMillis();
            // Unlike the general check, this one writes active both ways. An unbilled record whose
            // expire time was pushed into the future becomes active again, and every matching
            // record is saved on each run.
            if (gap <= 0) {
                userVm.setActive(false);
                userVm = userVmManager.saveOrUpdate(userVm);
            } else {
                userVm.setActive(true);
                userVm = userVmManager.saveOrUpdate(userVm);
            }
        }
    }

    /*
    * 资源点的锁定期即时检查
    * */

    @Override
    public void checkReourceLockTime() {
        List<UserVm> userVms = userVmManager.findAll();
        for (UserVm userVm : userVms) {
            // A record with no lock time has no lock deadline and is skipped before any time
            // arithmetic.
            if (userVm.getLockTime() == null) {
                continue;
            }
            long gap = userVm.getLockTime().getTime() - System.currentTimeMillis();
            boolean report = false;
            // For every bill type except demand, the notice window is a lock time 3 to 4 days
            // ahead, exclusive at 3 days and inclusive at 4. The user and VM are loaded only when
            // a notice is sent.
            if (userVm.getBillType().compareToIgnoreCase("demand") != 0 && gap > 259200000L && gap <= 345600000L)
                report = true;
            if (report) {
                User user = userManager.getById(userVm.getUserId());
                VirtualMachine virtualMachine = virtualMachineManager.getById(userVm.getVmId());
                reportLockNear(user, getBillType(userVm.getBillType()), "共享云工作站", virtualMachine.getName(), DateUtil.formatDate(userVm.getLockTime(), "yyyy-MM-dd HH:mm:ss"), DateUtil.formatDate(userVm.getExpireTime(), "yyyy-MM-dd HH:mm:ss"), getLockTemplate(userVm.getBillType()));
            }
        }
    }

    /*
     * 按需资源点锁定前告警时间检查
     * */
    @Override
    public void checkDemandReourceLockTime() {
        List<UserVm> userVms = userVmManager.findAll();
        for (UserVm userVm : userVms) {
            if (userVm.getLockTime() == null) {
                continue;
            }
            // The subtraction is reversed compared with the other checks, so gap is time elapsed
            // since the lock time. For example, a demand record locked 3.5 hours ago gives
            // 12600000, which lies in (3 h, 4 h] and is reported.
            long gap = System.currentTimeMillis() - userVm.getLockTime().getTime();
            boolean report = false;
            if (userVm.getBillType().compareToIgnoreCase("demand") == 0 && gap > 10800000L && gap <= 14400000L)
                report = true;
            if (report) {
                User user = userManager.getById(userVm.getUserId());
                VirtualMachine virtualMachine = virtualMachineManager.getById(userVm.getVmId());
                reportLockNear(user, getBillType(userVm.getBillType()), "共享云工作站", virtualMachine.getName(), DateUtil.formatDate(userVm.getLockTime(), "yyyy-MM-dd HH:mm:ss"), DateUtil.formatDate(userVm.getExpireTime(), "yyyy-MM-dd HH:mm:ss"), getLockTemplate(userVm.getBillType()));
            }
        }
    }

    /*
     * 虚拟机的部署状态检查
     *
     * @return
     * */

    public Task checkVmDeployStateTask() {

        // The private check is wrapped in an anonymous Task so a scheduler can run it through the
        // same interface as the other tasks.
        Task task = new Task() {
            @Override
            public TaskResult run() {
                return checkVmDeployState();
            }
        };

        return task;
    }

    private TaskResult checkVmDeployState() {
        logger.info("检测虚拟机的部署状态任务扫描中...");
        // Only VMs still in dstate "new" are polled. They are grouped by WiseServer id so that
        // each server is logged into and queried once per run.
        List<VirtualMachine> deployVms = virtualMachineManager.getByFilter("dstate#EQUAL#new");
        Map<String, List<VirtualMachine>> wiseServerMap = deployVms.stream().collect(Collectors.groupingBy(VirtualMachine::getWiseServerId));
        for (String key : wiseServerMap.keySet()) {
            WiseServer server = wiseServerManager.getById(key);
            List<VirtualMachine> virtualMachines = wiseServerMap.get(key);
            // The login uses the server's stored credentials in MANAGE mode. If the bean is null,
            // that server's VMs are left untouched and stay "new", so the next run retries them.
            WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, server, server.getUsername(), server.getPassword());
            if (bean != null) {
                //对vmrequest的状态进行相应的变更
                WiseOSHelper.VmRequestDetailsResult vmRequestResult = wiseOSHelper.getVmRequests(AccessMode.MANAGE, server, bean.getAtoken());
                // Requests are indexed by id, and the VM's requestId is looked up in that index.
                // If several details share an id, only the first one is used.
                Map<Long, List<WiseOSHelper.VmRequestDetail>> stateMap = vmRequestResult.getData().stream().collect(Collectors.groupingBy(WiseOSHelper.VmRequestDetail::getId));
                for (VirtualMachine vm : virtualMachines) {
                    if (stateMap.containsKey(vm.getRequestId())) {
                        WiseOSHelper.VmRequestDetail target = stateMap.get(vm.getRequestId()).get(0);
                        if (target != null) {
                            logger.info("检测云工作站{} 的当前部署状态为 {}", vm.getName(), target.getStatus());
                            // Status strings are compared ignoring case. "new" and "deploying"
                            // leave dstate unchanged, so the VM is polled again on the next run.
                            if (target.getStatus().compareToIgnoreCase("new") == 0) {
                                //此状态的处理动作代表已转发给云控制台
                            }
                            // Any change away from "new" takes the VM out of the query filter, so
                            // a VM that reached success or fail is never polled again.
                            if (target.getStatus().compareToIgnoreCase("success") == 0) {
                                //表示部署成功
                                vm.setDstate("active");
                                vm = virtualMachineManager.saveOrUpdate(vm);
                            }
                            if (target.getStatus().compareToIgnoreCase("fail") == 0) {
                                vm.setDstate("fail");
                                vm = virtualMachineManager.saveOrUpdate(vm);
                            }
                            // A partial failure is recorded the same way as a full failure.
                            if (target.getStatus().compareToIgnoreCase("partfail") == 0) {
                                vm.setDstate("fail");
                                vm = virtualMachineManager.saveOrUpdate(vm);
                            }
                            if (target.getStatus().compareToIgnoreCase("deploying") == 0) {
                                //表示部署中
                            }
                        }
                    }
                }
            }
        }
        logger.info("检测虚拟机的部署状态任务扫描完成！");
        return new TaskResult(true, "");
    }

    /*
     * 检查逾期状态下的资源点的处置操作
     * */

    @Override
    public void checkResourceDeadline() {
        logger.info("检测虚拟机的授权期限任务扫描中...");
        // Only billed records are checked against deadlines.
        List<UserVm> userVms = userVmManager.getByFilter("startBill#EQUAL#true");
        // Only one map is created, so every committer built in this run refers to the same
        // instance. Each later record overwrites its entries.
        Map<String, Object> params = new HashMap<>();
        for (UserVm userVm : userVms) {
            boolean expireDeadLine = false; //超过释放期
            boolean lockDeadLine = false;//超过锁定期
            // The lock flag depends on the bill type as well as the lock time, while the expire
            // flag depends on the expire time alone.
            if (isLockTimeDeadLine(userVm.getLockTime(), userVm.getBillType())) lockDeadLine = true;
            if (isExpireTimeDeadLine(userVm.getExpireTime())) expireDeadLine = true;
            if (expireDeadLine || lockDeadLine) {
                User user = userManager.getById(userVm.getUserId());
                Group group = groupManager.getById(user.getGroupId());

                VirtualMachine virtualMachine = virtualMachineManager.getById(userVm.getVmId());

                params.put("user", user);
                params.put("userId", user.getId());
                params.put("userName", user.getUsername());
                params.put("userMail", user.getEmail());
                params.put("userPhone", user.getPhone());
                params.put("group", group);
                params.put("groupId", group.getId());
                params.put("groupName", group.getName());
                params.put("userVm", userVm);
                params.put("userVmId", userVm.getId());
                params.put("userVmLockTime", userVm.getLockTime());
                params.put("userVmExpireTime", userVm.getExpireTime());
                params.put("userVmBillType", userVm.getBillType());
                params.put("userVmBillTime", userVm.getBillTime());
                params.put("vm", virtualMachine);
                params.put("vmName", virtualMachine.getName());
                // The bill type label comes from the inherited billTypeMap. The handler calls
                // below pass their own fixed labels instead.
                params.put("billType", this.billTypeMap.get(userVm.getBillType()));
                params.put("resourceType", "共享云工作站");
                params.put("resourceName", virtualMachine.getName());
                params.put("lockTime", new DateTime(userVm.getLockTime()).toString("yyyy-MM-dd HH:mm:ss"));
                params.put("expireTime", new DateTime(userVm.getExpireTime()).toString("yyyy-MM-dd HH:mm:ss"));
                params.put("currentTime", DateTime.now().toString("yyyy-MM-dd HH:mm:ss"));
                // The mail entry collects all mail addresses related to the user, as returned by
                // the inherited getAllRelativeMails.
                params.put("mail", getAllRelativeMails(user));
                InnerProcessCommiter innerProcessCommiter = null;
                // A passed lock deadline always leads to release, whatever the expire flag is.
                // Expiry alone leads to lock. The case where both are false cannot reach here
                // because of the enclosing condition.
                if (lockDeadLine == true && expireDeadLine == true) {
                    innerProcessCommiter = new UserAppReleaseProcessCommiter(params);
                } else if (lockDeadLine == false && expireDeadLine == true) {
                    innerProcessCommiter = new UserAppLockProcessCommiter(params);
                } else if (lockDeadLine == true && expireDeadLine == false) {
                    innerProcessCommiter = new UserAppReleaseProcessCommiter(params);
                }

                // The bill type is matched ignoring case against demand, month and package. A
                // record with any other bill type gets its map filled but no handler is called.
                // Each handler also receives expireDeadLine so it can tell a release caused by
                // expiry from one caused by the lock deadline alone.
                if (userVm.getBillType().compareToIgnoreCase("demand") == 0) {
                    demandTypeHandler(userVm.getId(), user, "按需使用计费", "共享云工作站", virtualMachine.getName(), userVm.getLockTime(), userVm.getExpireTime(), innerProcessCommiter, expireDeadLine);
                }

                if (userVm.getBillType().compareToIgnoreCase("month") == 0) {
                    monthTypeHandler(userVm.getId(), user, "连续包月计费", "共享云工作站", virtualMachine.getName(), userVm.getLockTime(), userVm.getExpireTime(), innerProcessCommiter, expireDeadLine);
                }

                if (userVm.getBillType().compareToIgnoreCase("package") == 0) {
                    packageTypeHandler(userVm.getId(), user, "包年计费", "共享云工作站", virtualMachine.getName(), userVm.getLockTime(), userVm.getExpireTime(), innerProcessCommiter, expireDeadLine);
                }
            }
        }
        // The completion message is logged after every billed record has been processed. An
        // exception from any record ends the scan before this line.
        logger.info("检测虚拟机授权期限任务扫描完成！");
    }
}

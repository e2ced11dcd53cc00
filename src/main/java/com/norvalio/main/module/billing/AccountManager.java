/*
 * Manages billing accounts and emails a warning when an account's balance drops across a
 * threshold. isChangeMonitorable returns true, and changeListenter queues each before/after pair
 * as a ChangeListener on a five-thread pool, so recipient lookup and mail run off the caller's
 * thread. The listener checks whether the drop crossed 500, 300 or 100. It then resolves
 * recipients: the owning user, or the group's enterprise managers, and only when something of
 * theirs is currently billing.
 */
package com.norvalio.main.module.billing;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.account.Account;
import com.norvalio.main.api.model.resource.UserApp;
import com.norvalio.main.api.model.resource.UserAppServer;
import com.norvalio.main.api.model.resource.UserPhysicsServer;
import com.norvalio.main.api.model.resource.UserVm;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.account.AccountRepository;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.resource.UserAppManager;
import com.norvalio.main.module.resource.UserAppServerManager;
import com.norvalio.main.module.resource.UserPhysicsServerManager;
import com.norvalio.main.module.resource.UserVmManager;
import com.norvalio.main.service.EmailTemplate;
import com.norvalio.main.utils.CloudUtils;
import com.norvalio.main.utils.SpringContextHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AccountManager extends BaseManager<Account, AccountRepository> {
    /**
     * One fixed pool of five worker threads serves all change notifications; further tasks wait in
     * the pool's queue until a thread frees up.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(5);

    @Autowired
    @Override
    public void setRepository(AccountRepository repository) {
        this.repository = repository;
    }

    /**
     * Returns true unconditionally, which opts every Account into change monitoring.
     */
    @Override
    public boolean isChangeMonitorable() {
        return true;
    }

    /**
     * Only submits the task and returns at once; the caller does not wait for the threshold check
     * or any mail.
     */
    @Override
    public void changeListenter(Account source, Account target) {
        executorService.submit(new ChangeListener(source, target));
    }

    /**
     * Holds one balance change: source is the state before it and target the state after it.
     */
    public class ChangeListener implements Runnable {
        private Account source;
        private Account target;

        public ChangeListener(Account source, Account target) {
            this.source = source;
            this.target = target;
        }

        @Override
        public void run() {
            // If either snapshot is null, nothing is checked or sent.
            if (source != null && target != null) {
                boolean sendAccountMail = false;
                // There are three bands, and each fires when the balance falls from at or above
                // one threshold to below it, but not below the next: 500 into [300,500), 300 into
                // [100,300), and 100 into [0,100). Example: 520 to 320 fires the first, 520 to 250
                // the second, and 520 to 50 only the third. A drop below zero, a drop within one
                // band, or a rise sends nothing.
                if(source.getBalance() >= 500.0 && 500.0 > target.getBalance() && target.getBalance() >= 300.0) {
                    sendAccountMail = true;
                }
                if(source.getBalance() >= 300.0 && 300.0 > target.getBalance() && target.getBalance() >= 100.0) {
                    sendAccountMail = true;
                }
                if(source.getBalance() >= 100.0 && 100.0 > target.getBalance() && target.getBalance() >= 0) {
                    sendAccountMail = true;
                }
                // 余额低于设定范围：第一次，余额低于500，低于300.
                if(sendAccountMail) {
                    List<User> reportUsers = getReportUsers(target);

                    // One mail is sent per resolved recipient, with empty sets and null as the
                    // remaining arguments; an empty recipient list sends nothing.
                    for(User user : reportUsers) {
                        EmailTemplate.sendAccountNotify(user, target, new HashSet<>(), new HashSet<>(), null);
                    }
                }
            }

        }

        /**
         * user:
         * 1、只有使用虚拟化、物理机、应用服务器、应用计费的用户才需要上报余额信息。
         * group:
         * 2、企业用户状态为计费企业才发送邮件统计；
         * 3、虚拟化、物理机、应用服务器、应用计费的使用状态为计费中才发送邮件统计
         * @param account
         * @return
         */
        private List<User> getReportUsers(Account account) {
            // ChangeListener is created with new rather than by Spring, so the managers are
            // fetched from the context on each call instead of being injected.
            UserManager userManager = SpringContextHelper.getBean(UserManager.class);
            GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
            // targetId is tried first as a user id; only when no user comes back is it treated as
            // a group id.
            User user = userManager.getById(account.getTargetId());
            if(user == null) {
                Group group = groupManager.getById(account.getTargetId());
                // A group account notifies only when its account type equals "global", ignoring
                // case, and at least one of its resources is billing. The recipients are the
                // group's enterprise managers.
                if(group.getAccountType().compareToIgnoreCase("global") == 0 && isGroupNeedNotify(group)) {
                    return CloudUtils.getEnterpriseManager(group);
                }
            } else {
                // A user account notifies only that user. The user must be a public-cloud user or
                // belong to a group whose account type is "single", and must also have a resource
                // that is billing.
                Group group = groupManager.getById(user.getGroupId());
                //公有云用户
                if((CloudUtils.isPublicCloudUser(user) || group.getAccountType().compareToIgnoreCase("single") == 0) && isUserNeedNotify(user)) {
                    return Arrays.asList(user);
                }
            }
            // Every other case yields an empty list, so run sends no mail.
            return new ArrayList<>();
        }

        /**
         * user:
         * 1、只有使用虚拟化、物理机、应用服务器、应用计费的用户才需要上报余额信息。
         * @param user
         * @return
         */
        private boolean isUserNeedNotify(User user){
            // Checks VMs, physical servers, app servers and apps in that order. It returns true at
            // the first kind that has a row for this user with startBill true, and skips the
            // remaining queries.
            UserVmManager userVmManager = SpringContextHelper.getBean(UserVmManager.class);
            UserPhysicsServerManager userPhysicsServerManager = SpringContextHelper.getBean(UserPhysicsServerManager.class);
            UserAppServerManager userAppServerManager = SpringContextHelper.getBean(UserAppServerManager.class);
            UserAppManager userAppManager = SpringContextHelper.getBean(UserAppManager.class);

            // Filters use the field#EQUAL#value form, with two conditions joined by _&_; the
            // boolean is appended as its text form.
            List<UserVm> userVms = userVmManager.getByFilter("userId#EQUAL#" + user.getId() + "_&_startBill#EQUAL#" + true);
            if(userVms.size() > 0) {
                return true;
            }

            List<UserPhysicsServer> userPhysicsServers = userPhysicsServerManager.getByFilter("userId#EQUAL#" + user.getId() + "_&_startBill#EQUAL#" + true);
            if(userPhysicsServers.size() > 0) {
                return true;
            }

            List<UserAppServer> userAppServers = userAppServerManager.getByFilter("userId#EQUAL#" + user.getId() + "_&_startBill#EQUAL#" + true);
            if(userAppServers.size() > 0) {
                return true;
            }

            List<UserApp> userApps = userAppManager.getByFilter("userId#EQUAL#" + user.getId() + "_&_startBill#EQUAL#" + true);
            if(userApps.size() > 0) {
                return true;
            }
            return false;
        }

        /**
         * Runs the same four checks as isUserNeedNotify, in the same order, but matches targetId
         * against the group id instead of userId against the user id.
         */
        private boolean isGroupNeedNotify(Group group){

            UserVmManager userVmManager = SpringContextHelper.getBean(UserVmManager.class);
            UserPhysicsServerManager userPhysicsServerManager = SpringContextHelper.getBean(UserPhysicsServerManager.class);
            UserAppServerManager userAppServerManager = SpringContextHelper.getBean(UserAppServerManager.class);
            UserAppManager userAppManager = SpringContextHelper.getBean(UserAppManager.class);

            List<UserVm> userVms = userVmManager.getByFilter("targetId#EQUAL#" + group.getId() + "_&_startBill#EQUAL#" + true);
            if(userVms.size() > 0) {
                return true;
            }

            List<UserPhysicsServer> userPhysicsServers = userPhysicsServerManager.getByFilter("targetId#EQUAL#" + group.getId() + "_&_startBill#EQUAL#" + true);
            if(userPhysicsServers.size() > 0) {
                return true;
            }

            List<UserAppServer> userAppServers = userAppServerManager.getByFilter("targetId#EQUAL#" + group.getId() + "_&_startBill#EQUAL#" + true);
            if(userAppServers.size() > 0) {
                return true;
            }

            List<UserApp> userApps = userAppManager.getByFilter("targetId#EQUAL#" + group.getId() + "_&_startBill#EQUAL#" + true);
            if(userApps.size() > 0) {
                return true;
            }
            return false;
        }
    }
}

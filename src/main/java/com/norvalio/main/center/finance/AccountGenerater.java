/*
 * Drives billing calculation for user and group resources. As a scheduled task, run walks a fixed
 * list of twelve accounters and has each do its package, month and demand passes. The run methods
 * instead bill a single resource id for one accounter type: each creates a new instance and calls
 * the one pass whose name matches billType.
 */
package com.norvalio.main.center.finance;

import com.norvalio.main.api.model.billing.monitor.Accounter;
import com.norvalio.main.api.service.schedule.Task;
import com.norvalio.main.api.service.schedule.TaskResult;
import com.norvalio.main.center.finance.account.GroupDiskAccount;
import com.norvalio.main.center.finance.account.GroupLinkAccount;
import com.norvalio.main.center.finance.account.GroupOptimizeAccount;
import com.norvalio.main.center.finance.account.GroupUserAccount;
import com.norvalio.main.center.finance.account.UserAppAccount;
import com.norvalio.main.center.finance.account.UserAppServerAccount;
import com.norvalio.main.center.finance.account.UserBindAccount;
import com.norvalio.main.center.finance.account.UserCaeAppAccount;
import com.norvalio.main.center.finance.account.UserDiskAccount;
import com.norvalio.main.center.finance.account.UserLocalDiskAccount;
import com.norvalio.main.center.finance.account.UserPhysicsServerAccount;
import com.norvalio.main.center.finance.account.UserVmAccount;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class AccountGenerater implements Task {
    /**
     * Built once in the constructor; run visits entries in insertion order, so UserVmAccount runs
     * first and GroupDiskAccount last.
     */
    private List<Accounter> accounters = new ArrayList<Accounter>();

    public AccountGenerater() {

        //个人云主机数据核算
        accounters.add(new UserVmAccount());
        //个人云应用数据核算--UserAppAccount
        accounters.add(new UserAppAccount());
        //个人专属应用服务
        accounters.add(new UserAppServerAccount());
        //个人物理服务器
        accounters.add(new UserPhysicsServerAccount());
        //个人CAE应用托管
        accounters.add(new UserCaeAppAccount());
        //个人私有云存储
        accounters.add(new UserDiskAccount());
        //个人本地绑定存储
        accounters.add(new UserBindAccount());
        //个人客户端存储
        accounters.add(new UserLocalDiskAccount());
        //集团用户服务数据核算
        accounters.add(new GroupUserAccount());
        //集团链路加速服务数据核算
        accounters.add(new GroupLinkAccount());
        //集团迁移优化服务数据核算
        accounters.add(new GroupOptimizeAccount());
        //集团私有云盘服务数据核算
        accounters.add(new GroupDiskAccount());
    }

    @Override
    public TaskResult run() {
        // Each accounter finishes all three passes before the next starts; an exception from any
        // pass ends the run and leaves later accounters unbilled, and success is reported only
        // when the loop completes.
        for (Accounter accounter : accounters) {
            accounter.packageAccounter();
            accounter.monthAccounter();
            accounter.demandAccounter();
        }
        return new TaskResult(true, "");
    }

    /**
     * billType is compared ignoring case, so package, PACKAGE and Package all select
     * packageAccounter; the three names differ, so at most one pass runs and any other value runs
     * none.
     */
    public void runUserVmAccount(String userResourceId, String billType) {
        // A new UserVmAccount is built for each call rather than taking the one held in
        // accounters.
        UserVmAccount userVmAccount = new UserVmAccount();
        if (billType.compareToIgnoreCase("package") == 0) {
            userVmAccount.packageAccounter(userResourceId);
        }
        if (billType.compareToIgnoreCase("month") == 0) {
            userVmAccount.monthAccounter(userResourceId);
        }
        if (billType.compareToIgnoreCase("demand") == 0) {
            userVmAccount.demandAccounter(userResourceId);
        }
    }

    /**
     * Same dispatch as runUserVmAccount for one UserAppAccount resource: month calls
     * monthAccounter with the id, and an unknown type does nothing.
     */
    public void runUserAppAccount(String userResourceId, String billType) {
        UserAppAccount userAppAccount = new UserAppAccount();
        if (billType.compareToIgnoreCase("package") == 0) {
            userAppAccount.packageAccounter(userResourceId);
        }
        if (billType.compareToIgnoreCase("month") == 0) {
            userAppAccount.monthAccounter(userResourceId);
        }
        if (billType.compareToIgnoreCase("demand") == 0) {
            userAppAccount.demandAccounter(userResourceId);
        }
    }

    /**
     * Bills one UserAppServerAccount resource id; billType demand, in any case, runs
     * demandAccounter only.
     */
    public void runUserAppServerAccount(String userResourceId, String billType) {
        UserAppServerAccount userAppServerAccount = new UserAppServerAccount();
        if (billType.compareToIgnoreCase("package") == 0) {
            userAppServerAccount.packageAccounter(userResourceId);
        }
        if (billType.compareToIgnoreCase("month") == 0) {
            userAppServerAccount.monthAccounter(userResourceId);
        }
        if (billType.compareToIgnoreCase("demand") == 0) {
            userAppServerAccount.demandAccounter(userResourceId);
        }
    }

    /**
     * For one UserCaeAppAccount resource, billType Month runs monthAccounter(userResourceId) and
     * skips the other two passes.
     */
    public void runUserCaeAppAccount(String userResourceId, String billType) {
        UserCaeAppAccount userCaeAppAccount = new UserCaeAppAccount();
        if (billType.compareToIgnoreCase("package") == 0) {
            userCaeAppAccount.packageAccounter(userResourceId);
        }
        if (billType.compareToIgnoreCase("month") == 0) {
            userCaeAppAccount.monthAccounter(userResourceId);
        }
        if (billType.compareToIgnoreCase("demand") == 0) {
            userCaeAppAccount.demandAccounter(userResourceId);
        }
    }

    /**
     * Dispatches one UserDiskAccount resource to the pass named by billType, on a fresh instance.
     */
    public void runUserDiskAccount(String userResourceId, String billType) {
        UserDiskAccount userDiskAccount = new UserDiskAccount();
        if (billType.compareToIgnoreCase("package") == 0) {
            userDiskAccount.packageAccounter(userResourceId);
        }
        if (billType.compareToIgnoreCase("month") == 0) {
            userDiskAccount.monthAccounter(userResourceId);
        }
        if (billType.compareToIgnoreCase("demand") == 0) {
            userDiskAccount.demandAccounter(userResourceId);
        }
    }

    /**
     * Makes the same three-way case-insensitive choice for a UserLocalDiskAccount resource; an
     * empty billType matches none.
     */
    public void runUserLocalDiskAccount(String userResourceId, String billType) {
        UserLocalDiskAccount userLocalDiskAccount = new UserLocalDiskAccount();
        if (billType.compareToIgnoreCase("package") == 0) {
            userLocalDiskAccount.packageAccounter(userResourceId);
        }
        if (billType.compareToIgnoreCase("month") == 0) {
            userLocalDiskAccount.monthAccounter(userResourceId);
        }
        if (billType.compareToIgnoreCase("demand") == 0) {
            userLocalDiskAccount.demandAccounter(userResourceId);
        }
    }

    /**
     * Bills a single UserBindAccount resource; the checks are independent ifs, but only one can be
     * true for a given billType.
     */
    public void runUserBindAccount(String userResourceId, String billType) {
        UserBindAccount userBindAccount = new UserBindAccount();
        if (billType.compareToIgnoreCase("package") == 0) {
            userBindAccount.packageAccounter(userResourceId);
        }
        if (billType.compareToIgnoreCase("month") == 0) {
            userBindAccount.monthAccounter(userResourceId);
        }
        if (billType.compareToIgnoreCase("demand") == 0) {
            userBindAccount.demandAccounter(userResourceId);
        }
    }

    /**
     * One UserPhysicsServerAccount resource id is passed straight through to the chosen pass.
     */
    public void runUserPhysicsServerAccount(String userResourceId, String billType) {
        UserPhysicsServerAccount userPhysicsServerAccount = new UserPhysicsServerAccount();
        if (billType.compareToIgnoreCase("package") == 0) {
            userPhysicsServerAccount.packageAccounter(userResourceId);
        }
        if (billType.compareToIgnoreCase("month") == 0) {
            userPhysicsServerAccount.monthAccounter(userResourceId);
        }
        if (billType.compareToIgnoreCase("demand") == 0) {
            userPhysicsServerAccount.demandAccounter(userResourceId);
        }
    }

    /**
     * Group counterpart: the id is handed to GroupUserAccount under the same package, month or
     * demand choice.
     */
    public void runGroupUserAccount(String userResourceId, String billType) {
        GroupUserAccount groupAccount = new GroupUserAccount();
        if (billType.compareToIgnoreCase("package") == 0) {
            groupAccount.packageAccounter(userResourceId);
        }
        if (billType.compareToIgnoreCase("month") == 0) {
            groupAccount.monthAccounter(userResourceId);
        }
        if (billType.compareToIgnoreCase("demand") == 0) {
            groupAccount.demandAccounter(userResourceId);
        }
    }

    /**
     * For GroupLinkAccount, billType demand calls demandAccounter with the id, and anything
     * outside the three names leaves the resource unbilled.
     */
    public void runGroupLinkAccount(String userResourceId, String billType) {
        GroupLinkAccount groupLinkAccount = new GroupLinkAccount();
        if (billType.compareToIgnoreCase("package") == 0) {
            groupLinkAccount.packageAccounter(userResourceId);
        }
        if (billType.compareToIgnoreCase("month") == 0) {
            groupLinkAccount.monthAccounter(userResourceId);
        }
        if (billType.compareToIgnoreCase("demand") == 0) {
            groupLinkAccount.demandAccounter(userResourceId);
        }
    }

    /**
     * For GroupOptimizeAccount, the given id is passed unchanged to whichever pass billType names.
     */
    public void runGroupOptimizeAccount(String userResourceId, String billType) {
        GroupOptimizeAccount groupOptimizeAccount = new GroupOptimizeAccount();
        if (billType.compareToIgnoreCase("package") == 0) {
            groupOptimizeAccount.packageAccounter(userResourceId);
        }
        if (billType.compareToIgnoreCase("month") == 0) {
            groupOptimizeAccount.monthAccounter(userResourceId);
        }
        if (billType.compareToIgnoreCase("demand") == 0) {
            groupOptimizeAccount.demandAccounter(userResourceId);
        }
    }

}

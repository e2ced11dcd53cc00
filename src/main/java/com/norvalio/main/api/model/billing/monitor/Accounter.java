/*
 * Shared billing helpers that concrete accounters extend: subclasses supply the package, month and
 * demand runs and call these methods to decide whose account pays, how much is spendable and how
 * each charge or refund is split. A charge goes through commitIncome and a refund through
 * commitDrawback. Both first find the resource's external sales order with getExternalOrder and
 * build a ledger template with getDisWaterBills. When a sales order exists, they also fetch the
 * sales group's price band with getDisPrice. Account balances are lowered through debit, which
 * serializes on the class lock. Every manager is fetched from SpringContextHelper inside the call
 * that needs it, so the logger is the only field.
 */
package com.norvalio.main.api.model.billing.monitor;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.AccountLog;
import com.norvalio.main.api.model.billing.account.Account;
import com.norvalio.main.api.model.billing.account.Coupon;
import com.norvalio.main.api.model.billing.account.DisWaterBills;
import com.norvalio.main.api.model.billing.account.Income;
import com.norvalio.main.api.model.billing.price.AppServerModelDisPrice;
import com.norvalio.main.api.model.billing.price.BindDisPrice;
import com.norvalio.main.api.model.billing.price.CaeAppDisPrice;
import com.norvalio.main.api.model.billing.price.DiskDisPrice;
import com.norvalio.main.api.model.billing.price.LinkDisPrice;
import com.norvalio.main.api.model.billing.price.LocalDiskDisPrice;
import com.norvalio.main.api.model.billing.price.OptimizeDisPrice;
import com.norvalio.main.api.model.billing.price.RdAppDisPrice;
import com.norvalio.main.api.model.billing.price.UserDisPrice;
import com.norvalio.main.api.model.billing.price.VirtualMachineModelDisPrice;
import com.norvalio.main.api.model.console.AppServer;
import com.norvalio.main.api.model.console.AppServerModel;
import com.norvalio.main.api.model.console.BindPackage;
import com.norvalio.main.api.model.console.DiskPackage;
import com.norvalio.main.api.model.console.LinkPackage;
import com.norvalio.main.api.model.console.LocalDiskPackage;
import com.norvalio.main.api.model.console.OptimizePackage;
import com.norvalio.main.api.model.console.PhysicsServer;
import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.api.model.console.UserPackage;
import com.norvalio.main.api.model.console.VirtualMachine;
import com.norvalio.main.api.model.console.VirtualMachineModel;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.external.ExternalOrder;
import com.norvalio.main.api.model.external.ExternalOrderResource;
import com.norvalio.main.api.model.external.resource.OrderApp;
import com.norvalio.main.api.model.external.resource.OrderAppServerModel;
import com.norvalio.main.api.model.external.resource.OrderCaeApp;
import com.norvalio.main.api.model.external.resource.OrderDisk;
import com.norvalio.main.api.model.external.resource.OrderPhysicsServerModel;
import com.norvalio.main.api.model.external.resource.OrderVm;
import com.norvalio.main.api.model.paracloud.CaeApp;
import com.norvalio.main.api.model.resource.GroupAccount;
import com.norvalio.main.api.model.resource.GroupDisk;
import com.norvalio.main.api.model.resource.GroupLink;
import com.norvalio.main.api.model.resource.GroupOptimize;
import com.norvalio.main.api.model.resource.UserApp;
import com.norvalio.main.api.model.resource.UserAppServer;
import com.norvalio.main.api.model.resource.UserBind;
import com.norvalio.main.api.model.resource.UserCaeApp;
import com.norvalio.main.api.model.resource.UserDisk;
import com.norvalio.main.api.model.resource.UserLocalDisk;
import com.norvalio.main.api.model.resource.UserPhysicsServer;
import com.norvalio.main.api.model.resource.UserVm;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.billing.AccountLogManager;
import com.norvalio.main.module.billing.AccountManager;
import com.norvalio.main.module.billing.CouponManager;
import com.norvalio.main.module.billing.DisWaterBillsManager;
import com.norvalio.main.module.billing.IncomeManager;
import com.norvalio.main.module.billing.price.AppServerModelDisPriceManager;
import com.norvalio.main.module.billing.price.BindDisPriceManager;
import com.norvalio.main.module.billing.price.CaeAppDisPriceManager;
import com.norvalio.main.module.billing.price.DiskDisPriceManager;
import com.norvalio.main.module.billing.price.LinkDisPriceManager;
import com.norvalio.main.module.billing.price.LocalDiskDisPriceManager;
import com.norvalio.main.module.billing.price.OptimizeDisPriceManager;
import com.norvalio.main.module.billing.price.RdAppDisPriceManager;
import com.norvalio.main.module.billing.price.UserDisPriceManager;
import com.norvalio.main.module.billing.price.VirtualMachineModelDisPriceManager;
import com.norvalio.main.module.console.AppServerManager;
import com.norvalio.main.module.console.AppServerModelManager;
import com.norvalio.main.module.console.BindPackageManager;
import com.norvalio.main.module.console.DiskPackageManager;
import com.norvalio.main.module.console.LinkPackageManager;
import com.norvalio.main.module.console.LocalDiskPackageManager;
import com.norvalio.main.module.console.OptimizePackageManager;
import com.norvalio.main.module.console.PhysicsServerManager;
import com.norvalio.main.module.console.RdAppManager;
import com.norvalio.main.module.console.UserPackageManager;
import com.norvalio.main.module.console.VirtualMachineManager;
import com.norvalio.main.module.console.VirtualMachineModelManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.external.ExternalOrderManager;
import com.norvalio.main.module.external.ExternalOrderResourceManager;
import com.norvalio.main.module.external.resource.OrderAppManager;
import com.norvalio.main.module.external.resource.OrderAppServerModelManager;
import com.norvalio.main.module.external.resource.OrderCaeAppManager;
import com.norvalio.main.module.external.resource.OrderDiskManager;
import com.norvalio.main.module.external.resource.OrderPhysicsServerModelManager;
import com.norvalio.main.module.external.resource.OrderVmManager;
import com.norvalio.main.module.paracloud.CaeAppManager;
import com.norvalio.main.service.EmailTemplate;
import com.norvalio.main.utils.CloudUtils;
import com.norvalio.main.utils.DateUtil;
import com.norvalio.main.utils.MessageBuilder;
import com.norvalio.main.utils.SpringContextHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The helpers keep no instance state. The only coordination between billing runs in this class is
 * the class-level lock inside debit, which covers every instance and every subclass at once.
 */
public abstract class Accounter {

    /**
     * Bound to Accounter rather than getClass(), so messages from every subclass land in this one
     * logger category. getDisPrice uses it to warn when a template, model or distribution price
     * row cannot be found.
     */
    public Logger logger = LoggerFactory.getLogger(Accounter.class);


    /**
     * Hooks for the three billing kinds whose keys, "package", "month" and "demand", drive every
     * billType switch in this class. Subclasses implement each of them.
     */
    public abstract void packageAccounter();

    public abstract void monthAccounter();

    public abstract void demandAccounter();

    /**
     * Overloads taking a group id as a String. Which resources each run covers, and how the id
     * narrows them, is up to the subclass.
     */
    public abstract void packageAccounter(String groupId);

    public abstract void monthAccounter(String groupId);

    public abstract void demandAccounter(String groupId);

    public Accounter() {
    }

    /**
     * Spendable funds for a target are the account's raw balance plus the sum of its standby
     * coupons for this bill type, as summed by getStandByCouponsSum. Example: a balance of 50.0
     * with coupons of 20 and 5 gives 75.0. The balance is a double, and BigDecimal.valueOf keeps
     * its shortest decimal form rather than its binary expansion. A negative balance is not
     * floored, so debt lowers the total.
     */
    public BigDecimal getUserOrGroupAvaliableMoney(Account account,String billType)
    {
        BigDecimal couponSum = getStandByCouponsSum(account.getTargetId(), billType);
        return BigDecimal.valueOf(account.getBalance()).add(couponSum);
    }

    /**
     * Group-only form of the arrearage preference. A null or empty account type is first written
     * back as "global" and saved. For a global group, matched case-insensitively, a null
     * preference is saved as true before being returned. Any other account type returns false
     * without reading the group's flag. Both defaults are persisted, so even a read changes the
     * group record the first time.
     */
    public boolean getPreferArrearage(Group group){
        GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
        if(group.getAccountType()==null||group.getAccountType().isEmpty()){
            group.setAccountType("global");
            // The returned entity replaces the local reference, so the reads below see what the
            // manager handed back rather than the object passed in.
            group = groupManager.saveOrUpdate(group);
        }
        String accountType = group.getAccountType();
        if(accountType.compareToIgnoreCase("global")==0) {
            if (group.getPreferArrearage() == null) {
                group.setPreferArrearage(true);
                group = groupManager.saveOrUpdate(group);
            }
            return group.getPreferArrearage();
        }
        return false;
    }

    /***
     * 获取是否优先欠费
     */
    public boolean getPreferArrearage(User user, Group group) {
        // Picks whose preference applies. A public-cloud user always uses their own flag.
        // Otherwise a "global" group uses the group flag, and any other group account type falls
        // back to the user's flag. Whichever record is consulted, a null flag is set to true and
        // saved first, so the first call fixes the default in storage. A blank group account type
        // is defaulted to "global" the same way as in the group-only form.
        UserManager userManager = SpringContextHelper.getBean(UserManager.class);
        GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);

        if (CloudUtils.isPublicCloudUser(user))
        {
            if (user.getPreferArrearage() == null) {
                user.setPreferArrearage(true);
                user = userManager.saveOrUpdate(user);
            }
            return user.getPreferArrearage();
        }
        else {
            if(group.getAccountType()==null||group.getAccountType().isEmpty()){
                group.setAccountType("global");
                group = groupManager.saveOrUpdate(group);
            }
            String accountType = group.getAccountType();
            // compareToIgnoreCase returning 0 makes "Global" and "GLOBAL" count as the global type
            // as well.
            if (accountType.compareToIgnoreCase("global")==0)
            {
                if (group.getPreferArrearage() == null) {
                    group.setPreferArrearage(true);
                    group = groupManager.saveOrUpdate(group);
                }
                return group.getPreferArrearage();
            }
            else {
                if(user.getPreferArrearage()==null){
                    user.setPreferArrearage(true);
                    user=userManager.saveOrUpdate(user);
                }
                return user.getPreferArrearage();
            }
        }
    }

    //region 记录账户日志
    public AccountLog saveAcountLog(String userId,String groupId,String relId,String deviceId,String category,String billType,String status) {

        // Fills a new AccountLog with the given user, group, related and device ids, category,
        // bill type and status, and stamps it with the current time. The entity is returned
        // without being passed to the log manager, so it has not been stored when this method
        // returns.
        AccountLogManager logManager = SpringContextHelper.getBean(AccountLogManager.class);

        AccountLog accountLog = new AccountLog();
        accountLog.setGroupId(groupId);
        accountLog.setUserId(userId);
        accountLog.setRelId(relId);
        accountLog.setDeviceId(deviceId);
        accountLog.setCategory(category);
        accountLog.setBillType(billType);
        accountLog.setStatus(status);
        accountLog.setCreateTime(new Date());
        return accountLog;
    }
    //endregion

    //region 判断计费类型
    public boolean isUserAccount(User targetUser, Group targetGroup) {
        // True when charges land on the user's own account, false when the group account pays.
        // Public-cloud users are always billed personally. For others, a "global" group account
        // type, matched case-insensitively, means the group pays, and any other type means the
        // user pays. Unlike getPreferArrearage, this does not default a missing account type, so
        // the group must already have one set.
        boolean userAccount = false;
        //个人资源
        if (CloudUtils.isPublicCloudUser(targetUser)) {
            userAccount = true;
        }
        //企业资源
        else {
            if (targetGroup.getAccountType().compareToIgnoreCase("global") == 0) {
                userAccount = false;
            } else {
                userAccount = true;
            }
        }
        return userAccount;
    }
    //endregion

    //region 优惠券（代金券）管理

    public boolean isCouponAvaliable(String targetId, String billType) {
        // Coupons count only while the target's account balance is positive: a balance of 0 or
        // less returns false even with coupons on hand. getUserAccount creates a zero-balance
        // account when none exists, so an unknown target also returns false. Otherwise the result
        // is whether at least one standby coupon matches the bill type.
        Account targetAccount = getUserAccount(targetId);
        if(targetAccount.getBalance()<=0)return false;
        List<Coupon> standbys = getStandByCoupons(targetId, billType);

        return standbys.size()>0;
    }

    public void reportPriceNotConfigedAsync(String name, String billType, String resourceType, String resourceName, String resourceId) {

        // Sends one admin notice per user holding the role named by this string, passing the
        // resource details, two empty sets and a null last argument. The loop runs on the calling
        // thread, and an empty role list sends nothing.
        List<User> operationAdmins = CloudUtils.getUsersWithRole("运营经理");
        for (User user : operationAdmins) {
            EmailTemplate.sendAdminNoPriceNotify(user, name, resourceType, resourceName, resourceId, billType, new HashSet<>(), new HashSet<>(), null);
        }
    }

    public void reportLocktimeChangeAsync(User user,String billType,String resourceType,String resourceName,String locktime,String contracttime) {
        //发送邮件+消息的双重通知
        EmailTemplate.sendUserLockChangeNotify(user, resourceName, resourceType, billType, locktime, contracttime, new HashSet<>(), new HashSet<>(), null);

        // After the email, the same change is reported through MessageBuilder under the
        // resourceCheck.locktime_change key. report takes a list, so the single user is wrapped in
        // one. The message arguments go in the order resource type, resource name, bill type, lock
        // time, contract time.
        List<User> reportUsers = new ArrayList<>();
        reportUsers.add(user);
        MessageBuilder.MESSAGE("resourceCheck.locktime_change").setTitleFormat()
                .setMessageFormat(resourceType, resourceName, billType, locktime, contracttime).report(reportUsers);
    }

    public BigDecimal getCouponScale(Account account,String targetId,String billType)
    {
        // Share of spendable money that comes from coupons: the coupon total divided by the coupon
        // total plus the balance. Example: coupons of 30 and a balance of 70 give 30 / 100 = 0.3.
        // The division runs in double, so when both are zero the result is NaN, which
        // BigDecimal.valueOf rejects with a NumberFormatException. The balance comes from the
        // account argument and the coupons from targetId, so both need to name the same owner.
        List<Coupon> standbys = getStandByCoupons(targetId, billType);
        Double sum = 0.0;
        for (Coupon coupon : standbys) {
            sum += coupon.getMoney();
        }
        return BigDecimal.valueOf(sum/(sum+account.getBalance()));
    }

    public BigDecimal getStandByCouponsSum(String targetId, String billType) {
        // Each coupon amount is converted with BigDecimal.valueOf and added exactly, so the total
        // carries no binary rounding from repeated double sums. An empty coupon list gives
        // BigDecimal.ZERO.
        List<Coupon> standbys = getStandByCoupons(targetId, billType);
        BigDecimal sum = BigDecimal.ZERO;
        for (Coupon coupon : standbys) {
            sum = sum.add(BigDecimal.valueOf(coupon.getMoney()));
        }
        return sum;
    }

    public List<Coupon> getStandByCoupons(String targetId, String billType) {
        // The manager filter is a string of field#OPERATOR#value terms joined by "_&_". Coupons
        // qualify when they belong to the target, have money greater than 0, have active not equal
        // to false, and contain the bill type anywhere in billTypes, because LIKE with % on both
        // sides is a substring match. targetId and billType are concatenated into the filter
        // exactly as given.
        CouponManager couponManager = SpringContextHelper.getBean(CouponManager.class);
        //查找可用代金券
        List<Coupon> standbys = couponManager.getByFilter("targetId#EQUAL#" + targetId
                + "_&_money#GREATER_THAN#0_&_active#NOT_EQUAL#false_&_billTypes#LIKE#%" + billType + "%");
        return standbys;
    }
    //endregion

    public boolean isPrivateResource(String wiseServerId){
        // Loads the workspace server by id and returns its private flag as stored, with no
        // fallback when the flag is unset.
        WiseServerManager wiseServerManager = SpringContextHelper.getBean(WiseServerManager.class);
        WiseServer wiseServer = wiseServerManager.getById(wiseServerId);
        return wiseServer.getIsPrivate();
}
    public boolean isPrivateAppServer(String appServerId)
    {
        // Same lookup as isPrivateResource, but against the app-server catalogue, returning that
        // server's private flag.
        AppServerManager appServerManager = SpringContextHelper.getBean(AppServerManager.class);
        AppServer appServer = appServerManager.getById(appServerId);
        return appServer.getIsPrivate();
    }

    public Account getUserAccount(String targetId) {
        // Returns the target's account and creates it on first use. When no row matches, a new
        // account with balance 0.0 is saved and returned. When several match, the first one the
        // manager returns is used. Because of the auto-create, callers such as debit and
        // isCouponAvaliable never get an empty lookup.
        AccountManager accountManager = SpringContextHelper.getBean(AccountManager.class);

        List<Account> accounts = accountManager.getByFilter("targetId#EQUAL#" + targetId);
        if (accounts.size() == 0) {
            Account account = new Account();
            account.setBalance(0.0);
            account.setTargetId(targetId);
            account = accountManager.saveOrUpdate(account);
            accounts.add(account);
        }
        return accounts.get(0);
    }

    /**
     * Takes money from a user's or group's account, rounded to cents. The account is read again
     * under one lock shared by all billing runs, so runners debiting the same account at once keep
     * each other's debit.
     */
    public Account debit(String targetId, BigDecimal money) {
        synchronized (Accounter.class) {
            Account account = getUserAccount(targetId);
            // Subtracts in BigDecimal, then rounds half-up to two places before storing the result
            // back as a double. Example: a balance of 10.00 minus 3.456 gives 6.544, stored as
            // 6.54. A debit larger than the balance leaves a negative balance, since there is no
            // floor. A negative amount raises the balance.
            account.setBalance(BigDecimal.valueOf(account.getBalance())
                    .subtract(money).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
            return SpringContextHelper.getBean(AccountManager.class).saveOrUpdate(account);
        }
    }



    //region 查询外部订单

    public ExternalOrder getExternalOrder(Object userResource) {
        // Finds the external sales order behind a resource, or returns null when it was not sold
        // through one. For most types the lookup takes three steps. The first
        // ExternalOrderResource row whose userResourceId equals the resource's id gives an
        // order-detail id. The detail record of the matching kind gives the external order id.
        // That order is returned. Group accounts, links and optimize packages skip the detail step
        // and match orders by group id. Only the first matching row is used, and an unrecognised
        // type returns null.
        ExternalOrderManager externalOrderManager = SpringContextHelper.getBean(ExternalOrderManager.class);
        ExternalOrderResourceManager externalOrderResourceManager = SpringContextHelper.getBean(ExternalOrderResourceManager.class);

        OrderVmManager orderVmManager = SpringContextHelper.getBean(OrderVmManager.class);
        OrderAppManager orderAppManager = SpringContextHelper.getBean(OrderAppManager.class);
        OrderCaeAppManager orderCaeAppManager = SpringContextHelper.getBean(OrderCaeAppManager.class);

        OrderPhysicsServerModelManager orderPhysicsServerModelManager = SpringContextHelper.getBean(OrderPhysicsServerModelManager.class);
        OrderAppServerModelManager orderAppServerModelManager = SpringContextHelper.getBean(OrderAppServerModelManager.class);

        OrderDiskManager orderDiskManager = SpringContextHelper.getBean(OrderDiskManager.class);
        if (userResource instanceof UserVm) {
            UserVm target = (UserVm) userResource;
            List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("userResourceId#EQUAL#" + target.getId());
            if (externalOrderResources.size() > 0) {
                // The detail record is dereferenced directly, so the resource row must point at an
                // existing VM order detail. The same holds for the app, CAE-app, disk,
                // physics-server and app-server branches with their own detail tables.
                OrderVm orderVm = orderVmManager.getById(externalOrderResources.get(0).getOrderDetailId());
                return externalOrderManager.getById(orderVm.getExternalOrderId());
            } else {
                return null;
            }
        } else if (userResource instanceof UserApp) {
            UserApp target = (UserApp) userResource;
            List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("userResourceId#EQUAL#" + target.getId());
            if (externalOrderResources.size() > 0) {
                OrderApp orderApp = orderAppManager.getById(externalOrderResources.get(0).getOrderDetailId());
                return externalOrderManager.getById(orderApp.getExternalOrderId());
            } else {
                return null;
            }
        } else if (userResource instanceof UserCaeApp) {
            UserCaeApp target = (UserCaeApp) userResource;
            List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("userResourceId#EQUAL#" + target.getId());
            if (externalOrderResources.size() > 0) {
                OrderCaeApp orderCaeApp = orderCaeAppManager.getById(externalOrderResources.get(0).getOrderDetailId());
                return externalOrderManager.getById(orderCaeApp.getExternalOrderId());
            } else {
                return null;
            }
        } else if (userResource instanceof GroupAccount) {
            GroupAccount target = (GroupAccount) userResource;
            // Group accounts are matched directly on ExternalOrder.account equal to the group id.
            // The first order found is returned, and null is returned when there is none.
            List<ExternalOrder> externalOrders = externalOrderManager.getByFilter("account#EQUAL#" + target.getGroupId());
            ExternalOrder externalOrder = null;
            if (externalOrders.size() > 0) {
                externalOrder = externalOrders.get(0);
            }

            return externalOrder;
        } else if (userResource instanceof UserDisk) {
            UserDisk target = (UserDisk) userResource;
            List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("userResourceId#EQUAL#" + target.getId());
            if (externalOrderResources.size() > 0) {
                OrderDisk orderDisk = orderDiskManager.getById(externalOrderResources.get(0).getOrderDetailId());
                return externalOrderManager.getById(orderDisk.getExternalOrderId());
            } else {
                return null;
            }
        } else if (userResource instanceof GroupDisk) {
            GroupDisk target = (GroupDisk) userResource;
            List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("userResourceId#EQUAL#" + target.getId());
            if (externalOrderResources.size() > 0) {
                OrderDisk orderDisk = orderDiskManager.getById(externalOrderResources.get(0).getOrderDetailId());
                return externalOrderManager.getById(orderDisk.getExternalOrderId());
            } else {
                return null;
            }
        } else if (userResource instanceof UserLocalDisk) {
            UserLocalDisk target = (UserLocalDisk) userResource;
            // Local disks are looked up by their parent resource id rather than their own id. The
            // detail id is then probed against three detail tables in turn: app-server model,
            // physics-server model, then VM. A null from getById is skipped, and each hit
            // overwrites the previous one, so a VM match takes precedence if the same id exists in
            // several tables. Null is returned when no table matches.
            List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("userResourceId#EQUAL#" + target.getParentResourceId());
            if (externalOrderResources.size() > 0) {
                String externalOrderId = null;
                OrderAppServerModel orderAppServerModel = orderAppServerModelManager.getById(externalOrderResources.get(0).getOrderDetailId());
                if (orderAppServerModel != null) {
                    externalOrderId = orderAppServerModel.getExternalOrderId();
                }

                OrderPhysicsServerModel orderPhysicsServerModel = orderPhysicsServerModelManager.getById(externalOrderResources.get(0).getOrderDetailId());
                if (orderPhysicsServerModel != null) {
                    externalOrderId = orderPhysicsServerModel.getExternalOrderId();
                }

                OrderVm orderVm  = orderVmManager.getById(externalOrderResources.get(0).getOrderDetailId());
                if (orderVm != null)
                {
                    externalOrderId = orderVm.getExternalOrderId();
                }

                if(externalOrderId!=null)
                    return externalOrderManager.getById(externalOrderId);
                else {
                    return null;
                }
            } else {
                return null;
            }
        }
        else if (userResource instanceof UserBind) {
            UserBind target = (UserBind) userResource;
            // Binds use the same parent-resource lookup and three-table probe as local disks, with
            // the same precedence: VM over physics-server model over app-server model.
            List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("userResourceId#EQUAL#" + target.getParentResourceId());
            if (externalOrderResources.size() > 0) {
                String externalOrderId = null;
                OrderAppServerModel orderAppServerModel = orderAppServerModelManager.getById(externalOrderResources.get(0).getOrderDetailId());
                if (orderAppServerModel != null) {
                    externalOrderId = orderAppServerModel.getExternalOrderId();
                }

                OrderPhysicsServerModel orderPhysicsServerModel = orderPhysicsServerModelManager.getById(externalOrderResources.get(0).getOrderDetailId());
                if (orderPhysicsServerModel != null) {
                    externalOrderId = orderPhysicsServerModel.getExternalOrderId();
                }

                OrderVm orderVm = orderVmManager.getById(externalOrderResources.get(0).getOrderDetailId());
                if (orderVm != null) {
                    externalOrderId = orderVm.getExternalOrderId();
                }
                if (externalOrderId != null)
                    return externalOrderManager.getById(externalOrderId);
                else {
                    return null;
                }
            } else {
                return null;
            }
        }
        else if (userResource instanceof UserPhysicsServer) {
            UserPhysicsServer target = (UserPhysicsServer) userResource;
            // Physics servers resolve through the physics-server model detail table, keyed by the
            // user resource's own id.
            List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("userResourceId#EQUAL#" + target.getId());
            if (externalOrderResources.size() > 0) {
                OrderPhysicsServerModel orderPhysicsServerModel = orderPhysicsServerModelManager.getById(externalOrderResources.get(0).getOrderDetailId());
                return externalOrderManager.getById(orderPhysicsServerModel.getExternalOrderId());
            } else {
                return null;
            }
        } else if (userResource instanceof UserAppServer) {
            UserAppServer target = (UserAppServer) userResource;
            // App servers resolve through the app-server model detail table, keyed by the user
            // resource's own id.
            List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("userResourceId#EQUAL#" + target.getId());
            if (externalOrderResources.size() > 0) {
                OrderAppServerModel orderAppServerModel = orderAppServerModelManager.getById(externalOrderResources.get(0).getOrderDetailId());
                return externalOrderManager.getById(orderAppServerModel.getExternalOrderId());
            } else {
                return null;
            }
        }

        else if (userResource instanceof GroupAccount) {
            GroupAccount target = (GroupAccount) userResource;
            List<ExternalOrder> externalOrders =  externalOrderManager.getByFilter("account#EQUAL#" + target.getGroupId());
            ExternalOrder externalOrder = null;
            if (externalOrders.size() > 0) {
                externalOrder = externalOrders.get(0);
            }

            return externalOrder;
        }
        else if (userResource instanceof GroupLink) {
            // Link packages are matched at group level, like group accounts: the first order whose
            // account equals the group id, or null when there is none.
            GroupLink target = (GroupLink) userResource;
            List<ExternalOrder> externalOrders =  externalOrderManager.getByFilter("account#EQUAL#" + target.getGroupId());
            ExternalOrder externalOrder = null;
            if (externalOrders.size() > 0) {
                externalOrder = externalOrders.get(0);
            }

            return externalOrder;
        }
        else if (userResource instanceof GroupOptimize) {
            // Optimize packages use the same group-level match as links.
            GroupOptimize target = (GroupOptimize) userResource;
            List<ExternalOrder> externalOrders =  externalOrderManager.getByFilter("account#EQUAL#" + target.getGroupId());
            ExternalOrder externalOrder = null;
            if (externalOrders.size() > 0) {
                externalOrder = externalOrders.get(0);
            }

            return externalOrder;
        }

        // Reached for any resource type that has no branch above, which callers treat as a direct
        // sale with no sales side.
        return null;
    }

    /**
     * Distribution price band for one resource and bill type, as built by getDisPrice. All three
     * fields are per-unit rates that commitIncome multiplies by hours. Below highPrice, the
     * platform is credited lowPrice per hour and the sales side gets the difference, which is
     * negative under the floor. At or above highPrice, scale is the fraction of the charge
     * credited to the sales side.
     */
    public static class DisPackage {
        private BigDecimal scale;
        private BigDecimal lowPrice;
        private BigDecimal highPrice;

        public BigDecimal getScale() {
            return scale;
        }

        public BigDecimal getLowPrice() {
            return lowPrice;
        }

        public BigDecimal getHighPrice() {
            return highPrice;
        }

        public void setScale(BigDecimal scale) {
            this.scale = scale;
        }

        public void setLowPrice(BigDecimal lowPrice) {
            this.lowPrice = lowPrice;
        }

        public void setHighPrice(BigDecimal highPrice) {
            this.highPrice = highPrice;
        }

        public DisPackage(BigDecimal scale, BigDecimal lowPrice, BigDecimal highPrice) {
            this.scale = scale;
            this.lowPrice = lowPrice;
            this.highPrice = highPrice;
        }

        /**
         * Used by getDisPrice, which fills the fields through setters. Any field not reached by a
         * branch stays null.
         */
        public DisPackage() {

        }
    }

    /**
     * Looks up the sales group's distribution price for the resource and packs it into a
     * DisPackage for the given bill type. Each branch loads the catalogue item behind the resource
     * and fetches the first price row keyed by that item and the sales group's id. It then copies
     * the row's scale and picks its demand, package or month columns. Missing templates, models or
     * price rows are logged and return null, which makes both commit methods book nothing for an
     * externally ordered resource. A billType outside the three keys leaves lowPrice and highPrice
     * null.
     */
    private DisPackage getDisPrice(Object userResource, String billType, Group salesGroup, DateTime startTime, DateTime endTime, ExternalOrder externalOrder) {
        DisPackage disPackage = new DisPackage();

        if (userResource instanceof UserVm) {
            VirtualMachineModelManager vmTemplateManager = SpringContextHelper.getBean(VirtualMachineModelManager.class);
            VirtualMachineModelDisPriceManager vmDisPriceManager = SpringContextHelper.getBean(VirtualMachineModelDisPriceManager.class);
            VirtualMachineManager virtualMachineManager = SpringContextHelper.getBean(VirtualMachineManager.class);

            UserVm target = (UserVm) userResource;
            // VM prices come from the VM's template. A VM with no template id, or whose id matches
            // no template, is logged by VM name and returns null.
            VirtualMachine virtualMachine = virtualMachineManager.getById(target.getVmId());
            List<VirtualMachineModel> vmTemplates = new ArrayList<>();
            if (virtualMachine.getTemplateId() != null) {
                vmTemplates = vmTemplateManager.getByFilter("id#EQUAL#" + virtualMachine.getTemplateId());
            }

            if (vmTemplates.size() == 0) {
                logger.warn("{} 未发现关联的模板，无法执行扣费！", virtualMachine.getName());
                return null;
            }

            VirtualMachineModel vmTemplate = vmTemplates.get(0);
            VirtualMachineModelDisPrice vmDisPrice = null;
            List<VirtualMachineModelDisPrice> vmDisPrices = vmDisPriceManager.getByFilter("virtualMachineModelId#EQUAL#" + vmTemplate.getId() + "_&_groupId#EQUAL#" + salesGroup.getId());
            // An empty price list means this sales group has no rate for the template. The VM name
            // is logged and null is returned, instead of pricing at zero.
            if (vmDisPrices.size() == 0) {
                logger.warn("{} 虚拟机模板未配置费用！", virtualMachine.getName());
                return null;
            }

            vmDisPrice = vmDisPrices.get(0);

            // Scale is copied before the switch, so it is set even for bill types the switch does
            // not handle.
            disPackage.setScale(BigDecimal.valueOf(vmDisPrice.getScale()));

            // VM rates are per core: each price is cpuCore × CPU rate + gpuNum × GPU rate, and the
            // low-named columns give the floor. Example: 4 cores and 1 GPU, with a CPU demand rate
            // of 0.5 and a GPU demand rate of 2.0, give a high price of 4 × 0.5 + 1 × 2.0 = 4.0.
            // The low price is built the same way from the low rates.
            BigDecimal cpuCore = BigDecimal.valueOf(vmTemplate.getCpuCore());
            BigDecimal gpuCore = BigDecimal.valueOf(vmTemplate.getGpuNum());
            switch (billType) {
                case "demand":
                    disPackage.setLowPrice(cpuCore.multiply(BigDecimal.valueOf(vmDisPrice.getLowcpuDprice())).add(gpuCore.multiply(BigDecimal.valueOf(vmDisPrice.getLowgpuDprice()))));
                    disPackage.setHighPrice(cpuCore.multiply(BigDecimal.valueOf(vmDisPrice.getCpuDprice())).add(gpuCore.multiply(BigDecimal.valueOf(vmDisPrice.getGpuDprice()))));
                    break;
                case "package":
                    disPackage.setLowPrice(cpuCore.multiply(BigDecimal.valueOf(vmDisPrice.getLowcpuPrice())).add(gpuCore.multiply(BigDecimal.valueOf(vmDisPrice.getLowgpuPrice()))));
                    disPackage.setHighPrice(cpuCore.multiply(BigDecimal.valueOf(vmDisPrice.getCpuPrice())).add(gpuCore.multiply(BigDecimal.valueOf(vmDisPrice.getGpuPrice()))));
                    break;
                case "month":
                    disPackage.setLowPrice(cpuCore.multiply(BigDecimal.valueOf(vmDisPrice.getLowcpuMprice())).add(gpuCore.multiply(BigDecimal.valueOf(vmDisPrice.getLowgpuMprice()))));
                    disPackage.setHighPrice(cpuCore.multiply(BigDecimal.valueOf(vmDisPrice.getCpuMprice())).add(gpuCore.multiply(BigDecimal.valueOf(vmDisPrice.getGpuMprice()))));
                    break;
            }

            return disPackage;
        } else if (userResource instanceof UserApp) {
            RdAppDisPriceManager rdAppDisPriceManager = SpringContextHelper.getBean(RdAppDisPriceManager.class);
            RdAppManager rdAppManager = SpringContextHelper.getBean(RdAppManager.class);

            UserApp target = (UserApp) userResource;
            // Remote apps carry flat rates. The price row for the app id gives the demand, package
            // and month columns directly, each with a low-named counterpart used as the floor.
            RdApp rdApp = rdAppManager.getById(target.getAppId());
            RdAppDisPrice rdAppDisPrice = null;
            List<RdAppDisPrice> rdAppDisPrices = rdAppDisPriceManager.getByFilter("appId#EQUAL#" + rdApp.getId() + "_&_groupId#EQUAL#" + salesGroup.getId());
            if (rdAppDisPrices.size() == 0) {
                logger.warn("{} 未配置分销费用！", rdApp.getName());
                return null;
            }

            rdAppDisPrice = rdAppDisPrices.get(0);

            disPackage.setScale(BigDecimal.valueOf(rdAppDisPrice.getScale()));
            switch (billType) {
                case "demand":

                    disPackage.setLowPrice(BigDecimal.valueOf(rdAppDisPrice.getLowdprice()));
                    disPackage.setHighPrice(BigDecimal.valueOf(rdAppDisPrice.getDprice()));
                    break;
                case "package":
                    disPackage.setLowPrice(BigDecimal.valueOf(rdAppDisPrice.getLowprice()));
                    disPackage.setHighPrice(BigDecimal.valueOf(rdAppDisPrice.getPrice()));
                    break;
                case "month":
                    disPackage.setLowPrice(BigDecimal.valueOf(rdAppDisPrice.getLowmprice()));
                    disPackage.setHighPrice(BigDecimal.valueOf(rdAppDisPrice.getMprice()));
                    break;
            }

            return disPackage;
        } else if (userResource instanceof UserCaeApp) {
            CaeAppDisPriceManager caeAppDisPriceManager = SpringContextHelper.getBean(CaeAppDisPriceManager.class);
            CaeAppManager caeAppManager = SpringContextHelper.getBean(CaeAppManager.class);

            UserCaeApp target = (UserCaeApp) userResource;
            // Only the demand column is priced for these apps. Package and month return null, so
            // commitIncome and commitDrawback book nothing for them when an external order exists.
            CaeApp caeApp = caeAppManager.getById(target.getAppId());
            CaeAppDisPrice caeAppDisPrice = null;
            List<CaeAppDisPrice> caeAppDisPrices = caeAppDisPriceManager.getByFilter("appId#EQUAL#" + caeApp.getId() + "_&_groupId#EQUAL#" + salesGroup.getId());
            if (caeAppDisPrices.size() == 0) {
                logger.warn("{} 未配置分销费用！", caeApp.getName());
                return null;
            }

            caeAppDisPrice = caeAppDisPrices.get(0);

            disPackage.setScale(BigDecimal.valueOf(caeAppDisPrice.getScale()));

            switch (billType) {
                case "demand":
                    disPackage.setLowPrice(BigDecimal.valueOf(caeAppDisPrice.getLowdprice()));
                    disPackage.setHighPrice(BigDecimal.valueOf(caeAppDisPrice.getDprice()));
                    break;
                case "package":
                    return null;
                case "month":
                    return null;
            }

            return disPackage;
        } else if (userResource instanceof GroupAccount) {
            UserPackageManager userPackageManager = SpringContextHelper.getBean(UserPackageManager.class);
            UserDisPriceManager userDisPriceManager = SpringContextHelper.getBean(UserDisPriceManager.class);

            GroupAccount target = (GroupAccount) userResource;
            // Group user-count packages are priced by the package id stored on the group account,
            // matched against the accountId column of the price rows together with the sales
            // group.
            UserPackage userPackage = userPackageManager.getById(target.getUserPackageId());
            UserDisPrice userDisPrice = null;
            List<UserDisPrice> userDisPrices = userDisPriceManager.getByFilter("accountId#EQUAL#" + target.getUserPackageId() + "_&_groupId#EQUAL#" + salesGroup.getId());
            if (userDisPrices.size() == 0) {
                logger.warn("{} 未配置分销费用！", userPackage.getName());
                return null;
            }

            userDisPrice = userDisPrices.get(0);

            disPackage.setScale(BigDecimal.valueOf(userDisPrice.getScale()));
            switch (billType) {
                case "demand":
                    disPackage.setLowPrice(BigDecimal.valueOf(userDisPrice.getLowdprice()));
                    disPackage.setHighPrice(BigDecimal.valueOf(userDisPrice.getDprice()));
                    break;
                case "package":
                    disPackage.setLowPrice(BigDecimal.valueOf(userDisPrice.getLowprice()));
                    disPackage.setHighPrice(BigDecimal.valueOf(userDisPrice.getPrice()));
                    break;
                case "month":
                    disPackage.setLowPrice(BigDecimal.valueOf(userDisPrice.getLowmprice()));
                    disPackage.setHighPrice(BigDecimal.valueOf(userDisPrice.getMprice()));
                    break;
            }

            return disPackage;
        } else if (userResource instanceof UserDisk) {
            DiskPackageManager diskPackageManager = SpringContextHelper.getBean(DiskPackageManager.class);
            DiskDisPriceManager diskDisPriceManager = SpringContextHelper.getBean(DiskDisPriceManager.class);

            UserDisk target = (UserDisk) userResource;
            // User disks and group disks share the disk catalogue and price table, keyed by the
            // disk package id, so the same rates apply to both.
            DiskPackage diskPackage = diskPackageManager.getById(target.getDiskPackageId());
            DiskDisPrice diskDisPrice = null;
            List<DiskDisPrice> diskDisPrices = diskDisPriceManager.getByFilter("diskId#EQUAL#" + diskPackage.getId() + "_&_groupId#EQUAL#" + salesGroup.getId());
            if (diskDisPrices.size() == 0) {
                logger.warn("{} 未配置分销费用！", diskPackage.getName());
                return null;
            }

            diskDisPrice = diskDisPrices.get(0);

            disPackage.setScale(BigDecimal.valueOf(diskDisPrice.getScale()));
            switch (billType) {
                case "demand":
                    disPackage.setLowPrice(BigDecimal.valueOf(diskDisPrice.getLowdprice()));
                    disPackage.setHighPrice(BigDecimal.valueOf(diskDisPrice.getDprice()));
                    break;
                case "package":
                    disPackage.setLowPrice(BigDecimal.valueOf(diskDisPrice.getLowprice()));
                    disPackage.setHighPrice(BigDecimal.valueOf(diskDisPrice.getPrice()));
                    break;
                case "month":
                    disPackage.setLowPrice(BigDecimal.valueOf(diskDisPrice.getLowmprice()));
                    disPackage.setHighPrice(BigDecimal.valueOf(diskDisPrice.getMprice()));
                    break;
            }

            return disPackage;
        } else if (userResource instanceof GroupDisk) {
            DiskPackageManager diskPackageManager = SpringContextHelper.getBean(DiskPackageManager.class);
            DiskDisPriceManager diskDisPriceManager = SpringContextHelper.getBean(DiskDisPriceManager.class);

            GroupDisk target = (GroupDisk) userResource;
            DiskPackage diskPackage = diskPackageManager.getById(target.getDiskPackageId());
            DiskDisPrice diskDisPrice = null;
            List<DiskDisPrice> diskDisPrices = diskDisPriceManager.getByFilter("diskId#EQUAL#" + diskPackage.getId() + "_&_groupId#EQUAL#" + salesGroup.getId());
            if (diskDisPrices.size() == 0) {
                logger.warn("{} 未配置分销费用！", diskPackage.getName());
                return null;
            }

            diskDisPrice = diskDisPrices.get(0);

            disPackage.setScale(BigDecimal.valueOf(diskDisPrice.getScale()));
            switch (billType) {
                case "demand":
                    disPackage.setLowPrice(BigDecimal.valueOf(diskDisPrice.getLowdprice()));
                    disPackage.setHighPrice(BigDecimal.valueOf(diskDisPrice.getDprice()));
                    break;
                case "package":
                    disPackage.setLowPrice(BigDecimal.valueOf(diskDisPrice.getLowprice()));
                    disPackage.setHighPrice(BigDecimal.valueOf(diskDisPrice.getPrice()));
                    break;
                case "month":
                    disPackage.setLowPrice(BigDecimal.valueOf(diskDisPrice.getLowmprice()));
                    disPackage.setHighPrice(BigDecimal.valueOf(diskDisPrice.getMprice()));
                    break;
            }

            return disPackage;
        }
        else if (userResource instanceof UserLocalDisk) {
            LocalDiskPackageManager localDiskPackageManager = SpringContextHelper.getBean(LocalDiskPackageManager.class);
            LocalDiskDisPriceManager localDiskDisPriceManager = SpringContextHelper.getBean(LocalDiskDisPriceManager.class);

            UserLocalDisk target = (UserLocalDisk) userResource;
            // Local disks have their own package catalogue and price table. The price rows are
            // still filtered on a column named diskId, here holding the local disk package id.
            LocalDiskPackage localDiskPackage = localDiskPackageManager.getById(target.getLocalDiskPackageId());
            LocalDiskDisPrice localDiskDisPrice = null;
            List<LocalDiskDisPrice> localDiskDisPrices = localDiskDisPriceManager.getByFilter("diskId#EQUAL#" + localDiskPackage.getId() + "_&_groupId#EQUAL#" + salesGroup.getId());
            if (localDiskDisPrices.size() == 0) {
                logger.warn("{} 未配置分销费用！", localDiskPackage.getName());
                return null;
            }

            localDiskDisPrice = localDiskDisPrices.get(0);

            disPackage.setScale(BigDecimal.valueOf(localDiskDisPrice.getScale()));
            switch (billType) {
                case "demand":
                    disPackage.setLowPrice(BigDecimal.valueOf(localDiskDisPrice.getLowdprice()));
                    disPackage.setHighPrice(BigDecimal.valueOf(localDiskDisPrice.getDprice()));
                    break;
                case "package":
                    disPackage.setLowPrice(BigDecimal.valueOf(localDiskDisPrice.getLowprice()));
                    disPackage.setHighPrice(BigDecimal.valueOf(localDiskDisPrice.getPrice()));
                    break;
                case "month":
                    disPackage.setLowPrice(BigDecimal.valueOf(localDiskDisPrice.getLowmprice()));
                    disPackage.setHighPrice(BigDecimal.valueOf(localDiskDisPrice.getMprice()));
                    break;
            }

            return disPackage;
        }
        else if (userResource instanceof UserBind) {
            BindPackageManager bindPackageManager = SpringContextHelper.getBean(BindPackageManager.class);
            BindDisPriceManager bindDisPriceManager = SpringContextHelper.getBean(BindDisPriceManager.class);

            UserBind target = (UserBind) userResource;
            // Bind packages are priced by bind package id with the same flat demand, package and
            // month columns.
            BindPackage bindPackage = bindPackageManager.getById(target.getBindPackageId());
            BindDisPrice bindDisPrice = null;
            List<BindDisPrice> bindDisPrices = bindDisPriceManager.getByFilter("bindId#EQUAL#" + bindPackage.getId() + "_&_groupId#EQUAL#" + salesGroup.getId());
            if (bindDisPrices.size() == 0) {
                logger.warn("{} 未配置分销费用！", bindPackage.getName());
                return null;
            }

            bindDisPrice = bindDisPrices.get(0);

            disPackage.setScale(BigDecimal.valueOf(bindDisPrice.getScale()));
            switch (billType) {
                case "demand":
                    disPackage.setLowPrice(BigDecimal.valueOf(bindDisPrice.getLowdprice()));
                    disPackage.setHighPrice(BigDecimal.valueOf(bindDisPrice.getDprice()));
                    break;
                case "package":
                    disPackage.setLowPrice(BigDecimal.valueOf(bindDisPrice.getLowprice()));
                    disPackage.setHighPrice(BigDecimal.valueOf(bindDisPrice.getPrice()));
                    break;
                case "month":
                    disPackage.setLowPrice(BigDecimal.valueOf(bindDisPrice.getLowmprice()));
                    disPackage.setHighPrice(BigDecimal.valueOf(bindDisPrice.getMprice()));
                    break;
            }

            return disPackage;
        }
        else if (userResource instanceof UserPhysicsServer) {
            AppServerModelDisPriceManager appServerModelDisPriceManager = SpringContextHelper.getBean(AppServerModelDisPriceManager.class);
            PhysicsServerManager physicsServerManager = SpringContextHelper.getBean(PhysicsServerManager.class);
            AppServerModelManager appServerModelManager = SpringContextHelper.getBean(AppServerModelManager.class);

            UserPhysicsServer target = (UserPhysicsServer) userResource;
            // The user physics-server record stores the machine's id in its appServerId field. The
            // machine must carry a model id; otherwise its host name is logged and null is
            // returned. Pricing then uses the app-server model price table with the same per-core
            // formula as VMs.
            PhysicsServer physicsServer = physicsServerManager.getById(target.getAppServerId());
            if (physicsServer.getModelId() == null) {
                logger.warn("{} 物理服务器未发现关联的型号！", physicsServer.getHostName());
                return null;
            }

            AppServerModel appServerModel = appServerModelManager.getById(physicsServer.getModelId());
            AppServerModelDisPrice appServerModelDisPrice = null;
            List<AppServerModelDisPrice> appServerModelDisPrices = appServerModelDisPriceManager.getByFilter("appServerModelId#EQUAL#" + appServerModel.getId() + "_&_groupId#EQUAL#" + salesGroup.getId());
            if (appServerModelDisPrices.size() == 0) {
                logger.warn("{} 未配置分销费用！", appServerModel.getName());
                return null;
            }

            appServerModelDisPrice = appServerModelDisPrices.get(0);

            disPackage.setScale(BigDecimal.valueOf(appServerModelDisPrice.getScale()));

            BigDecimal cpuCore = BigDecimal.valueOf(appServerModel.getCpuCore());
            BigDecimal gpuCore = BigDecimal.valueOf(appServerModel.getGpuNum());

            switch (billType) {
                case "demand":
                    disPackage.setLowPrice(cpuCore.multiply(BigDecimal.valueOf(appServerModelDisPrice.getLowcpuDprice())).add(gpuCore.multiply(BigDecimal.valueOf(appServerModelDisPrice.getLowgpuDprice()))));
                    disPackage.setHighPrice(cpuCore.multiply(BigDecimal.valueOf(appServerModelDisPrice.getCpuDprice())).add(gpuCore.multiply(BigDecimal.valueOf(appServerModelDisPrice.getGpuDprice()))));
                    break;
                case "package":
                    disPackage.setLowPrice(cpuCore.multiply(BigDecimal.valueOf(appServerModelDisPrice.getLowcpuPrice())).add(gpuCore.multiply(BigDecimal.valueOf(appServerModelDisPrice.getLowgpuPrice()))));
                    disPackage.setHighPrice(cpuCore.multiply(BigDecimal.valueOf(appServerModelDisPrice.getCpuPrice())).add(gpuCore.multiply(BigDecimal.valueOf(appServerModelDisPrice.getGpuPrice()))));
                    break;
                case "month":
                    disPackage.setLowPrice(cpuCore.multiply(BigDecimal.valueOf(appServerModelDisPrice.getLowcpuMprice())).add(gpuCore.multiply(BigDecimal.valueOf(appServerModelDisPrice.getLowgpuMprice()))));
                    disPackage.setHighPrice(cpuCore.multiply(BigDecimal.valueOf(appServerModelDisPrice.getCpuMprice())).add(gpuCore.multiply(BigDecimal.valueOf(appServerModelDisPrice.getGpuMprice()))));
                    break;
            }
            return disPackage;
        }
        else if (userResource instanceof UserAppServer) {
            AppServerModelDisPriceManager appServerModelDisPriceManager = SpringContextHelper.getBean(AppServerModelDisPriceManager.class);
            AppServerManager appServerManager = SpringContextHelper.getBean(AppServerManager.class);
            AppServerModelManager appServerModelManager = SpringContextHelper.getBean(AppServerModelManager.class);

            UserAppServer target = (UserAppServer) userResource;
            // App servers use the same model-based, per-core pricing as physics servers, but load
            // the machine from the app-server catalogue. An app server without a model id is
            // logged by name and returns null.
            AppServer appServer = appServerManager.getById(target.getAppServerId());
            if (appServer.getModelId() == null) {
                logger.warn("{} 物理服务器未发现关联的型号！", appServer.getName());
                return null;
            }

            AppServerModel appServerModel = appServerModelManager.getById(appServer.getModelId());
            AppServerModelDisPrice appServerModelDisPrice = null;
            List<AppServerModelDisPrice> appServerModelDisPrices = appServerModelDisPriceManager.getByFilter("appServerModelId#EQUAL#" + appServerModel.getId() + "_&_groupId#EQUAL#" + salesGroup.getId());
            if (appServerModelDisPrices.size() == 0) {
                logger.warn("{} 未配置分销费用！", appServerModel.getName());
                return null;
            }

            appServerModelDisPrice = appServerModelDisPrices.get(0);

            disPackage.setScale(BigDecimal.valueOf(appServerModelDisPrice.getScale()));

            BigDecimal cpuCore = BigDecimal.valueOf(appServerModel.getCpuCore());
            BigDecimal gpuCore = BigDecimal.valueOf(appServerModel.getGpuNum());

            switch (billType) {
                case "demand":
                    disPackage.setLowPrice(cpuCore.multiply(BigDecimal.valueOf(appServerModelDisPrice.getLowcpuDprice())).add(gpuCore.multiply(BigDecimal.valueOf(appServerModelDisPrice.getLowgpuDprice()))));
                    disPackage.setHighPrice(cpuCore.multiply(BigDecimal.valueOf(appServerModelDisPrice.getCpuDprice())).add(gpuCore.multiply(BigDecimal.valueOf(appServerModelDisPrice.getGpuDprice()))));
                    break;
                case "package":
                    disPackage.setLowPrice(cpuCore.multiply(BigDecimal.valueOf(appServerModelDisPrice.getLowcpuPrice())).add(gpuCore.multiply(BigDecimal.valueOf(appServerModelDisPrice.getLowgpuPrice()))));
                    disPackage.setHighPrice(cpuCore.multiply(BigDecimal.valueOf(appServerModelDisPrice.getCpuPrice())).add(gpuCore.multiply(BigDecimal.valueOf(appServerModelDisPrice.getGpuPrice()))));
                    break;
                case "month":
                    disPackage.setLowPrice(cpuCore.multiply(BigDecimal.valueOf(appServerModelDisPrice.getLowcpuMprice())).add(gpuCore.multiply(BigDecimal.valueOf(appServerModelDisPrice.getLowgpuMprice()))));
                    disPackage.setHighPrice(cpuCore.multiply(BigDecimal.valueOf(appServerModelDisPrice.getCpuMprice())).add(gpuCore.multiply(BigDecimal.valueOf(appServerModelDisPrice.getGpuMprice()))));
                    break;
            }
            return disPackage;
        }


        else if (userResource instanceof GroupAccount) {
            UserDisPriceManager userDisPriceManager = SpringContextHelper.getBean(UserDisPriceManager.class);
            UserPackageManager userPackageManager = SpringContextHelper.getBean(UserPackageManager.class);

            GroupAccount target = (GroupAccount) userResource;
            UserPackage userPackage = userPackageManager.getById(target.getUserPackageId());
            UserDisPrice userDisPrice = null;
            List<UserDisPrice> userDisPrices = userDisPriceManager.getByFilter("accountId#EQUAL#" + userPackage.getId() + "_&_groupId#EQUAL#" + salesGroup.getId());
            if (userDisPrices.size() == 0) {
                logger.warn("{} 未配置分销费用！", userPackage.getName());
                return null;
            }

            userDisPrice = userDisPrices.get(0);

            disPackage.setScale(BigDecimal.valueOf(userDisPrice.getScale()));
            switch (billType) {
                case "demand":
                    disPackage.setLowPrice(BigDecimal.valueOf(userDisPrice.getLowdprice()));
                    disPackage.setHighPrice(BigDecimal.valueOf(userDisPrice.getDprice()));
                    break;
                case "package":
                    disPackage.setLowPrice(BigDecimal.valueOf(userDisPrice.getLowprice()));
                    disPackage.setHighPrice(BigDecimal.valueOf(userDisPrice.getPrice()));
                    break;
                case "month":
                    disPackage.setLowPrice(BigDecimal.valueOf(userDisPrice.getLowmprice()));
                    disPackage.setHighPrice(BigDecimal.valueOf(userDisPrice.getMprice()));
                    break;
            }

            return disPackage;
        }
        else if (userResource instanceof GroupLink) {
            LinkDisPriceManager linkDisPriceManager = SpringContextHelper.getBean(LinkDisPriceManager.class);
            LinkPackageManager linkPackageManager = SpringContextHelper.getBean(LinkPackageManager.class);

            GroupLink target = (GroupLink) userResource;
            // Link packages are priced by link package id and the sales group, with flat demand,
            // package and month columns.
            LinkPackage linkPackage = linkPackageManager.getById(target.getLinkPackageId());
            LinkDisPrice linkDisPrice = null;
            List<LinkDisPrice> linkDisPrices = linkDisPriceManager.getByFilter("linkId#EQUAL#" + linkPackage.getId() + "_&_groupId#EQUAL#" + salesGroup.getId());
            if (linkDisPrices.size() == 0) {
                logger.warn("{} 未配置分销费用！", linkPackage.getName());
                return null;
            }

            linkDisPrice = linkDisPrices.get(0);

            disPackage.setScale(BigDecimal.valueOf(linkDisPrice.getScale()));
            switch (billType) {
                case "demand":
                    disPackage.setLowPrice(BigDecimal.valueOf(linkDisPrice.getLowdprice()));
                    disPackage.setHighPrice(BigDecimal.valueOf(linkDisPrice.getDprice()));
                    break;
                case "package":
                    disPackage.setLowPrice(BigDecimal.valueOf(linkDisPrice.getLowprice()));
                    disPackage.setHighPrice(BigDecimal.valueOf(linkDisPrice.getPrice()));
                    break;
                case "month":
                    disPackage.setLowPrice(BigDecimal.valueOf(linkDisPrice.getLowmprice()));
                    disPackage.setHighPrice(BigDecimal.valueOf(linkDisPrice.getMprice()));
                    break;
            }

            return disPackage;
        }
        else if (userResource instanceof GroupOptimize) {
            OptimizeDisPriceManager optimizeDisPriceManager = SpringContextHelper.getBean(OptimizeDisPriceManager.class);
            OptimizePackageManager optimizePackageManager = SpringContextHelper.getBean(OptimizePackageManager.class);

            GroupOptimize target = (GroupOptimize) userResource;
            // Optimize packages follow the same flat-rate lookup, keyed by optimize package id and
            // the sales group.
            OptimizePackage optimizePackage = optimizePackageManager.getById(target.getOptimizePackageId());
            OptimizeDisPrice optimizeDisPrice = null;
            List<OptimizeDisPrice> optimizeDisPrices = optimizeDisPriceManager.getByFilter("optimizeId#EQUAL#" + optimizePackage.getId() + "_&_groupId#EQUAL#" + salesGroup.getId());
            if (optimizeDisPrices.size() == 0) {
                logger.warn("{} 未配置分销费用！", optimizePackage.getName());
                return null;
            }

            optimizeDisPrice = optimizeDisPrices.get(0);

            disPackage.setScale(BigDecimal.valueOf(optimizeDisPrice.getScale()));
            switch (billType) {
                case "demand":
                    disPackage.setLowPrice(BigDecimal.valueOf(optimizeDisPrice.getLowdprice()));
                    disPackage.setHighPrice(BigDecimal.valueOf(optimizeDisPrice.getDprice()));
                    break;
                case "package":
                    disPackage.setLowPrice(BigDecimal.valueOf(optimizeDisPrice.getLowprice()));
                    disPackage.setHighPrice(BigDecimal.valueOf(optimizeDisPrice.getPrice()));
                    break;
                case "month":
                    disPackage.setLowPrice(BigDecimal.valueOf(optimizeDisPrice.getLowmprice()));
                    disPackage.setHighPrice(BigDecimal.valueOf(optimizeDisPrice.getMprice()));
                    break;
            }

            return disPackage;
        }

        // Reached for resource types with no pricing branch. Both commit methods treat this like a
        // missing price and book nothing when an external order exists.
        return null;
    }

    /**
     * Builds the unsaved ledger template that every entry of one commit call is written from.
     * Common fields are set first: the external order id, the current month, a start-to-end
     * time-range text and the creation time. Each resource branch then adds the group and user
     * names, a fixed product code and label, the user-resource and catalogue ids, a display name
     * and a bill-type label. Resource types without a branch here, including group links and group
     * optimize packages, return null.
     */
    private DisWaterBills getDisWaterBills(Object userResource, String billType, DateTime startTime, DateTime endTime, ExternalOrder externalOrder) {
        UserManager userManager = SpringContextHelper.getBean(UserManager.class);
        GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);

        DisWaterBills disWaterBills = new DisWaterBills();
        // An empty string, not null, marks resources sold without an external order in the ledger.
        if (externalOrder != null) {
            disWaterBills.setExternalOrderId(externalOrder.getId());
        }
        else
        {
            disWaterBills.setExternalOrderId("");
        }

        // The period comes from the clock at call time, not from startTime. A range that crosses a
        // month boundary is therefore filed under the month in which the commit runs.
        disWaterBills.setPeriod(DateUtil.formatDate(new Date(), "yyyy-MM"));
        // Both ends are formatted to the second and joined with a fixed separator. The result is
        // display text only and is never parsed back in this class.
        disWaterBills.setTimerange(DateUtil.formatDate(startTime.toDate(), "yyyy-MM-dd HH:mm:ss") + " 到 " + DateUtil.formatDate(endTime.toDate(), "yyyy-MM-dd HH:mm:ss"));
        disWaterBills.setCreateTime(new Date());

        if (userResource instanceof UserVm) {

            VirtualMachineManager virtualMachineManager = SpringContextHelper.getBean(VirtualMachineManager.class);

            UserVm target = (UserVm) userResource;
            VirtualMachine virtualMachine = virtualMachineManager.getById(target.getVmId());
            // User-owned resources take the group name from the owning user's group, so the user
            // must exist and carry a group id.
            User user = userManager.getById(target.getUserId());
            Group group = groupManager.getById(user.getGroupId());
            disWaterBills.setGroupName(group.getName());
            disWaterBills.setUserName(user.getUsername());
            disWaterBills.setUserId(user.getId());
            disWaterBills.setProductCode("PRO03");
            disWaterBills.setProductName("共享云工作站");
            disWaterBills.setProductType("共享云工作站");
            disWaterBills.setUserResourceId(target.getId());
            disWaterBills.setResourceId(target.getVmId());
            disWaterBills.setResourceName("共享云工作站：" + virtualMachine.getName());
            switch (billType) {
                case "demand":
                    disWaterBills.setBillType("按需计费");
                    break;
                case "package":
                    disWaterBills.setBillType("包年包月");
                    break;
                case "month":
                    disWaterBills.setBillType("连续包月");
                    break;
            }

            return disWaterBills;
        } else if (userResource instanceof UserApp) {
            RdAppManager rdAppManager = SpringContextHelper.getBean(RdAppManager.class);

            UserApp target = (UserApp) userResource;
            RdApp rdApp = rdAppManager.getById(target.getAppId());
            User user = userManager.getById(target.getUserId());
            Group group = groupManager.getById(user.getGroupId());
            disWaterBills.setGroupName(group.getName());
            disWaterBills.setUserName(user.getUsername());
            disWaterBills.setUserId(user.getId());
            disWaterBills.setProductCode("PRO01");
            disWaterBills.setProductName("远程WiseOS应用");
            disWaterBills.setProductType("远程WiseOS应用");
            disWaterBills.setUserResourceId(target.getId());
            disWaterBills.setResourceId(target.getAppId());
            disWaterBills.setResourceName("远程WiseOS应用：" + rdApp.getName());
            switch (billType) {
                case "demand":
                    disWaterBills.setBillType("按需计费");
                    break;
                case "package":
                    disWaterBills.setBillType("包年包月");
                    break;
                case "month":
                    disWaterBills.setBillType("连续包月");
                    break;
            }
            return disWaterBills;
        } else if (userResource instanceof GroupAccount) {
            UserPackageManager userPackageManager = SpringContextHelper.getBean(UserPackageManager.class);

            // Group accounts have no single user, so user name and id are empty strings, and the
            // display name uses the group name. Package and month map to the same purchase label
            // here, unlike the other branches, which give month its own label.
            GroupAccount target = (GroupAccount) userResource;
            UserPackage userPackage = userPackageManager.getById(target.getUserPackageId());
            Group group = groupManager.getById(target.getGroupId());
            disWaterBills.setGroupName(group.getName());
            disWaterBills.setUserName("");
            disWaterBills.setUserId("");
            disWaterBills.setProductCode("PRO11");
            disWaterBills.setProductName("用户数订阅");
            disWaterBills.setProductType("用户数订阅");
            disWaterBills.setUserResourceId(target.getId());
            disWaterBills.setResourceId(target.getUserPackageId());
            disWaterBills.setResourceName("用户数订阅：" + group.getName());

            switch (billType) {
                case "demand":
                    disWaterBills.setBillType("按需购买");
                    break;
                case "package":
                    disWaterBills.setBillType("打包购买");
                    break;
                case "month":
                    disWaterBills.setBillType("打包购买");
                    break;
            }

            return disWaterBills;
        } else if (userResource instanceof UserCaeApp) {
            CaeAppManager caeAppManager = SpringContextHelper.getBean(CaeAppManager.class);

            UserCaeApp target = (UserCaeApp) userResource;
            CaeApp caeApp = caeAppManager.getById(target.getAppId());
            User user = userManager.getById(target.getUserId());
            Group group = groupManager.getById(user.getGroupId());
            disWaterBills.setGroupName(group.getName());
            disWaterBills.setUserName(user.getUsername());
            disWaterBills.setUserId(user.getId());
            disWaterBills.setProductCode("PRO02");
            disWaterBills.setProductName("远程ParaOS应用");
            disWaterBills.setProductType("远程ParaOS应用");
            disWaterBills.setUserResourceId(target.getId());
            disWaterBills.setResourceId(target.getAppId());
            disWaterBills.setResourceName("远程ParaOS应用：" + caeApp.getName());

            switch (billType) {
                case "demand":
                    disWaterBills.setBillType("按需计费");
                    break;
                case "package":
                    // As in getDisPrice, package and month return null for these apps instead of a
                    // template.
                    return null;
                case "month":
                    return null;
            }

            return disWaterBills;
        } else if (userResource instanceof UserDisk) {
            DiskPackageManager diskPackageManager = SpringContextHelper.getBean(DiskPackageManager.class);

            UserDisk target = (UserDisk) userResource;
            DiskPackage diskPackage = diskPackageManager.getById(target.getDiskPackageId());
            User user = userManager.getById(target.getUserId());
            Group group = groupManager.getById(user.getGroupId());
            disWaterBills.setGroupName(group.getName());
            disWaterBills.setUserName(user.getUsername());
            disWaterBills.setUserId(user.getId());
            disWaterBills.setProductCode("PRO06");
            disWaterBills.setProductName("区块链网盘");
            disWaterBills.setProductType("区块链网盘");
            disWaterBills.setUserResourceId(target.getId());
            disWaterBills.setResourceId(target.getDiskPackageId());
            disWaterBills.setResourceName("区块链网盘：" + diskPackage.getName());
            switch (billType) {
                case "demand":
                    disWaterBills.setBillType("按需计费");
                    break;
                case "package":
                    disWaterBills.setBillType("包年包月");
                    break;
                case "month":
                    disWaterBills.setBillType("连续包月");
                    break;
            }

            return disWaterBills;
        } else if (userResource instanceof GroupDisk) {
            DiskPackageManager diskPackageManager = SpringContextHelper.getBean(DiskPackageManager.class);

            // Group disks take the group straight from the resource and leave user name and id
            // null, unlike group accounts, which use empty strings.
            GroupDisk target = (GroupDisk) userResource;
            DiskPackage diskPackage = diskPackageManager.getById(target.getDiskPackageId());
            Group group = groupManager.getById(target.getGroupId());
            disWaterBills.setGroupName(group.getName());
            disWaterBills.setUserName(null);
            disWaterBills.setUserId(null);
            disWaterBills.setProductCode("PRO06");
            disWaterBills.setProductName("区块链网盘");
            disWaterBills.setProductType("区块链网盘");
            disWaterBills.setUserResourceId(target.getId());
            disWaterBills.setResourceId(target.getDiskPackageId());
            disWaterBills.setResourceName("区块链网盘：" + diskPackage.getName());
            switch (billType) {
                case "demand":
                    disWaterBills.setBillType("按需计费");
                    break;
                case "package":
                    disWaterBills.setBillType("包年包月");
                    break;
                case "month":
                    disWaterBills.setBillType("连续包月");
                    break;
            }

            return disWaterBills;
        } else if (userResource instanceof UserLocalDisk) {
            LocalDiskPackageManager localDiskPackageManager = SpringContextHelper.getBean(LocalDiskPackageManager.class);

            UserLocalDisk target = (UserLocalDisk) userResource;
            LocalDiskPackage localDiskPackage = localDiskPackageManager.getById(target.getLocalDiskPackageId());
            User user = userManager.getById(target.getUserId());
            Group group = groupManager.getById(user.getGroupId());
            disWaterBills.setGroupName(group.getName());
            disWaterBills.setUserName(user.getUsername());
            disWaterBills.setUserId(user.getId());
            disWaterBills.setProductCode("PRO09");
            disWaterBills.setProductName("本地磁盘包");
            disWaterBills.setProductType("本地磁盘包");
            disWaterBills.setUserResourceId(target.getId());
            disWaterBills.setResourceId(target.getLocalDiskPackageId());
            disWaterBills.setResourceName("本地磁盘包：" + localDiskPackage.getName());
            switch (billType) {
                case "demand":
                    disWaterBills.setBillType("按需计费");
                    break;
                case "package":
                    disWaterBills.setBillType("包年包月");
                    break;
                case "month":
                    disWaterBills.setBillType("连续包月");
                    break;
            }

            return disWaterBills;
        }
        else if (userResource instanceof UserBind) {
            BindPackageManager bindPackageManager = SpringContextHelper.getBean(BindPackageManager.class);

            UserBind target = (UserBind) userResource;
            BindPackage bindPackage = bindPackageManager.getById(target.getBindPackageId());
            User user = userManager.getById(target.getUserId());
            Group group = groupManager.getById(user.getGroupId());
            disWaterBills.setGroupName(group.getName());
            disWaterBills.setUserName(user.getUsername());
            disWaterBills.setUserId(user.getId());
            disWaterBills.setProductCode("PRO10");
            disWaterBills.setProductName("网络带宽包");
            disWaterBills.setProductType("网络带宽包");
            disWaterBills.setUserResourceId(target.getId());
            disWaterBills.setResourceId(target.getBindPackageId());
            disWaterBills.setResourceName("网络带宽包：" + bindPackage.getName());
            switch (billType) {
                case "demand":
                    disWaterBills.setBillType("按需计费");
                    break;
                case "package":
                    disWaterBills.setBillType("包年包月");
                    break;
                case "month":
                    disWaterBills.setBillType("连续包月");
                    break;
            }

            return disWaterBills;
        }
        else if (userResource instanceof UserPhysicsServer) {
            PhysicsServerManager physicsServerManager = SpringContextHelper.getBean(PhysicsServerManager.class);

            UserPhysicsServer target = (UserPhysicsServer) userResource;
            // The physics-server record keeps the machine id in appServerId. The display name uses
            // the machine's host name rather than a catalogue name.
            PhysicsServer physicsServer = physicsServerManager.getById(target.getAppServerId());
            User user = userManager.getById(target.getUserId());
            Group group = groupManager.getById(user.getGroupId());
            disWaterBills.setGroupName(group.getName());
            disWaterBills.setUserName(user.getUsername());
            disWaterBills.setUserId(user.getId());
            disWaterBills.setProductCode("PRO08");
            disWaterBills.setProductName("物理云工作站");
            disWaterBills.setProductType("物理云工作站");
            disWaterBills.setUserResourceId(target.getId());
            disWaterBills.setResourceId(target.getAppServerId());
            disWaterBills.setResourceName("物理云工作站：" + physicsServer.getHostName());
            switch (billType) {
                case "demand":
                    disWaterBills.setBillType("按需计费");
                    break;
                case "package":
                    disWaterBills.setBillType("包年包月");
                    break;
                case "month":
                    disWaterBills.setBillType("连续包月");
                    break;
            }

            return disWaterBills;
        }
        else if (userResource instanceof UserAppServer) {
            AppServerManager appServerManager = SpringContextHelper.getBean(AppServerManager.class);

            UserAppServer target = (UserAppServer) userResource;
            AppServer appServer = appServerManager.getById(target.getAppServerId());
            User user = userManager.getById(target.getUserId());
            Group group = groupManager.getById(user.getGroupId());
            disWaterBills.setGroupName(group.getName());
            disWaterBills.setUserName(user.getUsername());
            disWaterBills.setUserId(user.getId());
            disWaterBills.setProductCode("PRO04");
            disWaterBills.setProductName("应用服务器");
            disWaterBills.setProductType("应用服务器");
            disWaterBills.setUserResourceId(target.getId());
            disWaterBills.setResourceId(target.getAppServerId());
            disWaterBills.setResourceName("应用服务器：" + appServer.getName());
            switch (billType) {
                case "demand":
                    disWaterBills.setBillType("按需计费");
                    break;
                case "package":
                    disWaterBills.setBillType("包年包月");
                    break;
                case "month":
                    disWaterBills.setBillType("连续包月");
                    break;
            }

            return disWaterBills;
        }

        // Returned for any resource type without a branch above.
        return null;
    }

    /**
     * Books a refund against platform and sales income, the reverse of commitIncome. money is the
     * amount being returned. lastResourcePrice picks the band by comparison with the distribution
     * low and high prices. resourcePrice appears only in the remark text. Without an external
     * order, the whole amount comes out of platform income as one spend entry. With one, the split
     * depends on the band, and nothing is booked when getDisPrice finds no price. Each income
     * balance is read, adjusted in BigDecimal, rounded half-up to cents and saved in turn.
     */
    public void commitDrawback(BigDecimal lastResourcePrice, BigDecimal resourcePrice, Object userResource, String billType, DateTime startTime, DateTime endTime, BigDecimal money) {
        IncomeManager incomeManager = SpringContextHelper.getBean(IncomeManager.class);
        UserManager userManager = SpringContextHelper.getBean(UserManager.class);
        GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
        DisWaterBillsManager disWaterBillsManager = SpringContextHelper.getBean(DisWaterBillsManager.class);
        //region 收入
        Income companyIncome = incomeManager.getCloudIncome();

        // The external order and ledger template are resolved before branching. Every entry below
        // is this same template object: its id is cleared, and its target, type, amount and text
        // are overwritten before each save.
        ExternalOrder externalOrder = getExternalOrder(userResource);
        DisWaterBills commonDisWaterBills = getDisWaterBills(userResource, billType, startTime, endTime, externalOrder);

        //外部订单
        if (externalOrder != null) {
            // The sales user named on the order decides the sales group. The group and the user
            // each get their own income record from getSalesIncome, and getDisPrice is asked for
            // that group's prices.
            User salesUser = userManager.getById(externalOrder.getSales());
            Group salesGroup = groupManager.getById(salesUser.getGroupId());
            Income salesGroupIncome = incomeManager.getSalesIncome(salesGroup.getId());
            Income salesIncome = incomeManager.getSalesIncome(salesUser.getId());

            DisPackage thredPrice = getDisPrice(userResource, billType, salesGroup, startTime, endTime, externalOrder);
            if (thredPrice != null) {
                //低于底价
                if (lastResourcePrice.doubleValue() < thredPrice.getLowPrice().doubleValue()) {
                    // Below the floor the refund is halved: the platform gives up half, and the
                    // sales group and the sales user are each credited that same half. Example:
                    // money 10.00 gives a drawBack of 5.00, so platform −5.00, group +5.00 and
                    // user +5.00. Dividing by 2 always has a finite decimal result, so divide
                    // without a rounding mode cannot throw here.
                    BigDecimal drawBack = money.divide(BigDecimal.valueOf(2));
                    Double incomeMoney = BigDecimal.valueOf(companyIncome.getBalance()).subtract(drawBack).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    companyIncome.setBalance(incomeMoney);
                    companyIncome = incomeManager.saveOrUpdate(companyIncome);

                    DisWaterBills disWaterBills = commonDisWaterBills;
                    disWaterBills.setId(null);
                    disWaterBills.setSalesGroup(salesGroup.getName());
                    disWaterBills.setSales(salesUser.getUsername());
                    disWaterBills.setTargetId(companyIncome.getTargetId());
                    disWaterBills.setCtype("spend");
                    // The half is rounded to cents on its own for the entry, while the balance is
                    // rounded after subtracting the exact half. Example: money 0.05 gives a
                    // drawBack of 0.025, so the entry shows 0.03, and a balance of 100.00 becomes
                    // 99.975, stored as 99.98.
                    disWaterBills.setMoney(drawBack.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
                    disWaterBills.setDescri("[支出]：" + drawBack.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "元");
                    disWaterBills.setRemark("资源费用退回，新结算单价：" + resourcePrice.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "/每小时, 资源底价：" + thredPrice.getLowPrice().setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "/每小时！");

                    disWaterBills = disWaterBillsManager.saveOrUpdate(disWaterBills);
                    //endregion

                    //region 分销商
                    Double sincomeMoney = BigDecimal.valueOf(salesGroupIncome.getBalance()).add(drawBack).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    // The sales group's income record gets the same half added, and its entry is
                    // typed income, targeting that record's target id.
                    salesGroupIncome.setBalance(sincomeMoney);
                    salesGroupIncome = incomeManager.saveOrUpdate(salesGroupIncome);

                    DisWaterBills salesDisWaterBills = commonDisWaterBills;
                    salesDisWaterBills.setId(null);
                    salesDisWaterBills.setSalesGroup(salesGroup.getName());
                    salesDisWaterBills.setSales(salesUser.getUsername());
                    salesDisWaterBills.setTargetId(salesGroupIncome.getTargetId());
                    salesDisWaterBills.setCtype("income");
                    salesDisWaterBills.setMoney(drawBack.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
                    salesDisWaterBills.setDescri("[收入]：" + drawBack.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "元");
                    salesDisWaterBills.setRemark("资源补差费用退回，新结算单价：" + resourcePrice.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "/每小时, 资源底价：" + thredPrice.getLowPrice().setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "/每小时！");

                    salesDisWaterBills = disWaterBillsManager.saveOrUpdate(salesDisWaterBills);

                    // The sales user receives the same half again, on its own income record with
                    // its own income entry.
                    Double sincomeMoney2 = BigDecimal.valueOf(salesIncome.getBalance()).add(drawBack).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    salesIncome.setBalance(sincomeMoney2);
                    salesIncome = incomeManager.saveOrUpdate(salesIncome);

                    DisWaterBills salesDisWaterBills2 = commonDisWaterBills;
                    salesDisWaterBills2.setId(null);
                    salesDisWaterBills2.setSalesGroup(salesGroup.getName());
                    salesDisWaterBills2.setSales(salesUser.getUsername());
                    salesDisWaterBills2.setTargetId(salesIncome.getTargetId());
                    salesDisWaterBills2.setCtype("income");
                    salesDisWaterBills2.setMoney(drawBack.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
                    salesDisWaterBills2.setDescri("[收入]：" + drawBack.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "元");
                    salesDisWaterBills2.setRemark("资源补差费用退回，新结算单价：" + resourcePrice.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "/每小时, 资源底价：" + thredPrice.getLowPrice().setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "/每小时！");

                    salesDisWaterBills2 = disWaterBillsManager.saveOrUpdate(salesDisWaterBills2);
                } else if (lastResourcePrice.doubleValue() >= thredPrice.getHighPrice().doubleValue()) {

                    // At or above the high price the refund is split by scale: the platform
                    // returns money × (1 − scale), and the sales group and sales user each return
                    // money × scale. Example: money 20.00 with scale 0.25 gives platform −15.00,
                    // group −5.00 and user −5.00. The entry amount and the new balance are each
                    // rounded from the unrounded product.
                    Double spendMoney = money.multiply(BigDecimal.valueOf(1).subtract(thredPrice.getScale())).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    Double incomeMoney = BigDecimal.valueOf(companyIncome.getBalance()).subtract(money.multiply(BigDecimal.valueOf(1).subtract(thredPrice.getScale()))).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    companyIncome.setBalance(incomeMoney);
                    companyIncome = incomeManager.saveOrUpdate(companyIncome);

                    DisWaterBills disWaterBills = commonDisWaterBills;
                    disWaterBills.setId(null);
                    disWaterBills.setSalesGroup(salesGroup.getName());
                    disWaterBills.setSales(salesUser.getUsername());
                    disWaterBills.setTargetId(companyIncome.getTargetId());
                    disWaterBills.setCtype("spend");
                    disWaterBills.setMoney(spendMoney);
                    disWaterBills.setDescri("[支出]：" + spendMoney + "元");
                    disWaterBills.setRemark("资源补差费用退回, 新结算单价：" + resourcePrice.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "/每小时, 资源底价：" + thredPrice.getLowPrice().setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "/每小时, 按比例分成：" + BigDecimal.valueOf(1).subtract(thredPrice.getScale()).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
                    disWaterBills = disWaterBillsManager.saveOrUpdate(disWaterBills);
                    //endregion

                    //region 分销商
                    Double saddMoney = money.multiply(thredPrice.getScale()).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    // In this band the group and user entries target the raw group and user ids
                    // rather than the income records' target ids used in the floor band. All three
                    // entries are typed spend.
                    Double sincomeMoney = BigDecimal.valueOf(salesGroupIncome.getBalance()).subtract(money.multiply(thredPrice.getScale())).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    salesGroupIncome.setBalance(sincomeMoney);
                    salesGroupIncome = incomeManager.saveOrUpdate(salesGroupIncome);

                    DisWaterBills salesDisWaterBills = commonDisWaterBills;
                    salesDisWaterBills.setId(null);
                    salesDisWaterBills.setSalesGroup(salesGroup.getName());
                    salesDisWaterBills.setSales(salesUser.getUsername());
                    salesDisWaterBills.setTargetId(salesGroup.getId());
                    salesDisWaterBills.setCtype("spend");
                    salesDisWaterBills.setMoney(saddMoney);
                    salesDisWaterBills.setDescri("[支出]：" + saddMoney + "元");
                    salesDisWaterBills.setRemark("资源补差费用退回, 新结算单价：" + resourcePrice.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "/每小时, 资源底价：" + thredPrice.getLowPrice().setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "/每小时，按比例分成：" + thredPrice.getScale().setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());

                    salesDisWaterBills = disWaterBillsManager.saveOrUpdate(salesDisWaterBills);

                    Double saddMoney2 = money.multiply(thredPrice.getScale()).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    Double sincomeMoney2 = BigDecimal.valueOf(salesIncome.getBalance()).subtract(money.multiply(thredPrice.getScale())).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    salesIncome.setBalance(sincomeMoney2);
                    salesIncome = incomeManager.saveOrUpdate(salesIncome);

                    DisWaterBills salesDisWaterBills2 = commonDisWaterBills;
                    salesDisWaterBills2.setId(null);
                    salesDisWaterBills2.setSalesGroup(salesGroup.getName());
                    salesDisWaterBills2.setSales(salesUser.getUsername());
                    salesDisWaterBills2.setTargetId(salesUser.getId());
                    salesDisWaterBills2.setCtype("spend");
                    salesDisWaterBills2.setMoney(saddMoney2);
                    salesDisWaterBills2.setDescri("[支出]：" + saddMoney2 + "元");
                    salesDisWaterBills2.setRemark("资源补差费用退回, 新结算单价：" + resourcePrice.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "/每小时, 资源底价：" + thredPrice.getLowPrice().setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "/每小时，按比例分成：" + thredPrice.getScale().setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());

                    salesDisWaterBills2 = disWaterBillsManager.saveOrUpdate(salesDisWaterBills2);
                } else {
                    Double addMoney = money.multiply(BigDecimal.valueOf(1).subtract(thredPrice.getScale())).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    Double incomeMoney = BigDecimal.valueOf(companyIncome.getBalance()).subtract(money.multiply(BigDecimal.valueOf(1).subtract(thredPrice.getScale()))).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    companyIncome.setBalance(incomeMoney);
                    companyIncome = incomeManager.saveOrUpdate(companyIncome);

                    DisWaterBills disWaterBills = commonDisWaterBills;
                    disWaterBills.setId(null);
                    disWaterBills.setSalesGroup(salesGroup.getName());
                    disWaterBills.setSales(salesUser.getUsername());
                    disWaterBills.setTargetId(companyIncome.getTargetId());
                    disWaterBills.setCtype("spend");
                    disWaterBills.setMoney(addMoney);
                    disWaterBills.setDescri("[支出]：" + addMoney + "元");
                    disWaterBills.setRemark("资源补差费用退回, 新结算单价：" + resourcePrice.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "/每小时, 资源底价：" + thredPrice.getLowPrice().setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "/每小时");
                    disWaterBills = disWaterBillsManager.saveOrUpdate(disWaterBills);
                    //endregion

                    //region 分销商
                    Double minusMoney = money.multiply(thredPrice.getScale()).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    Double sincomeMoney = BigDecimal.valueOf(salesGroupIncome.getBalance()).subtract(money.multiply(thredPrice.getScale())).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    salesGroupIncome.setBalance(sincomeMoney);
                    salesGroupIncome = incomeManager.saveOrUpdate(salesGroupIncome);

                    DisWaterBills salesDisWaterBills = commonDisWaterBills;
                    salesDisWaterBills.setId(null);
                    salesDisWaterBills.setSalesGroup(salesGroup.getName());
                    salesDisWaterBills.setSales(salesUser.getUsername());
                    salesDisWaterBills.setTargetId(salesGroup.getId());
                    salesDisWaterBills.setCtype("spend");
                    salesDisWaterBills.setMoney(minusMoney);
                    salesDisWaterBills.setDescri("[支出]：" + minusMoney + "元");
                    salesDisWaterBills.setRemark("资源补差费用退回, 新结算单价：" + resourcePrice.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "/每小时, 资源底价：" + thredPrice.getLowPrice().setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "/每小时");
                    salesDisWaterBills = disWaterBillsManager.saveOrUpdate(salesDisWaterBills);

                    Double minusMoney2 = money.multiply(thredPrice.getScale()).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    Double sincomeMoney2 = BigDecimal.valueOf(salesIncome.getBalance()).subtract(money.multiply(thredPrice.getScale())).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    salesIncome.setBalance(sincomeMoney2);
                    salesIncome = incomeManager.saveOrUpdate(salesIncome);

                    DisWaterBills salesDisWaterBills2 = commonDisWaterBills;
                    salesDisWaterBills2.setId(null);
                    salesDisWaterBills2.setSalesGroup(salesGroup.getName());
                    salesDisWaterBills2.setSales(salesUser.getUsername());
                    salesDisWaterBills2.setTargetId(salesUser.getId());
                    salesDisWaterBills2.setCtype("spend");
                    salesDisWaterBills2.setMoney(minusMoney2);
                    salesDisWaterBills2.setDescri("[支出]：" + minusMoney2 + "元");
                    salesDisWaterBills2.setRemark("资源补差费用退回, 新结算单价：" + resourcePrice.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "/每小时, 资源底价：" + thredPrice.getLowPrice().setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "/每小时");
                    salesDisWaterBills2 = disWaterBillsManager.saveOrUpdate(salesDisWaterBills2);
                }
            }
        } else {
            // Without an external order the full refund comes out of platform income. The entry
            // clears both sales fields to empty strings and notes that the sale did not go through
            // distribution.
            Double incomeMoney = BigDecimal.valueOf(companyIncome.getBalance()).subtract(money).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            companyIncome.setBalance(incomeMoney);
            companyIncome = incomeManager.saveOrUpdate(companyIncome);

            DisWaterBills disWaterBills = commonDisWaterBills;
            disWaterBills.setId(null);
            disWaterBills.setSalesGroup("");
            disWaterBills.setSales("");
            disWaterBills.setTargetId(companyIncome.getTargetId());
            disWaterBills.setCtype("spend");
            disWaterBills.setMoney(money.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
            disWaterBills.setDescri("[支出]：" + money.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "元");
            disWaterBills.setRemark("资源费用退回，新结算单价：" + resourcePrice.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "/每小时, 未通过分销销售！");

            disWaterBills = disWaterBillsManager.saveOrUpdate(disWaterBills);
        }
    }

    /**
     * Credits a charge of resourcePrice per hour over the given hours to platform income and, for
     * externally ordered resources, to the sales group and the sales user. One ledger entry is
     * written for each income record touched. Without an external order, the platform gets
     * resourcePrice × hours. With one, getDisPrice supplies the band, and when it returns null
     * nothing is credited or recorded. Entry amounts and new balances are each rounded half-up to
     * two places from the unrounded products.
     */
    public void commitIncome(BigDecimal resourcePrice, Object userResource, String billType, DateTime startTime, DateTime endTime, BigDecimal hours) {
        IncomeManager incomeManager = SpringContextHelper.getBean(IncomeManager.class);
        UserManager userManager = SpringContextHelper.getBean(UserManager.class);
        GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
        DisWaterBillsManager disWaterBillsManager = SpringContextHelper.getBean(DisWaterBillsManager.class);
        //region 收入
        Income companyIncome = incomeManager.getCloudIncome();

        ExternalOrder externalOrder = getExternalOrder(userResource);

        DisWaterBills commonDisWaterBills = getDisWaterBills(userResource, billType, startTime, endTime, externalOrder);

        //外部订单
        if (externalOrder != null) {
            // The sales group and the sales user each have their own income record. Every band
            // below applies the same sales amount to both records, each with its own entry.
            User salesUser = userManager.getById(externalOrder.getSales());
            Group salesGroup = groupManager.getById(salesUser.getGroupId());
            Income salesGroupIncome = incomeManager.getSalesIncome(salesGroup.getId());

            Income salesIncome = incomeManager.getSalesIncome(salesUser.getId());

            DisPackage thredPrice = getDisPrice(userResource, billType, salesGroup, startTime, endTime, externalOrder);
            if (thredPrice != null) {
                //低于底价按底价收
                if (resourcePrice.doubleValue() < thredPrice.getLowPrice().doubleValue()) {
                    // Below the floor the platform still takes lowPrice × hours, and the shortfall
                    // falls on the sales side. (resourcePrice − lowPrice) × hours is negative here
                    // and is added to both sales balances, so they drop. Example: a low price of
                    // 5, a price of 4 and 10 hours give platform +50.00, plus −10.00 on the group
                    // and −10.00 on the user, each written as a spend entry with a negative
                    // amount.
                    Double addMoney = thredPrice.getLowPrice().multiply(hours).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    Double incomeMoney = thredPrice.getLowPrice().multiply(hours).add(BigDecimal.valueOf(companyIncome.getBalance())).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    companyIncome.setBalance(incomeMoney);
                    companyIncome = incomeManager.saveOrUpdate(companyIncome);

                    DisWaterBills disWaterBills = commonDisWaterBills;
                    disWaterBills.setId(null);
                    disWaterBills.setSalesGroup(salesGroup.getName());
                    disWaterBills.setSales(salesUser.getUsername());
                    disWaterBills.setTargetId(companyIncome.getTargetId());
                    disWaterBills.setCtype("income");
                    disWaterBills.setMoney(addMoney);
                    disWaterBills.setDescri("[收入]：" + addMoney + "元");
                    disWaterBills.setRemark("结算单价：" + resourcePrice.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "/每小时, 资源底价：" + thredPrice.getLowPrice().setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "/每小时，需要补贴差价！");
                    disWaterBills = disWaterBillsManager.saveOrUpdate(disWaterBills);
                    //endregion

                    //region 分销商
                    Double minusMoney = resourcePrice.subtract(thredPrice.getLowPrice()).multiply(hours).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    // The group entry here targets the income record's target id. The upper and
                    // middle bands use the raw group id instead.
                    Double sincomeMoney = resourcePrice.subtract(thredPrice.getLowPrice()).multiply(hours).add(BigDecimal.valueOf(salesGroupIncome.getBalance())).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    salesGroupIncome.setBalance(sincomeMoney);
                    salesGroupIncome = incomeManager.saveOrUpdate(salesGroupIncome);

                    DisWaterBills salesDisWaterBills = commonDisWaterBills;
                    salesDisWaterBills.setId(null);
                    salesDisWaterBills.setSalesGroup(salesGroup.getName());
                    salesDisWaterBills.setSales(salesUser.getUsername());
                    salesDisWaterBills.setTargetId(salesGroupIncome.getTargetId());
                    salesDisWaterBills.setCtype("spend");
                    salesDisWaterBills.setMoney(minusMoney);
                    salesDisWaterBills.setDescri("[补差]：" + minusMoney + "元");
                    salesDisWaterBills.setRemark("结算单价：" + resourcePrice.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "/每小时, 资源底价：" + thredPrice.getLowPrice().setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "/每小时，需要补贴差价！");

                    salesDisWaterBills = disWaterBillsManager.saveOrUpdate(salesDisWaterBills);

                    Double minusMoney2 = resourcePrice.subtract(thredPrice.getLowPrice()).multiply(hours).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    Double sincomeMoney2 = resourcePrice.subtract(thredPrice.getLowPrice()).multiply(hours).add(BigDecimal.valueOf(salesIncome.getBalance())).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    salesIncome.setBalance(sincomeMoney2);
                    salesIncome = incomeManager.saveOrUpdate(salesIncome);

                    DisWaterBills salesDisWaterBills2 = commonDisWaterBills;
                    salesDisWaterBills2.setId(null);
                    salesDisWaterBills2.setSalesGroup(salesGroup.getName());
                    salesDisWaterBills2.setSales(salesUser.getUsername());
                    salesDisWaterBills2.setTargetId(salesIncome.getTargetId());
                    salesDisWaterBills2.setCtype("spend");
                    salesDisWaterBills2.setMoney(minusMoney2);
                    salesDisWaterBills2.setDescri("[补差]：" + minusMoney2 + "元");
                    salesDisWaterBills2.setRemark("结算单价：" + resourcePrice.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "/每小时, 资源底价：" + thredPrice.getLowPrice().setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "/每小时，需要补贴差价！");

                    salesDisWaterBills2 = disWaterBillsManager.saveOrUpdate(salesDisWaterBills2);
                }
                //高于定价
                else if (resourcePrice.doubleValue() >= thredPrice.getHighPrice().doubleValue()) {
                    // At or above the high price, the charge of price × hours is split by scale.
                    // Example: a price of 10, 3 hours and a scale of 0.2 give the platform 30 ×
                    // 0.8 = 24.00, and 30 × 0.2 = 6.00 to the sales group and again to the sales
                    // user.
                    Double addMoney = resourcePrice.multiply(hours).multiply(BigDecimal.valueOf(1).subtract(thredPrice.getScale())).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    Double incomeMoney = resourcePrice.multiply(hours).multiply(BigDecimal.valueOf(1).subtract(thredPrice.getScale())).add(BigDecimal.valueOf(companyIncome.getBalance())).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    companyIncome.setBalance(incomeMoney);
                    companyIncome = incomeManager.saveOrUpdate(companyIncome);

                    DisWaterBills disWaterBills = commonDisWaterBills;
                    disWaterBills.setId(null);
                    disWaterBills.setSalesGroup(salesGroup.getName());
                    disWaterBills.setSales(salesUser.getUsername());
                    disWaterBills.setTargetId(companyIncome.getTargetId());
                    disWaterBills.setCtype("income");
                    disWaterBills.setMoney(addMoney);
                    disWaterBills.setDescri("[收入]：" + addMoney + "元");
                    disWaterBills.setRemark("结算单价：" + resourcePrice.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "/每小时, 资源底价：" + thredPrice.getLowPrice().setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "/每小时, 按比例分成：" + BigDecimal.valueOf(1).subtract(thredPrice.getScale()).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
                    disWaterBills = disWaterBillsManager.saveOrUpdate(disWaterBills);
                    //endregion

                    //region 分销商
                    Double saddMoney = resourcePrice.multiply(hours).multiply(thredPrice.getScale()).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    // The group and user entries in this band target the group and user ids
                    // directly rather than the income records' target ids.
                    Double sincomeMoney = resourcePrice.multiply(hours).multiply(thredPrice.getScale()).add(BigDecimal.valueOf(salesGroupIncome.getBalance())).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    salesGroupIncome.setBalance(sincomeMoney);
                    salesGroupIncome = incomeManager.saveOrUpdate(salesGroupIncome);

                    DisWaterBills salesDisWaterBills = commonDisWaterBills;
                    salesDisWaterBills.setId(null);
                    salesDisWaterBills.setSalesGroup(salesGroup.getName());
                    salesDisWaterBills.setSales(salesUser.getUsername());
                    salesDisWaterBills.setTargetId(salesGroup.getId());
                    salesDisWaterBills.setCtype("income");
                    salesDisWaterBills.setMoney(saddMoney);
                    salesDisWaterBills.setDescri("[收入]：" + saddMoney + "元");
                    salesDisWaterBills.setRemark("结算单价：" + resourcePrice.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "/每小时, 资源底价：" + thredPrice.getLowPrice().setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "/每小时，按比例分成：" + thredPrice.getScale().setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());

                    salesDisWaterBills = disWaterBillsManager.saveOrUpdate(salesDisWaterBills);

                    Double saddMoney2 = resourcePrice.multiply(hours).multiply(thredPrice.getScale()).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    Double sincomeMoney2 = resourcePrice.multiply(hours).multiply(thredPrice.getScale()).add(BigDecimal.valueOf(salesIncome.getBalance())).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    salesIncome.setBalance(sincomeMoney2);
                    salesIncome = incomeManager.saveOrUpdate(salesIncome);

                    DisWaterBills salesDisWaterBills2 = commonDisWaterBills;
                    salesDisWaterBills2.setId(null);
                    salesDisWaterBills2.setSalesGroup(salesGroup.getName());
                    salesDisWaterBills2.setSales(salesUser.getUsername());
                    salesDisWaterBills2.setTargetId(salesUser.getId());
                    salesDisWaterBills2.setCtype("income");
                    salesDisWaterBills2.setMoney(saddMoney2);
                    salesDisWaterBills2.setDescri("[收入]：" + saddMoney2 + "元");
                    salesDisWaterBills2.setRemark("结算单价：" + resourcePrice.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "/每小时, 资源底价：" + thredPrice.getLowPrice().setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "/每小时，按比例分成：" + thredPrice.getScale().setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());

                    salesDisWaterBills2 = disWaterBillsManager.saveOrUpdate(salesDisWaterBills2);
                } else {
                    Double addMoney = thredPrice.getLowPrice().multiply(hours).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    Double incomeMoney = thredPrice.getLowPrice().multiply(hours).add(BigDecimal.valueOf(companyIncome.getBalance())).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    companyIncome.setBalance(incomeMoney);
                    companyIncome = incomeManager.saveOrUpdate(companyIncome);

                    DisWaterBills disWaterBills = commonDisWaterBills;
                    disWaterBills.setId(null);
                    disWaterBills.setSalesGroup(salesGroup.getName());
                    disWaterBills.setSales(salesUser.getUsername());
                    disWaterBills.setTargetId(companyIncome.getTargetId());
                    disWaterBills.setCtype("income");
                    disWaterBills.setMoney(addMoney);
                    disWaterBills.setDescri("[收入]：" + addMoney + "元");
                    disWaterBills.setRemark("结算单价：" + resourcePrice.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "/每小时, 资源底价：" + thredPrice.getLowPrice().setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "/每小时");
                    disWaterBills = disWaterBillsManager.saveOrUpdate(disWaterBills);
                    //endregion

                    //region 分销商
                    Double minusMoney = resourcePrice.subtract(thredPrice.getLowPrice()).multiply(hours).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    Double sincomeMoney = resourcePrice.subtract(thredPrice.getLowPrice()).multiply(hours).add(BigDecimal.valueOf(salesGroupIncome.getBalance())).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    salesGroupIncome.setBalance(sincomeMoney);
                    salesGroupIncome = incomeManager.saveOrUpdate(salesGroupIncome);

                    DisWaterBills salesDisWaterBills = commonDisWaterBills;
                    salesDisWaterBills.setId(null);
                    salesDisWaterBills.setSalesGroup(salesGroup.getName());
                    salesDisWaterBills.setSales(salesUser.getUsername());
                    salesDisWaterBills.setTargetId(salesGroup.getId());
                    salesDisWaterBills.setCtype("income");
                    salesDisWaterBills.setMoney(minusMoney);
                    salesDisWaterBills.setDescri("[收入]：" + minusMoney + "元");
                    salesDisWaterBills.setRemark("结算单价：" + resourcePrice.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "/每小时, 资源底价：" + thredPrice.getLowPrice().setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "/每小时");
                    salesDisWaterBills = disWaterBillsManager.saveOrUpdate(salesDisWaterBills);

                    Double minusMoney2 = resourcePrice.subtract(thredPrice.getLowPrice()).multiply(hours).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    Double sincomeMoney2 = resourcePrice.subtract(thredPrice.getLowPrice()).multiply(hours).add(BigDecimal.valueOf(salesIncome.getBalance())).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    salesIncome.setBalance(sincomeMoney2);
                    salesIncome = incomeManager.saveOrUpdate(salesIncome);

                    DisWaterBills salesDisWaterBills2 = commonDisWaterBills;
                    salesDisWaterBills2.setId(null);
                    salesDisWaterBills2.setSalesGroup(salesGroup.getName());
                    salesDisWaterBills2.setSales(salesUser.getUsername());
                    salesDisWaterBills2.setTargetId(salesUser.getId());
                    salesDisWaterBills2.setCtype("income");
                    salesDisWaterBills2.setMoney(minusMoney2);
                    salesDisWaterBills2.setDescri("[收入]：" + minusMoney2 + "元");
                    salesDisWaterBills2.setRemark("结算单价：" + resourcePrice.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "/每小时, 资源底价：" + thredPrice.getLowPrice().setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "/每小时");
                    salesDisWaterBills2 = disWaterBillsManager.saveOrUpdate(salesDisWaterBills2);
                }
            }
        } else {
            // Direct sales credit the platform with the full price × hours and blank both sales
            // fields. Example: 1.5 per hour for 4 hours books 6.00 as a single income entry.
            Double addMoney = resourcePrice.multiply(hours).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            Double incomeMoney = resourcePrice.multiply(hours).add(BigDecimal.valueOf(companyIncome.getBalance())).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            companyIncome.setBalance(incomeMoney);
            companyIncome = incomeManager.saveOrUpdate(companyIncome);

            DisWaterBills disWaterBills = commonDisWaterBills;
            disWaterBills.setId(null);
            disWaterBills.setSalesGroup("");
            disWaterBills.setSales("");
            disWaterBills.setTargetId(companyIncome.getTargetId());
            disWaterBills.setCtype("income");
            disWaterBills.setMoney(addMoney);
            disWaterBills.setDescri("[收入]：" + addMoney + "元");
            disWaterBills.setRemark("结算单价：" + resourcePrice.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "/每小时, 未通过分销销售！");

            disWaterBills = disWaterBillsManager.saveOrUpdate(disWaterBills);
        }
    }

    //endregion
}

/*
 * Charges groups for their user packages on three schedules: "package" bills the whole span up to
 * expiry at once, "month" bills one slice of 30 days plus 34,560,000 ms per run, and "demand"
 * bills that slice separately for each unlocked user of the group. Each accounter method loads the
 * matching GroupAccount rows, groups them by groupId, and runs one runner per group on a fixed
 * pool of at most 10 threads. It then waits on a shared CountDownLatch. Runners call back into the
 * outer instance for the unit price, the bill record and the helpers of Accounter. Each successful
 * charge debits the group's Account, saves a WaterBills row, moves billTime forward and calls
 * commitIncome.
 */
package com.norvalio.main.center.finance.account;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.account.Account;
import com.norvalio.main.api.model.billing.account.WaterBills;
import com.norvalio.main.api.model.billing.monitor.Accounter;
import com.norvalio.main.api.model.billing.price.UserPrice;
import com.norvalio.main.api.model.console.UserPackage;
import com.norvalio.main.api.model.external.ExternalOrder;
import com.norvalio.main.api.model.resource.GroupAccount;
import com.norvalio.main.center.finance.CouponService;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.billing.AccountManager;
import com.norvalio.main.module.billing.WaterBillsManager;
import com.norvalio.main.module.billing.price.UserPriceManager;
import com.norvalio.main.module.console.UserPackageManager;
import com.norvalio.main.module.external.ExternalOrderManager;
import com.norvalio.main.module.resource.GroupAccountManager;
import com.norvalio.main.utils.CloudUtils;
import com.norvalio.main.utils.DateUtil;
import com.norvalio.main.utils.MessageBuilder;
import com.norvalio.main.utils.SpringContextHelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用户包计费服务；
 */
@SuppressWarnings("Duplicates")
public class GroupUserAccount extends Accounter {

    public static final String RES_TYPE_GROUPACCOUNT = "groupAccount";

    private Logger logger = LoggerFactory.getLogger(GroupUserAccount.class);

    /**
     * Returns the hourly unit price for the account, already multiplied by its discount, or a
     * negative value when no price is configured; callers only test for a negative result, so a
     * zero price goes on to charge zero. A positive price stored on the GroupAccount wins.
     * Otherwise the price comes from the UserPrice row whose accountId is the package id and whose
     * groupId equals the currency argument, and the field read depends on billType. Example: a
     * stored price of 2.0 with discount 0.9 returns 1.8.
     */
    private BigDecimal getGroupAccountPrice(GroupAccount groupAccount, String currency, String billType) {
        UserPackageManager userPackageManager = SpringContextHelper.getBean(UserPackageManager.class);
        UserPriceManager userPriceManager = SpringContextHelper.getBean(UserPriceManager.class);
        GroupAccountManager groupAccountManager = SpringContextHelper.getBean(GroupAccountManager.class);
        // -1 is the "not configured" marker that survives to the return when no price is found or
        // billType matches no case.
        BigDecimal instancePrice = BigDecimal.valueOf(-1.0);
        // A null, zero or negative stored price counts as unset and triggers the UserPrice lookup.
        if (groupAccount.getPrice() == null || groupAccount.getPrice() <= 0) {
            UserPackage userPackage = userPackageManager.getById(groupAccount.getUserPackageId());
            UserPrice target = null;
            // The filter string holds field#EQUAL#value conditions joined by "_&_"; the currency
            // (every caller passes "default") is matched against the groupId column.
            List<UserPrice> userPrices = userPriceManager.getByFilter("accountId#EQUAL#" + userPackage.getId() + "_&_groupId#EQUAL#" + currency);
            // With no matching row, a placeholder with all three prices at -1 is saved, so there
            // is a row to edit later; instancePrice stays -1 and this call reports the price as
            // unconfigured.
            if (userPrices.size() == 0) {
                UserPrice userPrice = new UserPrice();
                userPrice.setPrice(-1.0);
                userPrice.setDprice(-1.0);
                userPrice.setMprice(-1.0);
                userPrice.setGroupId(currency);
                userPrice.setAccountId(userPackage.getId());
                userPrice = userPriceManager.saveOrUpdate(userPrice);
            } else {
                // Only the first match is used when several rows share the same package and
                // currency.
                target = userPrices.get(0);
                // "demand" reads dprice, "package" reads price and "month" reads mprice; any other
                // string leaves -1.
                switch (billType) {
                    case "demand":
                        instancePrice = BigDecimal.valueOf(target.getDprice());
                        break;
                    case "package":
                        instancePrice = BigDecimal.valueOf(target.getPrice());
                        break;
                    case "month":
                        instancePrice = BigDecimal.valueOf(target.getMprice());
                        break;
                }
            }
            // Only a positive looked-up price is cached on the GroupAccount, so a -1 or 0 result
            // is looked up again on the next call.
            if (instancePrice.doubleValue() > 0) {
                groupAccount.setPrice(instancePrice.doubleValue());
                groupAccount = groupAccountManager.saveOrUpdate(groupAccount);
            }
        } else {
            instancePrice = BigDecimal.valueOf(groupAccount.getPrice().doubleValue());
        }

        // A discount of 0 is treated as unset and saved as 1.0, so it cannot turn a configured
        // price into zero.
        if (groupAccount.getDiscount() == 0) {
            groupAccount.setDiscount(1.0);
            groupAccount = groupAccountManager.saveOrUpdate(groupAccount);
        }
        // The discount is applied only to a positive price, so the -1 marker stays negative
        // whatever the discount is.
        if (instancePrice.doubleValue() > 0)
            instancePrice = instancePrice.multiply(BigDecimal.valueOf(groupAccount.getDiscount()));
        return instancePrice;
    }

    /**
     * Builds an unsaved spend record for one charge; the caller fills in the resulting balance and
     * saves it. userName and userId stay null even for per-user demand bills, where the user name
     * only appears in resourceName and descri. period is the start month as yyyy-MM, and timerange
     * covers start to end to the second.
     */
    private WaterBills getWaterBills(Group targetGroup, GroupAccount groupAccount, String resourceName, ExternalOrder externalOrder, DateTime startTime, DateTime endTime, BigDecimal money, BigDecimal price, String billType) {
        WaterBills waterBills = new WaterBills();
        waterBills.setGroupName(targetGroup.getName());
        waterBills.setUserName(null);
        waterBills.setProductCode("PRO11");
        waterBills.setProductName("用户包");
        waterBills.setProductType("用户包");
        // userResourceId holds the GroupAccount id and resourceId holds the user package id, which
        // links a bill to both the subscription and the package.
        waterBills.setUserResourceId(groupAccount.getId());
        waterBills.setResourceId(groupAccount.getUserPackageId());
        waterBills.setUserId(null);
        waterBills.setResourceName("用户包：" + resourceName);
        waterBills.setExternalOrderId(externalOrder == null ? null : externalOrder.getId());
        waterBills.setCtype("spend");
        waterBills.setPeriod(DateUtil.formatDate(startTime.toDate(), "yyyy-MM"));
        waterBills.setBillType(billType);
        waterBills.setTimerange(DateUtil.formatDate(startTime.toDate(), "yyyy-MM-dd HH:mm:ss") + " 到 " + DateUtil.formatDate(endTime.toDate(), "yyyy-MM-dd HH:mm:ss"));
        // money is rounded half-up to two decimals, e.g. 12.345 becomes 12.35; the debit applied
        // by the caller is rounded separately.
        waterBills.setMoney(money.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
        waterBills.setDescri("用户包：" + resourceName);
        // The remark shows the unit price rounded to two decimals and labelled as a per-hour rate,
        // matching the hours-based charge.
        waterBills.setRemark(billType + "，结算单价：" + price.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "元/每小时");
        waterBills.setCreateTime(new Date());
        return waterBills;
    }

    /**
     * Entry point for the package schedule: fans the billable package accounts out per group,
     * waits for the runners, then shuts the pool down. Exceptions thrown while setting up are
     * logged and not rethrown.
     */
    @Override
    public void packageAccounter() {
        logger.info("groupAccount 包年包月计费服务启动中...");
        try {
            GroupAccountManager groupAccountManager = SpringContextHelper.getBean(GroupAccountManager.class);
            // Only accounts with billType "package" and startBill true are picked up; inactive
            // ones are still included and handled by the runner.
            List<GroupAccount> groupAccounts = groupAccountManager.getByFilter("billType#EQUAL#" + "package_&_startBill#EQUAL#true");
            // Each group's accounts go to exactly one runner, so two threads never bill the same
            // group's package accounts in one run. An account with a null groupId makes groupingBy
            // throw, and the catch below logs it.
            Map<String, List<GroupAccount>> group2account = groupAccounts.stream().collect(Collectors.groupingBy(GroupAccount::getGroupId));
            // With nothing to bill the method returns from inside the try, so the closing log line
            // is not written.
            if (group2account.keySet().size() == 0) return;
            // The latch starts at the number of groups; each runner counts down once in its
            // finally block, even if it fails.
            CountDownLatch latch = new CountDownLatch(group2account.keySet().size());
            // Pool size is the group count capped at 10, e.g. 4 groups use 4 threads and 25 groups
            // use 10, with the rest queued.
            ExecutorService executorService = Executors.newFixedThreadPool(group2account.keySet().size() > 10 ? 10 : group2account.keySet().size());
            for (String key : group2account.keySet()) {
                PackageGroupAccountRunner packageGroupAccountRunner = new PackageGroupAccountRunner(group2account.get(key), latch, this);
                executorService.submit(packageGroupAccountRunner);
                // Submissions are spaced 100 ms apart, so handing out 25 groups takes at least 2.5
                // seconds before the wait begins.
                try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
            }
            // The wait allows one minute per group, e.g. 25 minutes for 25 groups; whether it
            // timed out is not checked.
            latch.await(group2account.keySet().size(), TimeUnit.MINUTES);
            // shutdown stops new submissions but does not interrupt runners still working or
            // queued, so they can keep billing after this method has logged its end.
            executorService.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("groupAccount 包年包月计费服务出错：" + e.getMessage());
        }
        logger.info("groupAccount 包年包月计费服务已结束...");
    }

    /**
     * Bills the package-type accounts of one group in list order. Each account is charged once for
     * everything from its billTime up to expireTime, unless the group's balance only covers part
     * of that span.
     */
    public static class PackageGroupAccountRunner implements Runnable {

        public static Logger logger = LoggerFactory.getLogger(PackageGroupAccountRunner.class);
        /**
         * All entries come from one groupId, set by the constructor or a setter before run.
         */
        private List<GroupAccount> groupAccounts;
        private CountDownLatch latch;
        /**
         * Outer instance that supplies pricing, bill building and the Accounter helpers.
         */
        private GroupUserAccount parent;

        @Override
        public void run() {
            GroupAccountManager groupAccountManager = SpringContextHelper.getBean(GroupAccountManager.class);
            ExternalOrderManager externalOrderManager = SpringContextHelper.getBean(ExternalOrderManager.class);
            UserPackageManager userPackageManager = SpringContextHelper.getBean(UserPackageManager.class);
            WaterBillsManager waterBillsManager = SpringContextHelper.getBean(WaterBillsManager.class);
            AccountManager accountManager = SpringContextHelper.getBean(AccountManager.class);
            GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
            CouponService couponService = SpringContextHelper.getBean(CouponService.class);
            try {
                for (GroupAccount groupAccount : groupAccounts) {
                    // The group is reloaded for each account; any group changes saved in this
                    // loop, such as a defaulted accountType, are seen by later accounts.
                    Group group = groupManager.getById(groupAccount.getGroupId());
                    //如果已经停用，且billTime还存在，清空该数据
                    if (groupAccount.getActive() == false && groupAccount.getBillTime() != null) {
                        groupAccount.setBillTime(null);
                        groupAccount = groupAccountManager.saveOrUpdate(groupAccount);
                    }
                    // 包年包月，如果已经过期，设为false
                    if (System.currentTimeMillis() >= groupAccount.getExpireTime().getTime()) {
                        groupAccount.setActive(false);
                        groupAccount = groupAccountManager.saveOrUpdate(groupAccount);
                        continue;
                    }
                    // After a full package charge billTime equals expireTime, so every later run
                    // skips the account until it expires and is deactivated.
                    if ((groupAccount.getBillTime() != null && groupAccount.getBillTime() >= groupAccount.getExpireTime().getTime()) || (groupAccount.getBillTime() != null && System.currentTimeMillis() < groupAccount.getBillTime()))
                        continue; //已结算到到期时间，或未到计费时间
                    // The first billing of an account starts at the current time, and this is
                    // saved before charging so a crash does not lose the start point.
                    if (groupAccount.getBillTime() == null) {
                        groupAccount.setBillTime(System.currentTimeMillis());
                        groupAccount = groupAccountManager.saveOrUpdate(groupAccount);
                    }
                    UserPackage userPackage = userPackageManager.getById(groupAccount.getUserPackageId());
                    DateTime startTime = new DateTime(groupAccount.getBillTime());
                    DateTime endTime = new DateTime(groupAccount.getExpireTime());
                    // Hours are the millisecond span divided by 3,600,000, kept to 6 decimals,
                    // e.g. 90 days to expiry gives 2160.000000.
                    BigDecimal hours = BigDecimal.valueOf(endTime.getMillis() - startTime.getMillis()).divide(BigDecimal.valueOf(3600 * 1000), 6, BigDecimal.ROUND_HALF_UP);
                    boolean canAccount = true;
                    BigDecimal price = parent.getGroupAccountPrice(groupAccount, "default", "package");
                    // A missing price sends an async report, and the account goes to the branch
                    // that keeps billTime and waits for the next run.
                    if (price.doubleValue() < 0) {
                        logger.warn("用户包单价未配置，无法执行扣费！");
                        parent.reportPriceNotConfigedAsync(group.getName(), "包年计费", "用户包", userPackage.getName(), groupAccount.getId());
                        canAccount = false;
                    }
                    if (canAccount) {
                        // The first external order whose account field equals the group id is
                        // linked to the bill; with none, the bill's external order id is null.
                        List<ExternalOrder> externalOrders = externalOrderManager.getByFilter("account#EQUAL#" + group.getId());
                        ExternalOrder externalOrder = null;
                        if (externalOrders.size() > 0) {
                            externalOrder = externalOrders.get(0);
                        }
                        // charged turns true only once the debited balance is saved; the catch
                        // uses it to decide whether billTime moves forward or back.
                        boolean charged = false;
                        try {
                            // Cost is unit price × hours × package size, e.g. 0.01 × 720 × 5 =
                            // 36.00.
                            BigDecimal money = price.multiply(hours).multiply(BigDecimal.valueOf(userPackage.getSize()));
                            Account targetGroupAccount = parent.getUserAccount(group.getId());
                            //获取是否优先欠费标志
                            Boolean preferArrearage = parent.getPreferArrearage(group);
                            boolean accountOK = false;
                            // With the arrearage flag set the charge goes ahead whatever the
                            // balance is, so the balance can drop below zero.
                            if (preferArrearage) {
                                accountOK = true;
                            } else {
                                //获取计费模式
                                String accountType = "global";
                                // A blank accountType is saved as "global" on the group and then
                                // treated as global.
                                if (group.getAccountType() == null || group.getAccountType().isEmpty()) {
                                    group.setAccountType("global");
                                    group = groupManager.saveOrUpdate(group);
                                } else
                                    accountType = group.getAccountType();
                                // In global mode a charge needs a positive balance. If the
                                // available amount from getUserOrGroupAvaliableMoney is below the
                                // cost, the span is cut to available ÷ price hours and the cost to
                                // that amount. Example: 30 available at 0.25 per hour gives 120
                                // hours and an end 120 hours after the start.
                                if (accountType.compareToIgnoreCase("global") == 0) {
                                    if (targetGroupAccount.getBalance() > 0) accountOK = true;
                                    BigDecimal balanceAndCoupon = parent.getUserOrGroupAvaliableMoney(targetGroupAccount, "package");
                                    if (targetGroupAccount.getBalance() > 0 && balanceAndCoupon.doubleValue() < money.doubleValue()) {
                                        BigDecimal newHours = balanceAndCoupon.divide(price, 6, BigDecimal.ROUND_HALF_UP);
                                        DateTime newEndTime = new DateTime(startTime.getMillis() + newHours.multiply(BigDecimal.valueOf(1000)).multiply(BigDecimal.valueOf(3600)).setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
                                        endTime = newEndTime;
                                        hours = newHours;
                                        money = balanceAndCoupon;
                                    }
                                }
                                // "single" never charges here; it and any value other than
                                // "global" or "single" leave accountOK false and reach the
                                // notify-and-deactivate branch.
                                if (accountType.compareToIgnoreCase("single") == 0) accountOK = false;
                            }

                            if (accountOK) {
                                BigDecimal couponMoney = null;
                                BigDecimal newMoney = null;
                                // A coupon share of the cost is split off, e.g. cost 100 with
                                // scale 0.3 gives couponMoney 30 and newMoney 70.
                                if (parent.isCouponAvaliable(group.getId(), "package")) {
                                    couponMoney = money.multiply(parent.getCouponScale(targetGroupAccount, group.getId(), "package"));
                                    newMoney = money.subtract(couponMoney);
                                } else {
                                    couponMoney = BigDecimal.ZERO;
                                    newMoney = money;
                                }
                                // The bill is built before runCoupon because runCoupon takes it as
                                // an argument; the value runCoupon returns is then added to
                                // newMoney and the bill is rebuilt so its money matches.
                                WaterBills waterBills = parent.getWaterBills(group, groupAccount, userPackage.getName(), externalOrder, startTime, endTime, newMoney, price, "包年包月");
                                //计算优惠券
                                if (parent.isCouponAvaliable(group.getId(), "package")) {
                                    BigDecimal result = couponService.runCoupon(group.getId(), "package", couponMoney, waterBills);
                                    newMoney = newMoney.add(result);
                                    waterBills = parent.getWaterBills(group, groupAccount, userPackage.getName(), externalOrder, startTime, endTime, newMoney, price, "包年包月");
                                }
                                //处理扣费
                                targetGroupAccount.setBalance(BigDecimal.valueOf(targetGroupAccount.getBalance()).subtract(newMoney).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
                                // The balance is reduced by newMoney, rounded half-up to two
                                // decimals and saved; only after this save is the charge counted
                                // as done.
                                targetGroupAccount = accountManager.saveOrUpdate(targetGroupAccount);
                                charged = true;
                                // The saved bill records the balance left after this charge.
                                waterBills.setBalance(targetGroupAccount.getBalance());
                                waterBills = waterBillsManager.saveOrUpdate(waterBills);
                                //处理状态，重置结算标记
                                groupAccount.setLockTime(endTime.toDate());
                                // billTime and lockTime move to the charged end; if the balance
                                // shortened the span, billing resumes from that point once the
                                // current time reaches it.
                                groupAccount.setBillTime(endTime.getMillis());
                                groupAccount.setActive(true);
                                // Once saved, the charge is passed to commitIncome with hours ×
                                // package size as its quantity.
                                groupAccount = groupAccountManager.saveOrUpdate(groupAccount);
                                // 记录本次结算；
                                parent.commitIncome(price, groupAccount, "package", startTime, endTime, hours.multiply(BigDecimal.valueOf(userPackage.getSize())));
                            } else {
                                // Enterprise managers of the group are notified, billTime goes
                                // back to the start and the account is deactivated; the next run
                                // clears billTime and restarts from that run's time.
                                List<User> reportUsers = CloudUtils.getEnterpriseManager(group);
                                MessageBuilder.MESSAGE("account.accountFail").setTitleFormat().setMessageFormat("用户包：" + userPackage.getName()).report(reportUsers);
                                groupAccount.setBillTime(startTime.getMillis());
                                groupAccount.setActive(false);
                                groupAccount = groupAccountManager.saveOrUpdate(groupAccount);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A failure before the balance is saved rewinds and deactivates this
                            // account only; after it, billTime moves to the charged end. The loop
                            // continues with the group's next account.
                            groupAccount.setBillTime(charged ? endTime.getMillis() : startTime.getMillis());
                            if (!charged) groupAccount.setActive(false);
                            groupAccount = groupAccountManager.saveOrUpdate(groupAccount);
                            continue;
                        }
                    } else {
                        // With no price configured, billTime keeps the start so the same span is
                        // tried again next run; active is not changed.
                        groupAccount.setBillTime(startTime.getMillis());
                        groupAccount = groupAccountManager.saveOrUpdate(groupAccount);
                        continue;
                    }
                }
            } catch (Exception e) {
                // A failure outside the per-account catch, such as a group or package lookup, ends
                // the loop and the rest of this group's accounts wait for the next run.
                e.printStackTrace();
            } finally {
                // Counting down in finally keeps the outer wait from running to its timeout when a
                // runner fails.
                latch.countDown();
            }
        }

        /**
         * Stores the group's accounts, the shared latch and the outer instance; run needs all
         * three.
         */
        public PackageGroupAccountRunner(List<GroupAccount> groupAccounts, CountDownLatch latch, GroupUserAccount parent) {
            this.groupAccounts = groupAccounts;
            this.latch = latch;
            this.parent = parent;
        }

        /**
         * All fields stay null, so the setters must supply them before run is called.
         */
        public PackageGroupAccountRunner() {
        }

        public List<GroupAccount> getGroupAccounts() {
            return groupAccounts;
        }

        public CountDownLatch getLatch() {
            return latch;
        }

        public GroupUserAccount getParent() {
            return parent;
        }

        public void setGroupAccounts(List<GroupAccount> groupAccounts) {
            this.groupAccounts = groupAccounts;
        }

        public void setLatch(CountDownLatch latch) {
            this.latch = latch;
        }

        public void setParent(GroupUserAccount parent) {
            this.parent = parent;
        }
    }

    /**
     * Entry point for the month schedule, with the same fan-out, spacing, wait and shutdown as the
     * package schedule but a "month" filter and MonthGroupAccountRunner.
     */
    @Override
    public void monthAccounter() {
        logger.info("groupAccount 逐月打包计费服务启动中...");
        try {
            GroupAccountManager groupAccountManager = SpringContextHelper.getBean(GroupAccountManager.class);
            // Only accounts with billType "month" and startBill true are picked up.
            List<GroupAccount> groupAccounts = groupAccountManager.getByFilter("billType#EQUAL#" + "month_&_startBill#EQUAL#true");
            Map<String, List<GroupAccount>> group2account = groupAccounts.stream().collect(Collectors.groupingBy(GroupAccount::getGroupId));
            if (group2account.keySet().size() == 0) return;
            CountDownLatch latch = new CountDownLatch(group2account.keySet().size());
            ExecutorService executorService = Executors.newFixedThreadPool(group2account.keySet().size() > 10 ? 10 : group2account.keySet().size());
            for (String key : group2account.keySet()) {
                MonthGroupAccountRunner monthGroupAccountRunner = new MonthGroupAccountRunner(group2account.get(key), latch, this);
                executorService.submit(monthGroupAccountRunner);
                try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
            }
            latch.await(group2account.keySet().size(), TimeUnit.MINUTES);
            executorService.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("groupAccount 逐月打包计费服务出错：" + e.getMessage());
        }
        logger.info("groupAccount 逐月打包计费服务已结束...");
    }

    /**
     * Bills the month-type accounts of one group, charging one slice per run. The skip and charge
     * rules match the package runner; only the end of the span and the price field differ.
     */
    public static class MonthGroupAccountRunner implements Runnable {

        public static Logger logger = LoggerFactory.getLogger(MonthGroupAccountRunner.class);
        private List<GroupAccount> groupAccounts;
        private CountDownLatch latch;
        private GroupUserAccount parent;

        @Override
        public void run() {
            GroupAccountManager groupAccountManager = SpringContextHelper.getBean(GroupAccountManager.class);
            ExternalOrderManager externalOrderManager = SpringContextHelper.getBean(ExternalOrderManager.class);
            UserPackageManager userPackageManager = SpringContextHelper.getBean(UserPackageManager.class);
            WaterBillsManager waterBillsManager = SpringContextHelper.getBean(WaterBillsManager.class);
            AccountManager accountManager = SpringContextHelper.getBean(AccountManager.class);
            GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
            CouponService couponService = SpringContextHelper.getBean(CouponService.class);
            try {
                for (GroupAccount groupAccount : groupAccounts) {
                    Group group = groupManager.getById(groupAccount.getGroupId());
                    //如果已经停用，且billTime还存在，清空该数据
                    if (groupAccount.getActive() == false && groupAccount.getBillTime() != null) {
                        groupAccount.setBillTime(null);
                        groupAccount = groupAccountManager.saveOrUpdate(groupAccount);
                    }
                    // 包年包月，如果已经过期，设为false
                    if (System.currentTimeMillis() >= groupAccount.getExpireTime().getTime()) {
                        groupAccount.setActive(false);
                        groupAccount = groupAccountManager.saveOrUpdate(groupAccount);
                        continue;
                    }
                    // After a slice is charged, billTime sits at the slice end, so the account is
                    // skipped until the current time passes that end.
                    if ((groupAccount.getBillTime() != null && groupAccount.getBillTime() >= groupAccount.getExpireTime().getTime()) || (groupAccount.getBillTime() != null && System.currentTimeMillis() < groupAccount.getBillTime()))
                        continue; //已结算到到期时间，或未到计费时间
                    if (groupAccount.getBillTime() == null) {
                        groupAccount.setBillTime(System.currentTimeMillis());
                        groupAccount = groupAccountManager.saveOrUpdate(groupAccount);
                    }
                    UserPackage userPackage = userPackageManager.getById(groupAccount.getUserPackageId());
                    DateTime startTime = new DateTime(groupAccount.getBillTime());
                    // A slice is 30 days plus 9600 × 3600 = 34,560,000 ms, i.e. 729.6 hours when
                    // no clock change falls inside it.
                    DateTime endTime = startTime.plusDays(30).plusMillis(9600 * 3600);
                    // The slice is capped at expireTime, so the last slice only covers up to
                    // expiry.
                    if (endTime.getMillis() > groupAccount.getExpireTime().getTime())
                        endTime = new DateTime(groupAccount.getExpireTime().getTime());
                    // Example: a full slice gives hours 729.600000 and a slice capped 10 days
                    // after start gives 240.000000.
                    BigDecimal hours = BigDecimal.valueOf(endTime.getMillis() - startTime.getMillis()).divide(BigDecimal.valueOf(3600 * 1000), 6, BigDecimal.ROUND_HALF_UP);
                    boolean canAccount = true;
                    // Reads the mprice field unless a positive price is already stored on the
                    // account.
                    BigDecimal price = parent.getGroupAccountPrice(groupAccount, "default", "month");
                    if (price.doubleValue() < 0) {
                        logger.warn("用户包单价未配置，无法执行扣费！");
                        parent.reportPriceNotConfigedAsync(group.getName(), "连续包月计费", "用户包", userPackage.getName(), groupAccount.getId());
                        canAccount = false;
                    }
                    if (canAccount) {
                        List<ExternalOrder> externalOrders = externalOrderManager.getByFilter("account#EQUAL#" + group.getId());
                        ExternalOrder externalOrder = null;
                        if (externalOrders.size() > 0) {
                            externalOrder = externalOrders.get(0);
                        }
                        boolean charged = false;
                        try {
                            // Cost is unit price × hours × package size, as in the package runner
                            // but over one slice.
                            BigDecimal money = price.multiply(hours).multiply(BigDecimal.valueOf(userPackage.getSize()));
                            Account targetGroupAccount = parent.getUserAccount(group.getId());
                            //获取是否优先欠费标志
                            Boolean preferArrearage = parent.getPreferArrearage(group);
                            boolean accountOK = false;
                            if (preferArrearage) {
                                accountOK = true;
                            } else {
                                //获取计费模式
                                String accountType = "global";
                                if (group.getAccountType() == null || group.getAccountType().isEmpty()) {
                                    group.setAccountType("global");
                                    group = groupManager.saveOrUpdate(group);
                                } else
                                    accountType = group.getAccountType();
                                // The global-mode check and shortening behave as in the package
                                // runner, using the "month" coupon type when asking for the
                                // available amount.
                                if (accountType.compareToIgnoreCase("global") == 0) {
                                    if (targetGroupAccount.getBalance() > 0) accountOK = true;
                                    BigDecimal balanceAndCoupon = parent.getUserOrGroupAvaliableMoney(targetGroupAccount, "month");
                                    if (targetGroupAccount.getBalance() > 0 && balanceAndCoupon.doubleValue() < money.doubleValue()) {
                                        BigDecimal newHours = balanceAndCoupon.divide(price, 6, BigDecimal.ROUND_HALF_UP);
                                        DateTime newEndTime = new DateTime(startTime.getMillis() + newHours.multiply(BigDecimal.valueOf(1000)).multiply(BigDecimal.valueOf(3600)).setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
                                        endTime = newEndTime;
                                        hours = newHours;
                                        money = balanceAndCoupon;
                                    }
                                }
                                if (accountType.compareToIgnoreCase("single") == 0) accountOK = false;
                            }
                            if (accountOK) {
                                BigDecimal couponMoney = null;
                                BigDecimal newMoney = null;
                                if (parent.isCouponAvaliable(group.getId(), "month")) {
                                    couponMoney = money.multiply(parent.getCouponScale(targetGroupAccount, group.getId(), "month"));
                                    newMoney = money.subtract(couponMoney);
                                } else {
                                    couponMoney = BigDecimal.ZERO;
                                    newMoney = money;
                                }
                                // The bill is labelled with the month bill type so it can be told
                                // apart from package charges.
                                WaterBills waterBills = parent.getWaterBills(group, groupAccount, userPackage.getName(), externalOrder, startTime, endTime, newMoney, price, "连续包月");
                                //计算优惠券
                                if (parent.isCouponAvaliable(group.getId(), "month")) {
                                    BigDecimal result = couponService.runCoupon(group.getId(), "month", couponMoney, waterBills);
                                    newMoney = newMoney.add(result);
                                    waterBills = parent.getWaterBills(group, groupAccount, userPackage.getName(), externalOrder, startTime, endTime, newMoney, price, "连续包月");
                                }
                                //处理扣费
                                targetGroupAccount.setBalance(BigDecimal.valueOf(targetGroupAccount.getBalance()).subtract(newMoney).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
                                targetGroupAccount = accountManager.saveOrUpdate(targetGroupAccount);
                                charged = true;
                                waterBills.setBalance(targetGroupAccount.getBalance());
                                waterBills = waterBillsManager.saveOrUpdate(waterBills);
                                //处理状态，重置结算标记
                                groupAccount.setLockTime(endTime.toDate());
                                // billTime moves to the slice end, so the next slice starts
                                // exactly where this one stopped.
                                groupAccount.setBillTime(endTime.getMillis());
                                groupAccount.setActive(true);
                                groupAccount = groupAccountManager.saveOrUpdate(groupAccount);
                                // 记录本次结算；
                                parent.commitIncome(price, groupAccount, "month", startTime, endTime, hours.multiply(BigDecimal.valueOf(userPackage.getSize())));
                            } else {
                                List<User> reportUsers = CloudUtils.getEnterpriseManager(group);
                                MessageBuilder.MESSAGE("account.accountFail").setTitleFormat().setMessageFormat("用户包：" + userPackage.getName()).report(reportUsers);
                                groupAccount.setBillTime(startTime.getMillis());
                                groupAccount.setActive(false);
                                groupAccount = groupAccountManager.saveOrUpdate(groupAccount);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A failure before the balance save rolls billTime back to the slice
                            // start and deactivates the account; after it, billTime still advances
                            // so the slice is not charged twice.
                            groupAccount.setBillTime(charged ? endTime.getMillis() : startTime.getMillis());
                            if (!charged) groupAccount.setActive(false);
                            groupAccount = groupAccountManager.saveOrUpdate(groupAccount);
                            continue;
                        }
                    } else {
                        // With no price, the slice start is kept so it is retried on a later run.
                        groupAccount.setBillTime(startTime.getMillis());
                        groupAccount = groupAccountManager.saveOrUpdate(groupAccount);
                        continue;
                    }
                }
            } catch (Exception e) {
                // An error outside the per-account handling stops the remaining accounts of this
                // group for this run.
                e.printStackTrace();
            } finally {
                latch.countDown();
            }
        }

        public MonthGroupAccountRunner(List<GroupAccount> groupAccounts, CountDownLatch latch, GroupUserAccount parent) {
            this.groupAccounts = groupAccounts;
            this.latch = latch;
            this.parent = parent;
        }

        public MonthGroupAccountRunner() {
        }

        public List<GroupAccount> getGroupAccounts() {
            return groupAccounts;
        }

        public CountDownLatch getLatch() {
            return latch;
        }

        public GroupUserAccount getParent() {
            return parent;
        }

        public void setGroupAccounts(List<GroupAccount> groupAccounts) {
            this.groupAccounts = groupAccounts;
        }

        public void setLatch(CountDownLatch latch) {
            this.latch = latch;
        }

        public void setParent(GroupUserAccount parent) {
            this.parent = parent;
        }
    }

    /**
     * Entry point for the demand schedule, with the same fan-out and wait as the other two but a
     * "demand" filter and DemandGroupAccountRunner.
     */
    @Override
    public void demandAccounter() {
        logger.info("groupAccount 按需购买计费服务启动中...");
        try {
            GroupAccountManager groupAccountManager = SpringContextHelper.getBean(GroupAccountManager.class);
            // Only demand accounts with startBill true start a runner, though the runner reloads
            // the group's demand accounts without that condition.
            List<GroupAccount> groupAccounts = groupAccountManager.getByFilter("billType#EQUAL#" + "demand_&_startBill#EQUAL#true");
            Map<String, List<GroupAccount>> group2account = groupAccounts.stream().collect(Collectors.groupingBy(GroupAccount::getGroupId));
            if (group2account.keySet().size() == 0) return;
            CountDownLatch latch = new CountDownLatch(group2account.keySet().size());
            ExecutorService executorService = Executors.newFixedThreadPool(group2account.keySet().size() > 10 ? 10 : group2account.keySet().size());
            for (String key : group2account.keySet()) {
                DemandGroupAccountRunner demandGroupAccountRunner = new DemandGroupAccountRunner(group2account.get(key), latch, this);
                executorService.submit(demandGroupAccountRunner);
                try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
            }
            latch.await(group2account.keySet().size(), TimeUnit.MINUTES);
            executorService.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("groupAccount 按需购买计费服务出错：" + e.getMessage());
        }
        logger.info("groupAccount 按需购买计费服务已结束...");
    }

    /**
     * Charges each unlocked user of one group a demand slice at the group's demand price. The
     * group-level GroupAccount acts as a gate: inactive, unpriced or already billed to expiry
     * stops the whole group. Each user has their own billTime, so users are billed on their own
     * schedules.
     */
    public static class DemandGroupAccountRunner implements Runnable {

        public static Logger logger = LoggerFactory.getLogger(DemandGroupAccountRunner.class);
        private List<GroupAccount> groupAccounts;
        private CountDownLatch latch;
        private GroupUserAccount parent;

        @Override
        public void run() {
            try {
                GroupAccountManager groupAccountManager = SpringContextHelper.getBean(GroupAccountManager.class);
                WaterBillsManager waterBillsManager = SpringContextHelper.getBean(WaterBillsManager.class);
                AccountManager accountManager = SpringContextHelper.getBean(AccountManager.class);
                UserManager userManager = SpringContextHelper.getBean(UserManager.class);
                ExternalOrderManager externalOrderManager = SpringContextHelper.getBean(ExternalOrderManager.class);
                GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
                CouponService couponService = SpringContextHelper.getBean(CouponService.class);
                UserPackageManager userPackageManager = SpringContextHelper.getBean(UserPackageManager.class);
                // Only the group id is taken from the field list; all entries share it because of
                // the grouping.
                Group group = groupManager.getById(groupAccounts.get(0).getGroupId());
                boolean canAccount = true;
                BigDecimal price = null;
                GroupAccount groupAccount = null;
                // This local list shadows the field. The field only supplies the group; the demand
                // GroupAccounts of that group are reloaded, and the first one drives price, expiry
                // and state for all users.
                List<GroupAccount> groupAccounts = groupAccountManager.getByFilter("groupId#EQUAL#" + group.getId() + "_&_billType#EQUAL#demand");
                // Without a demand account the runner returns, and the finally block still counts
                // down the latch.
                if (groupAccounts.size() == 0) {
                    logger.warn("未给组配置用户包，无法执行扣费！");
                    canAccount = false;
                } else {
                    groupAccount = groupAccounts.get(0);
                    UserPackage userPackage = userPackageManager.getById(groupAccount.getUserPackageId());
                    // Reads the dprice field unless the account already stores a positive price.
                    price = parent.getGroupAccountPrice(groupAccount, "default", "demand");
                    if (price.doubleValue() < 0) {
                        logger.warn("用户包单价未配置，无法执行扣费！");
                        parent.reportPriceNotConfigedAsync(group.getName(), "按需计费", "用户包", userPackage.getName(), groupAccount.getId());
                        canAccount = false;
                    }
                }
                if (!canAccount) return;
                // Unlike the package and month runners, an inactive demand account is not billed:
                // billTime is cleared and the runner stops for this group.
                if (groupAccount.getActive() == false) {
                    if (groupAccount.getBillTime() != null) {
                        groupAccount.setBillTime(null);
                        groupAccount = groupAccountManager.saveOrUpdate(groupAccount);
                    }
                    return;
                }
                // Once the group billTime reaches expiry the runner stops before the user loop,
                // and no user of the group is billed.
                if (groupAccount.getBillTime() != null && groupAccount.getBillTime() >= groupAccount.getExpireTime().getTime())
                    return;
                // The group billTime is only used as the gate above and is set to now on first
                // use.
                if (groupAccount.getBillTime() == null) {
                    groupAccount.setBillTime(System.currentTimeMillis());
                    groupAccount = groupAccountManager.saveOrUpdate(groupAccount);
                }
                List<ExternalOrder> externalOrders = externalOrderManager.getByFilter("account#EQUAL#" + group.getId());
                ExternalOrder externalOrder = null;
                if (externalOrders.size() > 0) {
                    externalOrder = externalOrders.get(0);
                }
                // 处理用户；
                List<User> users = userManager.getByFilter("groupId#EQUAL#" + group.getId());
                // Users are listed by groupId; each user's slice is priced and charged on its own.
                for (User user : users) {
                    // A locked user with a pending billTime has it cleared. Locked users are
                    // skipped and later users in the list are still billed.
                    if (user.isLocked()) {
                        if (user.getBillTime() != null) {
                            user.setBillTime(null);
                            user = userManager.saveOrUpdate(user);
                        }
                        continue;
                    }
                    // A user whose billTime lies in the future is not yet due.
                    if (user.getBillTime() != null && System.currentTimeMillis() < user.getBillTime()) continue; //未到计费时间
                    // A user billed for the first time starts now, and the start is saved before
                    // charging.
                    if (user.getBillTime() == null) {
                        user.setBillTime(System.currentTimeMillis());
                        user = userManager.saveOrUpdate(user);
                    }
                    DateTime startTime = new DateTime(user.getBillTime());
                    // The slice has the same 34,560,000 ms offset as month billing and is capped
                    // at the group account's expiry.
                    DateTime endTime = startTime.plusDays(30).plusMillis(9600 * 3600);
                    if (endTime.getMillis() > groupAccount.getExpireTime().getTime())
                        endTime = new DateTime(groupAccount.getExpireTime().getTime());
                    // When expiry is at or before the user's billTime, the capped span would be
                    // empty or negative, so the user is skipped.
                    if (!endTime.isAfter(startTime)) continue;
                    BigDecimal hours = BigDecimal.valueOf(endTime.getMillis() - startTime.getMillis()).divide(BigDecimal.valueOf(3600 * 1000), 6, BigDecimal.ROUND_HALF_UP);
                    boolean charged = false;
                    try {
                        // Cost is price × hours with no size factor, since each user counts as one
                        // unit; e.g. 0.02 × 729.6 = 14.592.
                        BigDecimal money = price.multiply(hours);
                        Account targetGroupAccount = parent.getUserAccount(group.getId());
                        //获取是否优先欠费标志
                        Boolean preferArrearage = parent.getPreferArrearage(group);
                        boolean accountOK = false;
                        if (preferArrearage) {
                            accountOK = true;
                        } else {
                            //获取计费模式
                            String accountType = "global";
                            if (group.getAccountType() == null || group.getAccountType().isEmpty()) {
                                group.setAccountType("global");
                                group = groupManager.saveOrUpdate(group);
                            } else
                                accountType = group.getAccountType();
                            // The global-mode check and shortening behave as in the other runners;
                            // the balance is reread for each user, so earlier users' charges
                            // reduce what later users can use.
                            if (accountType.compareToIgnoreCase("global") == 0) {
                                if (targetGroupAccount.getBalance() > 0) accountOK = true;
                                BigDecimal balanceAndCoupon = parent.getUserOrGroupAvaliableMoney(targetGroupAccount, "demand");
                                if (targetGroupAccount.getBalance() > 0 && balanceAndCoupon.doubleValue() < money.doubleValue()) {
                                    BigDecimal newHours = balanceAndCoupon.divide(price, 6, BigDecimal.ROUND_HALF_UP);
                                    DateTime newEndTime = new DateTime(startTime.getMillis() + newHours.multiply(BigDecimal.valueOf(1000)).multiply(BigDecimal.valueOf(3600)).setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
                                    endTime = newEndTime;
                                    hours = newHours;
                                    money = balanceAndCoupon;
                                }
                            }
                            if (accountType.compareToIgnoreCase("single") == 0) accountOK = false;
                        }
                        if (accountOK) {
                            BigDecimal couponMoney = null;
                            BigDecimal newMoney = null;
                            if (parent.isCouponAvaliable(group.getId(), "demand")) {
                                couponMoney = money.multiply(parent.getCouponScale(targetGroupAccount, group.getId(), "demand"));
                                newMoney = money.subtract(couponMoney);
                            } else {
                                couponMoney = BigDecimal.ZERO;
                                newMoney = money;
                            }
                            // The bill names the user in its resource name and uses the per-user
                            // demand bill type.
                            WaterBills waterBills = parent.getWaterBills(group, groupAccount, user.getUsername(), externalOrder, startTime, endTime, newMoney, price, "按需连续包月");
                            //计算优惠券
                            if (parent.isCouponAvaliable(group.getId(), "demand")) {
                                BigDecimal result = couponService.runCoupon(group.getId(), "demand", couponMoney, waterBills);
                                newMoney = newMoney.add(result);
                                waterBills = parent.getWaterBills(group, groupAccount, user.getUsername(), externalOrder, startTime, endTime, newMoney, price, "按需连续包月");
                            }
                            //处理扣费
                            targetGroupAccount.setBalance(BigDecimal.valueOf(targetGroupAccount.getBalance()).subtract(newMoney).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
                            targetGroupAccount = accountManager.saveOrUpdate(targetGroupAccount);
                            charged = true;
                            waterBills.setBalance(targetGroupAccount.getBalance());
                            waterBills = waterBillsManager.saveOrUpdate(waterBills);
                            //处理状态，重置结算标记
                            user.setBillTime(endTime.getMillis());
                            user = userManager.saveOrUpdate(user);
                            // 记录本次结算；
                            parent.commitIncome(price, groupAccount, "demand", startTime, endTime, hours.multiply(BigDecimal.valueOf(1)));
                            // 刷新包结算状态；
                            groupAccount.setLockTime(endTime.toDate());
                            // The group account's billTime and lockTime take the end of the last
                            // user charged, so the gate near the top of run compares expiry with
                            // that user's end.
                            groupAccount.setBillTime(endTime.getMillis());
                            groupAccount = groupAccountManager.saveOrUpdate(groupAccount);
                        } else {
                            // Managers are notified and the group account is deactivated with
                            // billTime at this user's start. The loop still goes on to the
                            // remaining users, and the next run stops at the inactive check.
                            List<User> reportUsers = CloudUtils.getEnterpriseManager(group);
                            MessageBuilder.MESSAGE("account.accountFail").setTitleFormat().setMessageFormat("用户包：" + user.getUsername()).report(reportUsers);
                            groupAccount.setBillTime(startTime.getMillis());
                            groupAccount.setActive(false);
                            groupAccount = groupAccountManager.saveOrUpdate(groupAccount);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failure affects only this user. Before the balance is saved their
                        // billTime is rewound so the same period is retried next run; after it,
                        // billTime moves to the charged end.
                        user.setBillTime(charged ? endTime.getMillis() : startTime.getMillis());
                        user = userManager.saveOrUpdate(user);
                    }
                }
            } catch (Exception e) {
                // An error outside the per-user catch, such as a lookup before the loop, ends
                // billing for this group until the next run.
                e.printStackTrace();
            } finally {
                // The latch is counted down on every path, including the early returns above.
                latch.countDown();
            }
        }

        public DemandGroupAccountRunner(List<GroupAccount> groupAccounts, CountDownLatch latch, GroupUserAccount parent) {
            this.groupAccounts = groupAccounts;
            this.latch = latch;
            this.parent = parent;
        }

        public DemandGroupAccountRunner() {
        }

        public List<GroupAccount> getGroupAccounts() {
            return groupAccounts;
        }

        public CountDownLatch getLatch() {
            return latch;
        }

        public GroupUserAccount getParent() {
            return parent;
        }

        public void setGroupAccounts(List<GroupAccount> groupAccounts) {
            this.groupAccounts = groupAccounts;
        }

        public void setLatch(CountDownLatch latch) {
            this.latch = latch;
        }

        public void setParent(GroupUserAccount parent) {
            this.parent = parent;
        }
    }

    /**
     * The single-resource package entry point does nothing in this class; billing only happens
     * through the batch methods.
     */
    @Override
    public void packageAccounter(String userResourceId) {
    }

    /**
     * The single-resource month entry point is empty here.
     */
    @Override
    public void monthAccounter(String userResourceId) {
    }

    /**
     * The single-resource demand entry point is empty here.
     */
    @Override
    public void demandAccounter(String userResourceId) {
    }
}

/*
 * Charges group accounts for optimize-package resources billed by package or by month, writing a
 * spend bill for each charge. Each batch entry point loads the matching resources, groups them by
 * group id, and runs one runner per group on a pool of at most ten threads, waiting on a shared
 * latch. Each runner walks its group's resources in order and moves each one's billTime forward as
 * its billing cursor. For each resource it resolves a discounted unit price through
 * getGroupOptimizePrice, charges price times hours against the group account, builds the bill with
 * getWaterBills, and saves the resource and account through the managers. The single-resource
 * overloads reuse the same runners with a one-item list.
 */
package com.norvalio.main.center.finance.account;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.account.Account;
import com.norvalio.main.api.model.billing.account.WaterBills;
import com.norvalio.main.api.model.billing.monitor.Accounter;
import com.norvalio.main.api.model.billing.price.OptimizePrice;
import com.norvalio.main.api.model.console.OptimizePackage;
import com.norvalio.main.api.model.external.ExternalOrder;
import com.norvalio.main.api.model.resource.GroupOptimize;
import com.norvalio.main.center.finance.CouponService;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.billing.AccountManager;
import com.norvalio.main.module.billing.WaterBillsManager;
import com.norvalio.main.module.billing.price.OptimizePriceManager;
import com.norvalio.main.module.console.OptimizePackageManager;
import com.norvalio.main.module.external.ExternalOrderManager;
import com.norvalio.main.module.resource.GroupOptimizeManager;
import com.norvalio.main.utils.CloudUtils;
import com.norvalio.main.utils.DateUtil;
import com.norvalio.main.utils.MessageBuilder;
import com.norvalio.main.utils.SpringContextHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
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

public class GroupOptimizeAccount extends Accounter {
    /**
     * Resource type key for optimize resources; nothing in this class reads it.
     */
    public static final String RES_TYPE_GROUPOPTIMIZE = "groupOptimize";
    private Logger logger = LoggerFactory.getLogger(GroupOptimizeAccount.class);

    // 获取软件优化包收费，是按照固定价格的
    private BigDecimal getGroupOptimizePrice(GroupOptimize groupOptimize, String groupId, String billType) {
        // Resolves an hourly unit price in three steps: a positive price already stored on the
        // resource, then the per-group price table row for the package, then the resource's
        // discount. A negative return means no price is configured, and callers skip billing in
        // that case. Beans come from the Spring context on every call, so this runs on runner
        // threads without injected fields.
        OptimizePackageManager optimizePackageManager = SpringContextHelper.getBean(OptimizePackageManager.class);
        OptimizePriceManager optimizePriceManager = SpringContextHelper.getBean(OptimizePriceManager.class);
        GroupOptimizeManager groupOptimizeManager = SpringContextHelper.getBean(GroupOptimizeManager.class);

        OptimizePackage optimizePackage = optimizePackageManager.getById(groupOptimize.getOptimizePackageId());
        BigDecimal instancePrice = BigDecimal.valueOf(-1.0);
        // A stored price above zero wins and the price table is not read. Null or non-positive
        // values fall through to the table lookup.
        if (groupOptimize.getPrice() == null || groupOptimize.getPrice() <= 0) {
            OptimizePrice target = null;
            List<OptimizePrice> optimizePrices = optimizePriceManager.getByFilter("optimizeId#EQUAL#" + optimizePackage.getId()
                    + "_&_groupId#EQUAL#" + groupId);
            // With no table row, a placeholder row with all three prices at -1.0 is saved for this
            // package and group id, and the returned price stays -1. The next run then finds that
            // row and still gets -1 until someone sets real prices.
            if (optimizePrices.size() == 0) {
                OptimizePrice userPrice = new OptimizePrice();
                userPrice.setPrice(-1.0);
                userPrice.setDprice(-1.0);
                userPrice.setMprice(-1.0);
                userPrice.setGroupId(groupId);
                userPrice.setOptimizeId(optimizePackage.getId());
                userPrice = optimizePriceManager.saveOrUpdate(userPrice);
            } else {
                target = optimizePrices.get(0);
                // Only the first matching row is used. "demand" reads dprice, "package" reads
                // price, and "month" reads mprice. Any other billType leaves the price at -1, so
                // it is reported as unconfigured.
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

            // A positive table price is copied onto the resource and saved, so later runs take the
            // stored-price branch. A table price of exactly 0 is not saved and comes back as 0,
            // which callers do not treat as unconfigured, because they only test for values below
            // zero.
            if (instancePrice.doubleValue() > 0) {
                groupOptimize.setPrice(instancePrice.doubleValue());
                groupOptimize = groupOptimizeManager.saveOrUpdate(groupOptimize);
            }
        } else {
            instancePrice = BigDecimal.valueOf(groupOptimize.getPrice());
        }

        // A discount of 0 is read as "no discount" and saved as 1, so the multiply below never
        // zeroes the price.
        if (groupOptimize.getDiscount() == 0) {
            groupOptimize.setDiscount(1D);
            groupOptimize = groupOptimizeManager.saveOrUpdate(groupOptimize);
        }

        //折扣计算
        if (instancePrice.doubleValue() > 0) {
            // Example: a stored price of 2.0 with a discount of 0.8 returns 1.6. A negative price
            // is returned unchanged, so the -1 "unconfigured" marker survives.
            instancePrice = instancePrice.multiply(BigDecimal.valueOf(groupOptimize.getDiscount()));
        }

        // The result can be negative (unconfigured), zero, or positive. It is not rounded here;
        // rounding happens only in the bill text and amounts.
        return instancePrice;
    }

    /**
     * Builds an unsaved spend bill at group level, with userName and userId both null, for one
     * billed span. Callers save it and then set the resulting balance on it.
     */
    private WaterBills getWaterBills(Group targetGroup, GroupOptimize groupOptimize, String resourceName, ExternalOrder externalOrder,
                                     DateTime startTime, DateTime endTime, BigDecimal money, BigDecimal price, String billType) {
        WaterBills waterBills = new WaterBills();
        waterBills.setGroupName(targetGroup.getName());
        waterBills.setUserName(null);
        waterBills.setProductCode("PRO11");
        waterBills.setProductName("许可优化");
        waterBills.setProductType("许可优化");
        waterBills.setUserResourceId(groupOptimize.getId());
        waterBills.setResourceId(groupOptimize.getOptimizePackageId());
        waterBills.setUserId(null);
        waterBills.setResourceName("许可优化：" + resourceName);
        // Holds the id of the external order found for the group, or null when none was found.
        waterBills.setExternalOrderId(externalOrder == null ? null : externalOrder.getId());
        waterBills.setCtype("spend");
        // The accounting period is taken from the span's start only. A span that crosses a month
        // boundary is booked to the month it starts in.
        waterBills.setPeriod(DateUtil.formatDate(startTime.toDate(), "yyyy-MM"));
        waterBills.setBillType(billType);
        waterBills.setTimerange(
                DateUtil.formatDate(startTime.toDate(), "yyyy-MM-dd HH:mm:ss")
                        + " 到 " +
                        DateUtil.formatDate(endTime.toDate(), "yyyy-MM-dd HH:mm:ss")
        );
        // The charged amount is rounded half-up to two decimals, for example 12.345 becomes 12.35.
        // Callers pass the post-coupon amount here, not the gross price times hours.
        waterBills.setMoney(money.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
        waterBills.setDescri("许可优化：" + resourceName);
        // The remark carries the bill type label and the unit price rounded to two decimals,
        // stated as a per-hour rate.
        waterBills.setRemark(billType + "，结算单价：" + price.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "元/每小时");
        waterBills.setCreateTime(new Date());
        return waterBills;
    }

    /**
     * Batch run for package-billed resources. One runner per group means resources of the same
     * group are charged one after another against one account, while different groups run in
     * parallel. Exceptions are logged and never propagate to the caller.
     */
    @Override
    public void packageAccounter() {
        logger.info("GroupOptimize 包年包月计费服务启动中...");
        try {
            //按租户计费
            GroupOptimizeManager groupOptimizeManager = SpringContextHelper.getBean(GroupOptimizeManager.class);
            List<GroupOptimize> groupOptimizes = groupOptimizeManager.getByFilter(
                    "billType#EQUAL#package_&_startBill#EQUAL#true");

            // Grouping by group id puts all resources that draw on the same group account into one
            // runner, so their balance updates are not interleaved across threads.
            Map<String, List<GroupOptimize>> group2link = groupOptimizes.stream().collect(
                    Collectors.groupingBy(GroupOptimize::getGroupId)
            );

            // With no matching resources, it returns before any latch or pool is created.
            if (group2link.keySet().size() == 0) {
                return;
            }

            // There is one count per group. Each runner counts down once in its finally block,
            // whether it finished or failed.
            CountDownLatch latch = new CountDownLatch(group2link.keySet().size());
            // The pool size is the group count capped at 10. For example, 3 groups get 3 threads,
            // and 25 groups get 10 threads with the rest queued.
            ExecutorService executorService = Executors.newFixedThreadPool(group2link.keySet().size() > 10 ? 10 : group2link.keySet().size());
            for (String key : group2link.keySet()) {
                PackageGroupOptimizeRunner packageGroupOptimizeRunner = new PackageGroupOptimizeRunner(group2link.get(key), latch, this);
                executorService.submit(packageGroupOptimizeRunner);
                try {
                    // Submissions are spaced 100 ms apart, so runner starts are staggered. An
                    // interrupt here is only printed and submission continues.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // It waits up to one minute per group in total, for example 5 groups means at most 5
            // minutes. shutdown then stops new submissions but lets running runners finish; it
            // does not interrupt them.
            latch.await(group2link.keySet().size(), TimeUnit.MINUTES);
            executorService.shutdown();

        } catch (Exception e) {
            // Any failure in loading, grouping or waiting is logged with its message. The
            // completion log line below still runs.
            e.printStackTrace();
            logger.error("GroupOptimize 包年包月计费服务出错：" + e.getMessage());
        }
        logger.info("GroupOptimize 包年包月计费服务已结束...");
    }

    /**
     * Bills package-type resources for one group. billTime is the point up to which a resource is
     * paid; a successful charge moves it to the end of the charged span.
     */
    public static class PackageGroupOptimizeRunner implements Runnable {
        public static Logger logger = LoggerFactory.getLogger(PackageGroupOptimizeRunner.class);
        /**
         * This group's resources, all sharing one group id, processed in list order.
         */
        private List<GroupOptimize> GroupOptimizes;
        /**
         * Latch shared with the batch caller; it is counted down exactly once per run.
         */
        private CountDownLatch latch;
        /**
         * The owning accounter, used for pricing, bill building and the inherited account, coupon
         * and income helpers.
         */
        private GroupOptimizeAccount parent;

        /**
         * For each resource, the run resets stale state, expires it, skips it if already paid
         * ahead, prices it, checks the account, then charges or deactivates it. A failure in one
         * resource is caught inside the loop, so the other resources in the group still run.
         */
        @Override
        public void run() {
            GroupOptimizeManager groupOptimizeManager = SpringContextHelper.getBean(GroupOptimizeManager.class);
            ExternalOrderManager externalOrderManager = SpringContextHelper.getBean(ExternalOrderManager.class);
            OptimizePackageManager optimizePackageManager = SpringContextHelper.getBean(OptimizePackageManager.class);
            WaterBillsManager waterBillsManager = SpringContextHelper.getBean(WaterBillsManager.class);
            AccountManager accountManager = SpringContextHelper.getBean(AccountManager.class);
            GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
            CouponService couponService = SpringContextHelper.getBean(CouponService.class);

            try {
                for (GroupOptimize groupOptimize : GroupOptimizes) {
                    // The group record supplies the account, the account type and the names used
                    // in bills and alerts.
                    Group group = groupManager.getById(groupOptimize.getGroupId());

                    // An inactive resource loses its billTime. The null check further down then
                    // restarts billing from the current time, so the span while it was inactive is
                    // not charged.
                    if (!groupOptimize.getActive() && groupOptimize.getBillTime() != null) {
                        groupOptimize.setBillTime(null);
                        groupOptimize = groupOptimizeManager.saveOrUpdate(groupOptimize);
                    }
                    // Once now reaches expireTime, the resource is marked inactive and nothing is
                    // charged for it in this run.
                    if (System.currentTimeMillis() >= groupOptimize.getExpireTime().getTime()) {
                        groupOptimize.setActive(false);
                        groupOptimize = groupOptimizeManager.saveOrUpdate(groupOptimize);
                        continue;
                    }
                    // The resource is skipped when billTime already reaches expireTime (paid to
                    // the end) or lies in the future (the paid span is still running). Both tests
                    // need billTime to be non-null.
                    if (groupOptimize.getBillTime() != null && groupOptimize.getBillTime() >= groupOptimize.getExpireTime().getTime()
                            || groupOptimize.getBillTime() != null && System.currentTimeMillis() < groupOptimize.getBillTime()) {
                        continue;
                    }

                    // A first run, or a reset after deactivation, starts the billing span at the
                    // current time and saves it before pricing.
                    if (groupOptimize.getBillTime() == null) {
                        groupOptimize.setBillTime(System.currentTimeMillis());
                        groupOptimize = groupOptimizeManager.saveOrUpdate(groupOptimize);
                    }
                    OptimizePackage optimizePackage = optimizePackageManager.getById(groupOptimize.getOptimizePackageId());

                    DateTime startTime = new DateTime(groupOptimize.getBillTime());
                    DateTime endTime = new DateTime(groupOptimize.getExpireTime());
                    // Package billing covers the whole span from billTime to expireTime, at six
                    // decimal places. For example, 2,592,000,000 ms gives 720.000000 hours.
                    BigDecimal hours = BigDecimal.valueOf(endTime.getMillis() - startTime.getMillis())
                            .divide(BigDecimal.valueOf(3600000L), 6, BigDecimal.ROUND_HALF_UP);

                    boolean canAccount = true;
                    // The price lookup passes "default" rather than this group's id, so the price
                    // table row it reads or creates is keyed to "default".
                    BigDecimal price = parent.getGroupOptimizePrice(groupOptimize, "default", "package");
                    if (price.doubleValue() < 0) {
                        logger.warn("许可优化包单价未配置，无法执行扣费！");
                        parent.reportPriceNotConfigedAsync(group.getName(), "包年计费", "许可优化", optimizePackage.getName(), groupOptimize.getId());
                        canAccount = false;
                    }
                    // Without a price, billTime is saved unchanged and active is left as it was,
                    // so the next run tries again from the same start.
                    if (!canAccount) {
                        groupOptimize.setBillTime(startTime.getMillis());
                        groupOptimize = groupOptimizeManager.saveOrUpdate(groupOptimize);
                        continue;
                    }
                    // The first external order whose account equals the group id is linked to the
                    // bill. If there is none, the bill gets a null order id.
                    List<ExternalOrder> externalOrders = externalOrderManager.getByFilter(
                            "account#EQUAL#" + group.getId());
                    ExternalOrder externalOrder = null;
                    if (externalOrders.size() > 0) {
                        externalOrder = externalOrders.get(0);
                    }

                    // This flag records whether the account balance has been saved, so the catch
                    // block can tell a failed charge from a failure after charging.
                    boolean charged = false;
                    try {
                        // This is the gross amount before any coupon. For example, a price of 1.6
                        // over 720 hours gives 1152.0.
                        BigDecimal money = price.multiply(hours);
                        Account targetGroupAccount = parent.getUserAccount(group.getId());
                        Boolean preferArrearage = parent.getPreferArrearage(group);
                        boolean accountOK = false;
                        // When the inherited helper returns true, the charge goes ahead whatever
                        // the balance is, so the balance may become negative.
                        if (preferArrearage) {
                            //允许欠费时直接计费
                            accountOK = true;
                        } else {
                            //获取用户的计费方式
                            String accountType = "global";
                            // A group with no account type is set to "global", which is saved to
                            // the group and used for this charge.
                            if (group.getAccountType() == null || group.getAccountType().isEmpty()) {
                                group.setAccountType(accountType);
                                group = groupManager.saveOrUpdate(group);
                            } else {
                                accountType = group.getAccountType();
                            }
                            // In "global" mode a charge goes ahead only while the balance is above
                            // zero. Any other type except "single" leaves accountOK false.
                            if (accountType.compareToIgnoreCase("global") == 0) {
                                if (targetGroupAccount.getBalance() > 0) {
                                    accountOK = true;
                                }
                                BigDecimal balanceAndCoupon = parent.getUserOrGroupAvaliableMoney(targetGroupAccount, "package");
                                // When the available amount covers only part of the charge, the
                                // span is shortened to what it can pay for. For example, with 50
                                // available, a price of 2 and money of 100, newHours is 25.000000,
                                // endTime becomes start plus 90,000,000 ms, and money becomes 50.
                                if (targetGroupAccount.getBalance() > 0 && balanceAndCoupon.doubleValue() < money.doubleValue()) {
                                    //溢流计算
                                    BigDecimal newHours = balanceAndCoupon.divide(price, 6, BigDecimal.ROUND_HALF_UP);
                                    DateTime newEndTime = new DateTime(startTime.getMillis() +
                                            newHours.multiply(BigDecimal.valueOf(1000)).multiply(BigDecimal.valueOf(3600)).setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
                                    endTime = newEndTime;
                                    hours = newHours;
                                    money = balanceAndCoupon;
                                }
                            }

                            // The "single" type never passes this check, so such groups are
                            // charged only when arrears are allowed.
                            if (accountType.compareToIgnoreCase("single") == 0) {
                                accountOK = false;
                            }
                        }

                        // On success the path is: split off the coupon share, run the coupon,
                        // debit the rest from the balance, save the bill, then advance billTime.
                        if (accountOK) {
                            //代金券计算：
                            BigDecimal couponMoney = null;
                            BigDecimal newMoney = null;
                            // The coupon share is money times the inherited coupon scale. For
                            // example, money of 100 with a scale of 0.3 gives couponMoney 30 and
                            // newMoney 70.
                            if (parent.isCouponAvaliable(group.getId(), "package")) {
                                //需要使用代金券
                                couponMoney = money.multiply(parent.getCouponScale(targetGroupAccount, group.getId(), "package"));
                                newMoney = money.subtract(couponMoney);
                            } else {
                                couponMoney = BigDecimal.ZERO;
                                newMoney = money;
                            }

                            // The bill is built before the coupon runs because runCoupon receives
                            // it. It is rebuilt afterwards when the coupon result changes the
                            // amount.
                            WaterBills waterBills = parent.getWaterBills(group, groupOptimize,
                                    optimizePackage.getName(), externalOrder, startTime, endTime, newMoney, price, "包年包月");
                            // Whatever runCoupon returns is added back onto the amount taken from
                            // the balance. For example, 70 plus a result of 5 gives 75, and the
                            // bill is rebuilt with 75.
                            if (parent.isCouponAvaliable(group.getId(), "package")) {
                                // 执行代金券
                                BigDecimal result = couponService.runCoupon(group.getId(), "package", couponMoney, waterBills);
                                newMoney = newMoney.add(result);
                                waterBills = parent.getWaterBills(group, groupOptimize, optimizePackage.getName(), externalOrder, startTime, endTime, newMoney, price, "包年包月");
                            }
                            // The balance is reduced by the post-coupon amount and rounded half-up
                            // to two decimals. For example, 200 minus 75 gives 125.00.
                            targetGroupAccount.setBalance(BigDecimal.valueOf(targetGroupAccount.getBalance()).subtract(newMoney).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
                            targetGroupAccount = accountManager.saveOrUpdate(targetGroupAccount);
                            charged = true;
                            // The bill records the balance as it stands after the saved debit.
                            waterBills.setBalance(targetGroupAccount.getBalance());
                            waterBills = waterBillsManager.saveOrUpdate(waterBills);

                            // billTime and lockTime both move to the end of the charged span. A
                            // full charge puts billTime at expireTime, so later runs skip the
                            // resource until it expires.
                            groupOptimize.setLockTime(endTime.toDate());
                            groupOptimize.setBillTime(endTime.getMillis());
                            groupOptimize.setActive(true);
                            groupOptimize = groupOptimizeManager.saveOrUpdate(groupOptimize);

                            // Income is recorded with the possibly shortened hours and end time,
                            // after the resource has been saved.
                            parent.commitIncome(price, groupOptimize, "package", startTime, endTime, hours);
                        } else {
                            //告警
                            List<User> reportUsers = CloudUtils.getEnterpriseManager(group);
                            // When the account cannot pay, the group's enterprise managers get an
                            // account-failure message naming the package.
                            MessageBuilder.MESSAGE("account.accountFail")
                                    .setTitleFormat()
                                    .setMessageFormat("软件优化包：" + optimizePackage.getName())
                                    .report(reportUsers);
                            // The start is kept and the resource is deactivated. On the next run
                            // the inactive reset clears billTime, and billing restarts from that
                            // run's current time.
                            groupOptimize.setBillTime(startTime.getMillis());
                            groupOptimize.setActive(false);
                            groupOptimize = groupOptimizeManager.saveOrUpdate(groupOptimize);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failure before the balance is saved rolls billTime back and deactivates
                        // this one resource; after it, billTime moves to the charged end. The loop
                        // then continues with the next resource of the group.
                        groupOptimize.setBillTime(charged ? endTime.getMillis() : startTime.getMillis());
                        if (!charged) groupOptimize.setActive(false);
                        groupOptimize = groupOptimizeManager.saveOrUpdate(groupOptimize);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The count down happens in finally, so the batch caller's wait ends even if the
                // group loop throws.
                latch.countDown();
            }

        }

        /**
         * Takes the group's resources, the shared latch and the owning accounter. All three are
         * used in run.
         */
        public PackageGroupOptimizeRunner(List<GroupOptimize> GroupOptimizes, CountDownLatch latch, GroupOptimizeAccount parent) {
            this.GroupOptimizes = GroupOptimizes;
            this.latch = latch;
            this.parent = parent;
        }

        /**
         * Leaves every field null. The setters must supply the list, latch and parent before run
         * is called.
         */
        public PackageGroupOptimizeRunner() {
        }

        public List<GroupOptimize> getGroupOptimizes() {
            return GroupOptimizes;
        }

        public CountDownLatch getLatch() {
            return latch;
        }

        public GroupOptimizeAccount getParent() {
            return parent;
        }

        public void setGroupOptimizes(List<GroupOptimize> GroupOptimizes) {
            this.GroupOptimizes = GroupOptimizes;
        }

        public void setLatch(CountDownLatch latch) {
            this.latch = latch;
        }

        public void setParent(GroupOptimizeAccount parent) {
            this.parent = parent;
        }
    }

    /**
     * Batch run for month-billed resources. Selection, grouping, pool sizing, staggering and
     * waiting follow packageAccounter, with MonthGroupOptimizeRunner used as the task.
     */
    @Override
    public void monthAccounter() {
        logger.info("groupAccount 逐月打包计费服务启动中...");

        try {
            //按租户计费
            GroupOptimizeManager groupOptimizeManager = SpringContextHelper.getBean(GroupOptimizeManager.class);
            List<GroupOptimize> groupOptimizes = groupOptimizeManager.getByFilter(
                    "billType#EQUAL#month_&_startBill#EQUAL#true");

            Map<String, List<GroupOptimize>> group2link = groupOptimizes.stream().collect(
                    Collectors.groupingBy(GroupOptimize::getGroupId)
            );

            if (group2link.keySet().size() == 0) {
                return;
            }

            // There is one latch count per group, counted down in each runner's finally block.
            CountDownLatch latch = new CountDownLatch(group2link.keySet().size());
            ExecutorService executorService = Executors.newFixedThreadPool(group2link.keySet().size() > 10 ? 10 : group2link.keySet().size());
            for (String key : group2link.keySet()) {
                MonthGroupOptimizeRunner monthGroupOptimizeRunner = new MonthGroupOptimizeRunner(group2link.get(key), latch, this);
                executorService.submit(monthGroupOptimizeRunner);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // It waits up to one minute per group, then shuts the pool down without interrupting
            // runners still working.
            latch.await(group2link.keySet().size(), TimeUnit.MINUTES);
            executorService.shutdown();

        } catch (Exception e) {
            e.printStackTrace();
            logger.error("groupAccount 逐月打包计费服务出错：" + e.getMessage());
        }
        logger.info("groupAccount 逐月打包计费服务已结束...");
    }

    /**
     * Bills month-type resources for one group. Each run charges at most one fixed-length period
     * per resource, starting at its billTime.
     */
    public static class MonthGroupOptimizeRunner implements Runnable {
        public static Logger logger = LoggerFactory.getLogger(MonthGroupOptimizeRunner.class);
        private List<GroupOptimize> GroupOptimizes;
        private CountDownLatch latch;
        private GroupOptimizeAccount parent;

        /**
         * The steps match the package runner's run. The difference is that the span is a fixed
         * period after billTime instead of running to expireTime, and pricing, coupons and
         * available money use "month".
         */
        @Override
        public void run() {
            GroupOptimizeManager groupOptimizeManager = SpringContextHelper.getBean(GroupOptimizeManager.class);
            ExternalOrderManager externalOrderManager = SpringContextHelper.getBean(ExternalOrderManager.class);
            OptimizePackageManager optimizePackageManager = SpringContextHelper.getBean(OptimizePackageManager.class);
            WaterBillsManager waterBillsManager = SpringContextHelper.getBean(WaterBillsManager.class);
            AccountManager accountManager = SpringContextHelper.getBean(AccountManager.class);
            GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
            CouponService couponService = SpringContextHelper.getBean(CouponService.class);

            try {
                for (GroupOptimize groupOptimize : GroupOptimizes) {
                    Group group = groupManager.getById(groupOptimize.getGroupId());

                    // An inactive resource loses its billTime, so its next period starts at the
                    // current time.
                    if (!groupOptimize.getActive() && groupOptimize.getBillTime() != null) {
                        groupOptimize.setBillTime(null);
                        groupOptimize = groupOptimizeManager.saveOrUpdate(groupOptimize);
                    }
                    if (System.currentTimeMillis() >= groupOptimize.getExpireTime().getTime()) {
                        groupOptimize.setActive(false);
                        groupOptimize = groupOptimizeManager.saveOrUpdate(groupOptimize);
                        continue;
                    }
                    if (groupOptimize.getBillTime() != null && groupOptimize.getBillTime() >= groupOptimize.getExpireTime().getTime()
                            || groupOptimize.getBillTime() != null && System.currentTimeMillis() < groupOptimize.getBillTime()) {
                        continue;
                    }
                    if (groupOptimize.getBillTime() == null) {
                        groupOptimize.setBillTime(System.currentTimeMillis());
                        groupOptimize = groupOptimizeManager.saveOrUpdate(groupOptimize);
                    }
                    OptimizePackage optimizePackage = optimizePackageManager.getById(groupOptimize.getOptimizePackageId());

                    DateTime startTime = new DateTime(groupOptimize.getBillTime());

                    // A period is 30 days plus a fixed extra number of milliseconds. It is not
                    // clipped to expireTime, so the last period can end after the resource
                    // expires.
                    DateTime endTime = startTime
                            .plusDays(30)
                            .plusMillis(34560000);

                    // The hours of the fixed period are computed the same way as in the package
                    // runner, at six decimal places.
                    BigDecimal hours = BigDecimal.valueOf(endTime.getMillis() - startTime.getMillis())
                            .divide(BigDecimal.valueOf(3600000L), 6, BigDecimal.ROUND_HALF_UP);

                    boolean canAccount = true;
                    // The monthly price is read with the "default" group id. A negative result
                    // means no monthly price is configured.
                    BigDecimal price = parent.getGroupOptimizePrice(groupOptimize, "default", "month");
                    if (price.doubleValue() < 0) {
                        logger.warn("许可优化单价未配置，无法执行扣费！");
                        parent.reportPriceNotConfigedAsync(group.getName(), "连续包月计费", "许可优化", optimizePackage.getName(), groupOptimize.getId());
                        canAccount = false;
                    }
                    if (!canAccount) {
                        groupOptimize.setBillTime(startTime.getMillis());
                        groupOptimize = groupOptimizeManager.saveOrUpdate(groupOptimize);
                        continue;
                    }
                    List<ExternalOrder> externalOrders = externalOrderManager.getByFilter(
                            "account#EQUAL#" + group.getId());
                    ExternalOrder externalOrder = null;
                    if (externalOrders.size() > 0) {
                        externalOrder = externalOrders.get(0);
                    }

                    boolean charged = false;
                    try {
                        BigDecimal money = price.multiply(hours);
                        Account targetGroupAccount = parent.getUserAccount(group.getId());
                        Boolean preferArrearage = parent.getPreferArrearage(group);
                        boolean accountOK = false;
                        if (preferArrearage) {
                            //允许欠费时直接计费
                            accountOK = true;
                        } else {
                            //获取用户的计费方式
                            String accountType = "global";
                            if (group.getAccountType() == null || group.getAccountType().isEmpty()) {
                                group.setAccountType(accountType);
                                group = groupManager.saveOrUpdate(group);
                            } else {
                                accountType = group.getAccountType();
                            }
                            if (accountType.compareToIgnoreCase("global") == 0) {
                                if (targetGroupAccount.getBalance() > 0) {
                                    accountOK = true;
                                }
                                BigDecimal balanceAndCoupon = parent.getUserOrGroupAvaliableMoney(targetGroupAccount, "month");
                                // When the available amount falls short, the period is cut to the
                                // hours it pays for, and billTime then moves only that far.
                                if (targetGroupAccount.getBalance() > 0 && balanceAndCoupon.doubleValue() < money.doubleValue()) {
                                    //溢流计算
                                    BigDecimal newHours = balanceAndCoupon.divide(price, 6, BigDecimal.ROUND_HALF_UP);
                                    DateTime newEndTime = new DateTime(startTime.getMillis() +
                                            newHours.multiply(BigDecimal.valueOf(1000)).multiply(BigDecimal.valueOf(3600)).setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
                                    endTime = newEndTime;
                                    hours = newHours;
                                    money = balanceAndCoupon;
                                }
                            }

                            // As in package billing, "single" groups pass only when arrears are
                            // allowed.
                            if (accountType.compareToIgnoreCase("single") == 0) {
                                accountOK = false;
                            }
                        }

                        if (accountOK) {
                            //代金券计算：
                            BigDecimal couponMoney = null;
                            BigDecimal newMoney = null;
                            // The coupon share uses the "month" scale, and the remainder is what
                            // the balance is debited.
                            if (parent.isCouponAvaliable(group.getId(), "month")) {
                                //需要使用代金券
                                couponMoney = money.multiply(parent.getCouponScale(targetGroupAccount, group.getId(), "month"));
                                newMoney = money.subtract(couponMoney);
                            } else {
                                couponMoney = BigDecimal.ZERO;
                                newMoney = money;
                            }

                            WaterBills waterBills = parent.getWaterBills(group, groupOptimize,
                                    optimizePackage.getName(), externalOrder, startTime, endTime, newMoney, price, "连续包月");
                            if (parent.isCouponAvaliable(group.getId(), "month")) {
                                // 执行代金券
                                BigDecimal result = couponService.runCoupon(group.getId(), "month", couponMoney, waterBills);
                                newMoney = newMoney.add(result);
                                waterBills = parent.getWaterBills(group, groupOptimize, optimizePackage.getName(), externalOrder, startTime, endTime, newMoney, price, "连续包月");
                            }
                            // The balance is debited by the post-coupon amount and rounded half-up
                            // to two decimals.
                            targetGroupAccount.setBalance(BigDecimal.valueOf(targetGroupAccount.getBalance()).subtract(newMoney).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
                            targetGroupAccount = accountManager.saveOrUpdate(targetGroupAccount);
                            charged = true;
                            waterBills.setBalance(targetGroupAccount.getBalance());
                            waterBills = waterBillsManager.saveOrUpdate(waterBills);

                            // Moving billTime to the period end makes later runs skip this
                            // resource until that time passes. Then the next period is charged.
                            groupOptimize.setLockTime(endTime.toDate());
                            groupOptimize.setBillTime(endTime.getMillis());
                            groupOptimize.setActive(true);
                            groupOptimize = groupOptimizeManager.saveOrUpdate(groupOptimize);

                            parent.commitIncome(price, groupOptimize, "month", startTime, endTime, hours);
                        } else {
                            //告警
                            List<User> reportUsers = CloudUtils.getEnterpriseManager(group);
                            MessageBuilder.MESSAGE("account.accountFail")
                                    .setTitleFormat()
                                    .setMessageFormat("软件优化包：" + optimizePackage.getName())
                                    .report(reportUsers);
                            groupOptimize.setBillTime(startTime.getMillis());
                            groupOptimize.setActive(false);
                            groupOptimize = groupOptimizeManager.saveOrUpdate(groupOptimize);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Same rule as the package runner: after a saved debit, billTime moves to
                        // the charged end; before it, billTime rolls back and the resource is
                        // deactivated.
                        groupOptimize.setBillTime(charged ? endTime.getMillis() : startTime.getMillis());
                        if (!charged) groupOptimize.setActive(false);
                        groupOptimize = groupOptimizeManager.saveOrUpdate(groupOptimize);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The count down is always done, so the batch wait never lasts past its timeout
                // because of this runner.
                latch.countDown();
            }

        }

        public MonthGroupOptimizeRunner(List<GroupOptimize> GroupOptimizes, CountDownLatch latch, GroupOptimizeAccount parent) {
            this.GroupOptimizes = GroupOptimizes;
            this.latch = latch;
            this.parent = parent;
        }

        /**
         * Leaves all fields null, so the list, latch and parent must be set through the setters
         * before running.
         */
        public MonthGroupOptimizeRunner() {
        }

        public List<GroupOptimize> getGroupOptimizes() {
            return GroupOptimizes;
        }

        public CountDownLatch getLatch() {
            return latch;
        }

        public GroupOptimizeAccount getParent() {
            return parent;
        }

        public void setGroupOptimizes(List<GroupOptimize> GroupOptimizes) {
            this.GroupOptimizes = GroupOptimizes;
        }

        public void setLatch(CountDownLatch latch) {
            this.latch = latch;
        }

        public void setParent(GroupOptimizeAccount parent) {
            this.parent = parent;
        }
    }

    /**
     * No demand billing is done for these resources; the method returns at once.
     */
    @Override
    public void demandAccounter() {

    }

    /**
     * Bills one package resource by id. It wraps the resource in a one-item list and runs
     * PackageGroupOptimizeRunner on a single-thread pool, so the same rules apply as in the batch
     * run.
     */
    @Override
    public void packageAccounter(String userResourceId) {
        logger.info("GroupOptimize 包年包月计费服务启动中...");
        try {
            //按租户计费
            GroupOptimizeManager groupOptimizeManager = SpringContextHelper.getBean(GroupOptimizeManager.class);
            GroupOptimize groupOptimize = groupOptimizeManager.getById(userResourceId);


            // One count matches the single runner submitted below.
            CountDownLatch latch = new CountDownLatch(1);
            ExecutorService executorService = Executors.newFixedThreadPool(1);
            List<GroupOptimize> groupOptimizes = new ArrayList<>();
            groupOptimizes.add(groupOptimize);
            PackageGroupOptimizeRunner packageUserVmAccountRunner = new PackageGroupOptimizeRunner(groupOptimizes, latch, this);
            executorService.submit(packageUserVmAccountRunner);
            // It waits at most one minute. After that it returns and shuts down the pool even if
            // the runner is still charging.
            latch.await(1, TimeUnit.MINUTES);
            executorService.shutdown();

        } catch (Exception e) {
            e.printStackTrace();
            logger.error("GroupOptimize 包年包月计费服务出错：" + e.getMessage());
        }
        logger.info("GroupOptimize 包年包月计费服务已结束...");
    }

    /**
     * Bills one month resource by id with MonthGroupOptimizeRunner on a one-thread pool, waiting
     * up to one minute, the same way the package overload does.
     */
    @Override
    public void monthAccounter(String userResourceId) {
        logger.info("GroupOptimize 连续包月计费服务启动中...");
        try {
            //按租户计费
            GroupOptimizeManager groupOptimizeManager = SpringContextHelper.getBean(GroupOptimizeManager.class);
            GroupOptimize groupOptimize = groupOptimizeManager.getById(userResourceId);

            CountDownLatch latch = new CountDownLatch(1);
            ExecutorService executorService = Executors.newFixedThreadPool(1);
            List<GroupOptimize> groupOptimizes = new ArrayList<>();
            groupOptimizes.add(groupOptimize);
            MonthGroupOptimizeRunner packageUserVmAccountRunner = new MonthGroupOptimizeRunner(groupOptimizes, latch, this);
            executorService.submit(packageUserVmAccountRunner);
            latch.await(1, TimeUnit.MINUTES);
            executorService.shutdown();

        } catch (Exception e) {
            e.printStackTrace();
            logger.error("GroupOptimize 连续包月计费服务出错：" + e.getMessage());
        }
        logger.info("GroupOptimize 连续包月计费服务已结束...");
    }

    /**
     * Demand billing of a single resource is a no-op as well.
     */
    @Override
    public void demandAccounter(String userResourceId) {

    }
}

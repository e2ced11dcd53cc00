/*
 * Charges remote-application subscriptions (UserApp records) under three billing types: package,
 * month and demand. Each batch method loads the matching billable records and hands each one to a
 * runner on a pool of at most ten threads. It then waits on a shared CountDownLatch that each
 * runner counts down once; the single-record overloads do the same for one record with a
 * one-minute wait. A runner checks expiry and due time, then prices the period through
 * getRdAppPrice and the pre-account strategies. It checks the balance, scales by coupon, debits
 * the user account and (outside public cloud) the group account, writes WaterBills, and then
 * advances billTime so the next run starts where this one ended.
 */
package com.norvalio.main.center.finance.account;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.account.Account;
import com.norvalio.main.api.model.billing.account.WaterBills;
import com.norvalio.main.api.model.billing.monitor.Accounter;
import com.norvalio.main.api.model.billing.monitor.TimeRange;
import com.norvalio.main.api.model.billing.price.RdAppPrice;
import com.norvalio.main.api.model.billing.strategy.RunStrategy;
import com.norvalio.main.api.model.billing.strategy.StrategyPayload;
import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.api.model.external.ExternalOrder;
import com.norvalio.main.api.model.resource.UserApp;
import com.norvalio.main.center.finance.CouponService;
import com.norvalio.main.center.strategy.StrategyService;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.billing.AccountManager;
import com.norvalio.main.module.billing.WaterBillsManager;
import com.norvalio.main.module.billing.monitor.TimeRangeManager;
import com.norvalio.main.module.billing.price.RdAppPriceManager;
import com.norvalio.main.module.console.RdAppManager;
import com.norvalio.main.module.resource.UserAppManager;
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
import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends Accounter, whose helpers the runners reach through their parent reference: account
 * lookup, coupon checks, available money, income commit and async reports. The three no-argument
 * accounter overrides are the batch entry points, and the String overloads bill one record by id.
 */
public class UserAppAccount extends Accounter {
    public static final String RES_TYPE_USERAPP = "userApp";

    private Logger logger = LoggerFactory.getLogger(UserAppAccount.class);

    /**
     * 根据计费类型获取远程应用单价，并执行计费前策略
     */
    public BigDecimal getRdAppPrice(UserApp userApp, String groupId, String billType, List<RunStrategy> runStrategies, String getSource) {
        // The result is negative whenever no price is configured, and every caller in this class
        // treats any value below zero as unconfigured and skips charging. Managers are fetched
        // from the Spring context on each call.
        RdAppPriceManager rdAppPriceManager = SpringContextHelper.getBean(RdAppPriceManager.class);
        UserAppManager userAppManager = SpringContextHelper.getBean(UserAppManager.class);
        RdAppManager rdAppManager = SpringContextHelper.getBean(RdAppManager.class);
        StrategyService strategyService = SpringContextHelper.getBean(StrategyService.class);

        // 如果是计费，则从缓存中读取，否则到控制台读取
        BigDecimal instancePrice = BigDecimal.valueOf(-1.0);
        // The price cached on the UserApp is reused unless the bill type is being changed or no
        // positive price is cached. For example, getSource "bill" with a cached price of 0.8 skips
        // the lookup, and 0.8 goes to the strategies unchanged.
        if (getSource.compareToIgnoreCase("billTypeChange") == 0 || userApp.getPrice()==null || userApp.getPrice()<=0) {
            RdApp rdApp = rdAppManager.getById(userApp.getAppId());
            // Without a model id there is no price row to look up, so -1 is returned at once,
            // before the discount default and the strategies run.
            if ( rdApp.getModelId()==null || rdApp.getModelId().isEmpty()) {
                return instancePrice;
            }

            RdAppPrice target = null;

            // Price rows are keyed by the app's model id and the group id, and every caller in
            // this class passes "default" as the group id. Only the first matching row is used.
            List<RdAppPrice> rdAppPrices = rdAppPriceManager.getByFilter("appId#EQUAL#" + rdApp.getModelId() + "_&_groupId#EQUAL#" + groupId);
            // When no row exists, a placeholder row with -1 for all three prices is saved and
            // instancePrice stays -1. Later calls then find the placeholder and read -1 from it
            // until the row is edited.
            if (rdAppPrices.size() == 0) {
                RdAppPrice rdAppPrice = new RdAppPrice();
                rdAppPrice.setPrice(-1d);
                rdAppPrice.setDprice(-1d);
                rdAppPrice.setMprice(-1d);
                rdAppPrice.setGroupId(groupId);
                rdAppPrice.setAppId(rdApp.getModelId());
                rdAppPrice = rdAppPriceManager.saveOrUpdate(rdAppPrice);
            } else {
                target = rdAppPrices.get(0);
                // demand reads dprice, package reads price and month reads mprice. Any other bill
                // type matches no case and leaves the price at -1.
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

            // Only a positive price is cached on the UserApp. A -1 therefore never overwrites a
            // stored price, and the lookup is repeated on the next call.
            if (instancePrice.doubleValue()>0) {
                userApp.setPrice(instancePrice.doubleValue());
                userApp = userAppManager.saveOrUpdate(userApp);
            }
        } else {
            instancePrice = BigDecimal.valueOf(userApp.getPrice());
        }

        // A zero discount is normalised to 1.0 and persisted, so the multiplication below can
        // never turn a valid price into zero.
        if (userApp.getDiscount()==0) {
            userApp.setDiscount(1.0);
            userApp = userAppManager.saveOrUpdate(userApp);
        }
        if (instancePrice.doubleValue()>0) {
            // The discount is applied only on the billTypeChange path; on the billing path the
            // price goes on exactly as stored. Example: price 2.0 with discount 0.8 gives 1.60 for
            // a bill type change.
            if ( getSource.compareToIgnoreCase("billTypeChange")==0)
                instancePrice = instancePrice.multiply(BigDecimal.valueOf(userApp.getDiscount()));
        }

        // Source and target both start at the looked-up price. runStrategyPreAccount may change
        // the payload, and only its target price is returned to the caller.
        StrategyPayload payload = new StrategyPayload();
        payload.setSourcePrice(instancePrice);
        payload.setTargetPrice(instancePrice);
        payload = strategyService.runStrategyPreAccount(runStrategies, payload, userApp);

        return payload.getTargetPrice();
    }

    /**
     * Builds an unsaved spend record for one charge; callers set its balance and persist it.
     * targetId fills the userId field, so the same builder makes the user-side record (user id)
     * and the group-side record (group id).
     */
    private WaterBills getWaterBills(Group targetGroup, User targetUser, String targetId, UserApp userApp, RdApp rdApp, ExternalOrder externalOrder, DateTime startTime, DateTime endTime, BigDecimal money, BigDecimal price, String billType) {
        WaterBills waterBills = new WaterBills();
        waterBills.setGroupName(targetGroup.getName());
        waterBills.setUserName(targetUser.getUsername());
        waterBills.setProductCode("PRO01");
        waterBills.setProductName("远程应用");
        waterBills.setProductType("远程应用");
        waterBills.setUserResourceId(userApp.getId());
        waterBills.setResourceId(userApp.getAppId());
        waterBills.setUserId(targetId);
        waterBills.setResourceName("远程应用："+rdApp.getName());
        waterBills.setExternalOrderId(externalOrder==null?null:externalOrder.getId());
        waterBills.setCtype("spend");
        // Period is the year and month of startTime, so a span that crosses a month boundary is
        // filed under the month it started in.
        waterBills.setPeriod(DateUtil.formatDate(startTime.toDate(), "yyyy-MM"));
        waterBills.setBillType(billType);
        waterBills.setTimerange(DateUtil.formatDate(startTime.toDate(), "yyyy-MM-dd HH:mm:ss")+" 到 "+DateUtil.formatDate(endTime.toDate(), "yyyy-MM-dd HH:mm:ss"));
        // Money is rounded to two decimals half-up, so 12.3456 is stored as 12.35. The remark
        // rounds the hourly price the same way and labels it per hour.
        waterBills.setMoney(money.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue());
        waterBills.setDescri("远程应用："+rdApp.getName());
        waterBills.setRemark(billType+"，结算单价："+ price.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue()+"元/每小时");
        waterBills.setCreateTime(new Date());

        return waterBills;
    }

    /**
     * Batch entry for package billing. Only records with billType package, trial false and
     * startBill true are selected.
     */
    @Override
    public void packageAccounter() {
        logger.info("UserApp 包年包月计费服务启动中...");

        try {
            UserAppManager userAppManager = SpringContextHelper.getBean(UserAppManager.class);

            // 该批次情况处理完后才能下一批次
            List<UserApp> userApps = userAppManager.getByFilter("billType#EQUAL#package_&_trial#EQUAL#false_&_startBill#EQUAL#true");

            // The query result is copied into a new list before use. An empty list returns before
            // any latch or pool is built, which matters because a fixed thread pool of size zero
            // is rejected by Executors.
            List<UserApp> newUserApps = new ArrayList<>();
            for (UserApp userApp : userApps) {
                newUserApps.add(userApp);
            }

            // 没有数据，直接返回
            if (newUserApps.size() == 0) {
                return;
            }

            // 开始执行多线程计费
            CountDownLatch latch = new CountDownLatch(newUserApps.size());
            // The pool gets min(count, 10) threads, so 25 records share 10 threads and 3 records
            // get 3. The latch starts at the record count, and each runner counts it down once in
            // its finally block.
            ExecutorService executorService = Executors.newFixedThreadPool(newUserApps.size() > 10 ? 10 : newUserApps.size());
            for (UserApp userApp : newUserApps) {
                PackageUserAppAccountRunner packageUserAppAccountRunner = new PackageUserAppAccountRunner(userApp, latch, this);
                executorService.submit(packageUserAppAccountRunner);

                try {
                    // Submissions are spaced 100 ms apart, so queuing 25 records takes about 2.5
                    // seconds before the wait begins. An interrupt here is printed and the loop
                    // continues.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Waits up to one minute per record, so 25 records allow 25 minutes. The boolean
            // result is ignored; on timeout, shutdown stops new submissions but lets queued and
            // running runners finish.
            latch.await(newUserApps.size(), TimeUnit.MINUTES);
            executorService.shutdown();
        } catch (Exception e) {
            // Failures in loading or scheduling are logged here and the end message still prints.
            // Runner errors do not reach this catch, because each runner catches its own.
            e.printStackTrace();

            logger.error("UserApp 包年包月计费服务出错："+e.getMessage());
        }

        logger.info("UserApp 包年包月计费服务已结束...");
    }

    /**
     * Charges one package record from its billTime up to expireTime in a single step, or as far as
     * the balance covers. It then moves billTime to the charged end, so later runs skip the record
     * until it expires.
     */
    public static class PackageUserAppAccountRunner implements Runnable {
        public static Logger logger = LoggerFactory.getLogger(PackageUserAppAccountRunner.class);
        /**
         * Replaced by the result of each saveOrUpdate during run, so later steps always work on
         * the copy returned by the last save.
         */
        private UserApp userApp;
        /**
         * Shared by every runner of the same batch. run counts it down in its finally block, on
         * the early returns as well.
         */
        private CountDownLatch latch;
        /**
         * The UserAppAccount that created the runner. It supplies pricing, bill building through
         * the private getWaterBills (which a nested class may call), and the Accounter helpers.
         */
        private UserAppAccount parent;

        /**
         * The steps must stay in this order: state cleanup, expiry and due checks, pricing,
         * balance check, debit, then bill-time update. Each early return inside the try still
         * reaches the finally that counts the latch down.
         */
        @Override
        public void run() {
            UserAppManager userAppManager = SpringContextHelper.getBean(UserAppManager.class);
            UserManager userManager = SpringContextHelper.getBean(UserManager.class);
            GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
            RdAppManager rdAppManager = SpringContextHelper.getBean(RdAppManager.class);
            WaterBillsManager waterBillsManager = SpringContextHelper.getBean(WaterBillsManager.class);
            AccountManager accountManager = SpringContextHelper.getBean(AccountManager.class);
            StrategyService strategyService = SpringContextHelper.getBean(StrategyService.class);
            CouponService couponService = SpringContextHelper.getBean(CouponService.class);

            try {
                // 非活动资源清空上次计费时间
                if (!userApp.getActive() && userApp.getBillTime() != null) {
                    // An inactive record loses its billTime, so the next charge starts from the
                    // current time instead of from an old period. For example, after a failed
                    // debit set active to false, this run restarts billing from now.
                    userApp.setBillTime(null);
                    userApp = userAppManager.saveOrUpdate(userApp);
                }

                // 准备执行计费，首先检查是否过期，如果已经过期，则设为非活动并返回
                if (System.currentTimeMillis() >= userApp.getExpireTime().getTime()) {
                    // Expiry is checked against the wall clock first. An expired record is marked
                    // inactive even if its last period was fully paid.
                    userApp.setActive(false);
                    userApp = userAppManager.saveOrUpdate(userApp);
                    return;
                }

                // 计费时间已到达过期时间，不再计费
                if (userApp.getBillTime() != null && userApp.getBillTime() >= userApp.getExpireTime().getTime()) {
                    // After a full successful charge, billTime equals expireTime, so fully paid
                    // records stop here on every run until they expire.
                    return;
                }

                // 如果没有到账单时间，则直接返回，不进行计费
                if (userApp.getBillTime() != null && System.currentTimeMillis() < userApp.getBillTime()) {
                    // A billTime in the future means the charged span is still running, so the
                    // record is left alone until it comes due.
                    return;
                }

                RdApp rdApp = rdAppManager.getById(userApp.getAppId());
                User targetUser = userManager.getById(userApp.getUserId());
                // User and group are loaded before pricing because both the unconfigured-price
                // report and the balance checks need them.
                Group targetGroup = groupManager.getById(targetUser.getGroupId());

                // 第一次计费没有[上次计费时间]，使用当前时间
                if (userApp.getBillTime() == null) {
                    // First charge: a null billTime becomes now. It is saved before pricing, so
                    // the start point is kept if a later step fails.
                    userApp.setBillTime(System.currentTimeMillis());
                }

                // 更新资源状态
                userApp = userAppManager.saveOrUpdate(userApp);

                // 执行计费操作
                DateTime startTime = new DateTime(userApp.getBillTime());
                // The period runs all the way to expireTime, so the whole remaining term is
                // charged at once.
                DateTime endTime = new DateTime(userApp.getExpireTime());
                // Hours are the span in milliseconds divided by 3,600,000, kept to six decimals
                // half-up. A 30-day span of 2,592,000,000 ms gives 720.000000 hours.
                BigDecimal hours = BigDecimal.valueOf(endTime.getMillis()-startTime.getMillis()).divide(BigDecimal.valueOf(3600*1000), 6, BigDecimal.ROUND_HALF_UP);
                boolean canAccount = true;

                // Strategies are fetched for this record with product code PRO01 and the bill
                // type. The same list feeds the pre-account price and the post-account hook.
                List<RunStrategy> runStrategies = strategyService.getRunStrategies(userApp.getId(), "PRO01", "package");
                // 确认配置后的价格
                BigDecimal price = parent.getRdAppPrice(userApp, "default", "package", runStrategies, "bill");
                // A negative price means none is configured. The async report names the user,
                // billing type and app, and this record is left unpaid.
                if (price.doubleValue() < 0) {
                    logger.warn("远程应用单价未配置，无法执行扣费！");
                    parent.reportPriceNotConfigedAsync(targetUser.getUsername(), "包年计费", "远程应用", rdApp.getName(), userApp.getId());
                    canAccount = false;
                }

                if (!canAccount) {
                    // billTime is written back to the start and active is left as it was, so the
                    // next run retries the same period.
                    userApp.setBillTime(startTime.getMillis());
                    userApp = userAppManager.saveOrUpdate(userApp);
                    return;
                }

                // Looked up once and passed to every bill built in this charge.
                ExternalOrder externalOrder = parent.getExternalOrder(userApp);

                // Set right after the user balance save returns; the catch below reads it to
                // decide where billTime goes.
                boolean debited = false;
                try {
                    // Full-term cost, for example 720 hours at 0.5 per hour gives 360.
                    BigDecimal money = price.multiply(hours);

                    // 然后确认用户余额是否够付到期前的费用
                    Account targetUserAccount = parent.getUserAccount(targetUser.getId());
                    Account targetGroupAccount = parent.getUserAccount(targetGroup.getId());
                    // When this returns true, every balance check below is skipped. The full
                    // amount is then charged even if it takes balances below zero.
                    Boolean preferArrearage = parent.getPreferArrearage(targetUser, targetGroup);

                    boolean accountOK = false;

                    if (preferArrearage) {
                        accountOK = true;
                    } else if (CloudUtils.isPublicCloudUser(targetUser)) {
                        // Public cloud users pay from their own account. Any positive balance
                        // allows charging, even one smaller than the full cost.
                        if (targetUserAccount.getBalance() > 0)
                            accountOK = true;

                        // The available amount for the package type is fetched even when the
                        // balance is zero, but it is only used when the balance is positive.
                        BigDecimal balanceAndCoupon = parent.getUserOrGroupAvaliableMoney(targetUserAccount, "package");

                        // When the available amount falls short, the period is cut to what it
                        // covers. For example, 90 available at 0.5 per hour gives 180.000000 hours
                        // and an end of start plus 648,000,000 ms, and money becomes exactly 90.
                        if (targetUserAccount.getBalance() > 0 && (balanceAndCoupon.doubleValue() < money.doubleValue())) {
                            BigDecimal newHours = balanceAndCoupon.divide(price, 6, BigDecimal.ROUND_HALF_UP);
                            DateTime newEndTime = new DateTime(startTime.getMillis() + newHours.multiply(BigDecimal.valueOf(1000)).multiply(BigDecimal.valueOf(3600)).setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
                            // 减少时间
                            endTime = newEndTime;
                            hours = newHours;
                            money = balanceAndCoupon;

                            // Tells the user the shortened end next to the original expiry, both
                            // formatted as yyyy-MM-dd HH:mm:ss.
                            parent.reportLocktimeChangeAsync(targetUser, "包年计费", "远程应用", rdApp.getName(), newEndTime.toString("yyyy-MM-dd HH:mm:ss"), new DateTime(userApp.getExpireTime().getTime()).toString("yyyy-MM-dd HH:mm:ss"));
                        }
                    } else {
                        /**
                         * accountType
                         * 1. single：单独计费
                         * 2. global：共享计费
                         * 3. 默认是：global
                         */
                        // 对于非公有云用户，要确认账户计费类型是否存在
                        String accountType = "global";
                        // A missing or empty account type is set to global and saved on the group,
                        // so later runs read global back from the record.
                        if (targetGroup.getAccountType() != null && !targetGroup.getAccountType().isEmpty()) {
                            accountType = targetGroup.getAccountType();
                        } else {
                            targetGroup.setAccountType(accountType);
                            targetGroup = groupManager.saveOrUpdate(targetGroup);
                        }
                        // 然后执行对应的扣费方式
                        if (accountType.compareToIgnoreCase("global") == 0) {
                            // global charges against the group account, with the same
                            // positive-balance rule and the same shortening as the public cloud
                            // branch, but using the group's balance.
                            if (targetGroupAccount.getBalance() > 0)
                                accountOK = true;

                            BigDecimal balanceAndCoupon = parent.getUserOrGroupAvaliableMoney(targetGroupAccount, "package");

                            if (targetGroupAccount.getBalance() > 0 && (balanceAndCoupon.doubleValue() < money.doubleValue())) {
                                BigDecimal newHours = balanceAndCoupon.divide(price, 6, BigDecimal.ROUND_HALF_UP);
                                DateTime newEndTime = new DateTime(startTime.getMillis() + newHours.multiply(BigDecimal.valueOf(1000)).multiply(BigDecimal.valueOf(3600)).setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
                                // 减少时间
                                endTime = newEndTime;
                                hours = newHours;
                                money = balanceAndCoupon;

                                parent.reportLocktimeChangeAsync(targetUser, "包年计费", "远程应用", rdApp.getName(), newEndTime.toString("yyyy-MM-dd HH:mm:ss"), new DateTime(userApp.getExpireTime().getTime()).toString("yyyy-MM-dd HH:mm:ss"));
                            }
                        }
                        // single checks the user's own account. Any account type other than global
                        // or single (compared case-insensitively) leaves accountOK false, and the
                        // charge fails.
                        if (accountType.compareToIgnoreCase("single") == 0) {
                            if (targetUserAccount.getBalance() > 0)
                                accountOK = true;

                            BigDecimal balanceAndCoupon = parent.getUserOrGroupAvaliableMoney(targetUserAccount, "package");

                            if (targetUserAccount.getBalance() > 0 && (balanceAndCoupon.doubleValue() < money.doubleValue())) {
                                BigDecimal newHours = balanceAndCoupon.divide(price, 6, BigDecimal.ROUND_HALF_UP);
                                DateTime newEndTime = new DateTime(startTime.getMillis() + newHours.multiply(BigDecimal.valueOf(1000)).multiply(BigDecimal.valueOf(3600)).setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
                                // 减少时间
                                endTime = newEndTime;
                                hours = newHours;
                                money = balanceAndCoupon;

                                parent.reportLocktimeChangeAsync(targetUser, "包年计费", "远程应用", rdApp.getName(), newEndTime.toString("yyyy-MM-dd HH:mm:ss"), new DateTime(userApp.getExpireTime().getTime()).toString("yyyy-MM-dd HH:mm:ss"));
                            }
                        }
                    }
                    // 执行扣费
                    if (accountOK) {
                        // 执行扣费优惠 - 判断资源是否由用户或用户组购买
                        boolean userAccount = parent.isUserAccount(targetUser, targetGroup);

                        // The source_ copies keep the split from before the coupon step. The group
                        // pass below can then start from the same values after the user pass has
                        // changed newMoney.
                        BigDecimal source_couponMoney = null;
                        BigDecimal source_newMoney = null;

                        BigDecimal couponMoney = null;
                        BigDecimal newMoney = null;

                        // Coupon scaling applies to whichever side bought the resource:
                        // couponMoney is money times the scale, and newMoney is money minus
                        // couponMoney. For example, money 100 with scale 0.2 gives 20 and 80.
                        // Without an available coupon, the whole amount is charged.
                        if (userAccount && parent.isCouponAvaliable(targetUser.getId(), "package")) {
                            couponMoney = money.multiply(parent.getCouponScale(targetUserAccount, targetUser.getId(), "package"));
                            newMoney = money.subtract(couponMoney);
                        } else if (!userAccount && parent.isCouponAvaliable(targetGroup.getId(), "package")) {
                            couponMoney = money.multiply(parent.getCouponScale(targetGroupAccount, targetGroup.getId(), "package"));
                            newMoney = money.subtract(couponMoney);
                        } else {
                            couponMoney = BigDecimal.ZERO;
                            newMoney = money;
                        }

                        source_couponMoney = couponMoney;
                        source_newMoney = newMoney;

                        // The first bill is the user's. It shows the scaled amount only when the
                        // user side bought the resource; otherwise it shows the full amount.
                        WaterBills waterBills = parent.getWaterBills(targetGroup, targetUser, targetUser.getId(), userApp, rdApp, externalOrder, startTime, endTime, userAccount ? newMoney : money, price, "包年包月");

                        // 计算优惠券折扣后的价格
                        if (userAccount && parent.isCouponAvaliable(targetUser.getId(), "package")) {
                            // runCoupon gets the coupon portion and the draft bill. Its result is
                            // added back onto newMoney, and the bill is rebuilt with the new
                            // total.
                            BigDecimal result = couponService.runCoupon(targetUser.getId(), "package", couponMoney, waterBills);
                            newMoney = newMoney.add(result);

                            waterBills = parent.getWaterBills(targetGroup, targetUser, targetUser.getId(), userApp, rdApp, externalOrder, startTime, endTime, newMoney, price, "包年包月");
                        }

                        // 针对公有云用户，不需要进行账单二次恢复，全部以优惠后的价格进行计费
                        targetUserAccount.setBalance(BigDecimal.valueOf(targetUserAccount.getBalance()).subtract(newMoney).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
                        targetUserAccount = accountManager.saveOrUpdate(targetUserAccount);
                        // Set only after the save has returned, so a failure inside that save
                        // still counts as not yet debited.
                        debited = true;

                        // The user bill records the balance as it stands after the debit.
                        waterBills.setBalance(targetUserAccount.getBalance());
                        waterBills = waterBillsManager.saveOrUpdate(waterBills);

                        // 非公有云用户，还需要针对组再次计费、写入账单、扣除余额
                        if (!CloudUtils.isPublicCloudUser(targetUser)) {
                            // 针对组进行计费与写入账单
                            couponMoney = source_couponMoney;
                            // The group pass restores the saved split, so any amount runCoupon
                            // added on the user side is left out of the group charge.
                            newMoney = source_newMoney;

                            // The group bill carries the group id in its user field. It shows the
                            // scaled amount only when the group bought the resource.
                            waterBills = parent.getWaterBills(targetGroup, targetUser, targetGroup.getId(), userApp, rdApp, externalOrder, startTime, endTime, !userAccount ? newMoney : money, price, "包年包月");

                            // 计算优惠券折扣后的价格
                            if (!userAccount && parent.isCouponAvaliable(targetGroup.getId(), "package")) {
                                BigDecimal result = couponService.runCoupon(targetGroup.getId(), "package", couponMoney, waterBills);
                                newMoney = newMoney.add(result);

                                waterBills = parent.getWaterBills(targetGroup, targetUser, targetGroup.getId(), userApp, rdApp, externalOrder, startTime, endTime, newMoney, price, "包年包月");
                            }

                            // The group balance is reduced by newMoney in the same way and rounded
                            // to two decimals.
                            targetGroupAccount.setBalance(BigDecimal.valueOf(targetGroupAccount.getBalance()).subtract(newMoney).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
                            targetGroupAccount = accountManager.saveOrUpdate(targetGroupAccount);

                            waterBills.setBalance(targetGroupAccount.getBalance());
                            waterBills = waterBillsManager.saveOrUpdate(waterBills);
                        }

                        // On success, lockTime and billTime both move to the charged end. That is
                        // expireTime unless the balance cut the period short, and a shortened end
                        // becomes the next run's start.
                        userApp.setLockTime(endTime.toDate());
                        userApp.setBillTime(endTime.getMillis());
                        userApp.setActive(true);
                        userApp = userAppManager.saveOrUpdate(userApp);

                        // Income is committed with the unit price, the charged span and its hours,
                        // after the record has been saved.
                        parent.commitIncome(price, userApp, "package", startTime, endTime, hours);

                        // Post-account strategies run last, with the same list that was used for
                        // pricing.
                        strategyService.runStrategyPostAccount(runStrategies, userApp);
                    } else {
                        List<User> reportUsers = new ArrayList<>();
                        reportUsers.add(targetUser);
                        // The failure notice is sent only to the resource's own user.
                        MessageBuilder.MESSAGE("account.accountFail")
                                .setTitleFormat()
                                .setMessageFormat("远程应用：" + rdApp.getName())
                                .report(reportUsers);

                        // 扣费失败，也需要重置账单时间
                        userApp.setBillTime(startTime.getMillis());
                        // billTime goes back to the start and the record turns inactive. The next
                        // run then clears billTime at the top and starts again from the current
                        // time.
                        userApp.setActive(false);
                        userApp = userAppManager.saveOrUpdate(userApp);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Exceptions during charging put bill time back to the start without changing
                    // active, so the next run retries the same period; once the user account is
                    // debited, bill time moves to the end instead.
                    userApp.setBillTime(debited ? endTime.getMillis() : startTime.getMillis());
                    userApp = userAppManager.saveOrUpdate(userApp);
                }
            } catch (Exception e) {
                // Errors outside the charge, such as during loading or the early saves, are only
                // printed, and billTime is not rolled back for them.
                e.printStackTrace();
            } finally {
                // Counted down on every path out of the try, so the batch wait can end once each
                // runner has finished.
                latch.countDown();
            }
        }

        /**
         * All three values are needed, because run uses each of them without a null check.
         */
        public PackageUserAppAccountRunner(UserApp userApp, CountDownLatch latch, UserAppAccount parent) {
            this.userApp = userApp;
            this.latch = latch;
            this.parent = parent;
        }

        /**
         * Leaves every field null, so the setters must supply all three before the runner is
         * submitted.
         */
        public PackageUserAppAccountRunner() {
        }

        public UserApp getUserApp() {
            return userApp;
        }

        public CountDownLatch getLatch() {
            return latch;
        }

        public UserAppAccount getParent() {
            return parent;
        }

        public void setUserApp(UserApp userApp) {
            this.userApp = userApp;
        }

        public void setLatch(CountDownLatch latch) {
            this.latch = latch;
        }

        public void setParent(UserAppAccount parent) {
            this.parent = parent;
        }
    }

    @Override
    public void monthAccounter() {
        logger.info("UserApp 连续包月计费服务启动中...");

        try {
            UserAppManager userAppManager = SpringContextHelper.getBean(UserAppManager.class);

            // 该批次情况处理完后才能下一批次
            List<UserApp> userApps = userAppManager.getByFilter("billType#EQUAL#month_&_trial#EQUAL#false_&_startBill#EQUAL#true");

            List<UserApp> newUserApps = new ArrayList<>();
            for (UserApp userApp : userApps) {
                newUserApps.add(userApp);
            }

            // 没有数据，直接返回
            if (newUserApps.size() == 0) {
                return;
            }

            // 开始执行多线程计费
            CountDownLatch latch = new CountDownLatch(newUserApps.size());
            ExecutorService executorService = Executors.newFixedThreadPool(newUserApps.size() > 10 ? 10 : newUserApps.size());
            for (UserApp userApp : newUserApps) {
                MonthUserAppAccountRunner monthUserAppAccountRunner = new MonthUserAppAccountRunner(userApp, latch, this);
                executorService.submit(monthUserAppAccountRunner);

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            latch.await(newUserApps.size(), TimeUnit.MINUTES);
            executorService.shutdown();
        } catch (Exception e) {
            e.printStackTrace();

            logger.error("UserApp 连续包月计费服务出错："+e.getMessage());
        }

        logger.info("UserApp 连续包月计费服务已结束...");
    }

    /**
     * Follows the same flow as the package runner, but each run charges one monthly block instead
     * of the whole term. A shortened block does not send the lock-time notice.
     */
    public static class MonthUserAppAccountRunner implements Runnable {
        /**
         * Log output from this runner appears under the package runner's logger name.
         */
        public static Logger logger = LoggerFactory.getLogger(PackageUserAppAccountRunner.class);
        private UserApp userApp;
        private CountDownLatch latch;
        private UserAppAccount parent;

        /**
         * At most one block is charged per call. The next block is charged once billTime, which is
         * now this block's end, comes due.
         */
        @Override
        public void run() {
            UserAppManager userAppManager = SpringContextHelper.getBean(UserAppManager.class);
            UserManager userManager = SpringContextHelper.getBean(UserManager.class);
            GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
            RdAppManager rdAppManager = SpringContextHelper.getBean(RdAppManager.class);
            WaterBillsManager waterBillsManager = SpringContextHelper.getBean(WaterBillsManager.class);
            AccountManager accountManager = SpringContextHelper.getBean(AccountManager.class);
            StrategyService strategyService = SpringContextHelper.getBean(StrategyService.class);
            CouponService couponService = SpringContextHelper.getBean(CouponService.class);

            try {
                // 非活动资源清空上次计费时间
                if (!userApp.getActive() && userApp.getBillTime() != null) {
                    // Clearing billTime here also restarts the monthly cycle from the current time
                    // after a failed charge left the record inactive.
                    userApp.setBillTime(null);
                    userApp = userAppManager.saveOrUpdate(userApp);
                }

                // 准备执行计费，首先检查是否过期，如果已经过期，则设为非活动并返回
                if (System.currentTimeMillis() >= userApp.getExpireTime().getTime()) {
                    // An expired record turns inactive even if its final block was paid.
                    userApp.setActive(false);
                    userApp = userAppManager.saveOrUpdate(userApp);
                    return;
                }

                // 计费时间已到达过期时间，不再计费
                if (userApp.getBillTime() != null && userApp.getBillTime() >= userApp.getExpireTime().getTime()) {
                    // Once a block capped at expiry has been charged, billTime equals expireTime
                    // and the record stops here.
                    return;
                }

                // 如果没有到账单时间，则直接返回，不进行计费
                if (userApp.getBillTime() != null && System.currentTimeMillis() < userApp.getBillTime()) {
                    // A billTime in the future means the current block is already paid.
                    return;
                }

                RdApp rdApp = rdAppManager.getById(userApp.getAppId());
                User targetUser = userManager.getById(userApp.getUserId());
                Group targetGroup = groupManager.getById(targetUser.getGroupId());

                // 第一次计费没有[上次计费时间]，使用当前时间
                if (userApp.getBillTime() == null) {
                    // First charge: billTime starts at now and is saved before pricing, so later
                    // failures keep this start point.
                    userApp.setBillTime(System.currentTimeMillis());
                }

                // 更新资源状态
                userApp = userAppManager.saveOrUpdate(userApp);

                // 执行计费操作
                DateTime startTime = new DateTime(userApp.getBillTime());
                // The block is 30 days plus a further fixed offset of 60*60*24*400 = 34,560,000
                // ms, added to the start.
                DateTime endTime = startTime.plusDays(30).plusMillis(60 * 60 * 24 * 400);

                // The block never runs past expireTime. For example, a record expiring 10 days
                // after billTime gets a 10-day block of 240 hours.
                if (endTime.getMillis() > userApp.getExpireTime().getTime()) {
                    endTime = new DateTime(userApp.getExpireTime().getTime());
                }

                // Hours for a full block are (2,592,000,000 + 34,560,000) / 3,600,000 =
                // 729.600000.
                BigDecimal hours = BigDecimal.valueOf(endTime.getMillis() - startTime.getMillis()).divide(BigDecimal.valueOf(3600 * 1000), 6, BigDecimal.ROUND_HALF_UP);

                boolean canAccount = true;
                List<RunStrategy> runStrategies = strategyService.getRunStrategies(userApp.getId(), "PRO01", "month");
                // 确认配置后的价格
                BigDecimal price = parent.getRdAppPrice(userApp, "default", "month", runStrategies, "bill");

                if (price.doubleValue() < 0) {
                    logger.warn("远程应用单价未配置，无法执行扣费！");
                    parent.reportPriceNotConfigedAsync(targetUser.getUsername(), "连续包月计费", "远程应用", rdApp.getName(), userApp.getId());
                    canAccount = false;
                }

                if (!canAccount) {
                    // Unconfigured price: the start is written back and active is not changed, so
                    // the same block is retried on the next run.
                    userApp.setBillTime(startTime.getMillis());
                    userApp = userAppManager.saveOrUpdate(userApp);
                    return;
                }

                ExternalOrder externalOrder = parent.getExternalOrder(userApp);

                boolean debited = false;
                try {
                    // For example, 729.6 hours at 0.1 per hour gives 72.96.
                    BigDecimal money = price.multiply(hours);

                    // 然后确认用户余额是否够付本期的费用
                    Account targetUserAccount = parent.getUserAccount(targetUser.getId());
                    Account targetGroupAccount = parent.getUserAccount(targetGroup.getId());
                    Boolean preferArrearage = parent.getPreferArrearage(targetUser, targetGroup);

                    boolean accountOK = false;

                    if (preferArrearage) {
                        accountOK = true;
                    } else if (CloudUtils.isPublicCloudUser(targetUser)) {
                        // Public cloud users need only a positive balance; a shortfall shortens
                        // the block below.
                        if (targetUserAccount.getBalance() > 0)
                            accountOK = true;

                        BigDecimal balanceAndCoupon = parent.getUserOrGroupAvaliableMoney(targetUserAccount, "month");

                        // A shortfall cuts the block to what the available amount covers. Unlike
                        // the package runner, no lock-time notice is sent here.
                        if (targetUserAccount.getBalance() > 0 && (balanceAndCoupon.doubleValue() < money.doubleValue())) {
                            BigDecimal newHours = balanceAndCoupon.divide(price, 6, BigDecimal.ROUND_HALF_UP);
                            DateTime newEndTime = new DateTime(startTime.getMillis() + newHours.multiply(BigDecimal.valueOf(1000)).multiply(BigDecimal.valueOf(3600)).setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
                            // 减少时间
                            endTime = newEndTime;
                            hours = newHours;
                            money = balanceAndCoupon;
                        }
                    } else {
                        /**
                         * accountType
                         * 1. single：单独计费
                         * 2. global：共享计费
                         * 3. 默认是：global
                         */
                        // 对于非公有云用户，要确认账户计费类型是否存在
                        String accountType = "global";
                        // A missing or empty account type becomes global and is saved on the
                        // group.
                        if (targetGroup.getAccountType() != null && !targetGroup.getAccountType().isEmpty()) {
                            accountType = targetGroup.getAccountType();
                        } else {
                            targetGroup.setAccountType(accountType);
                            targetGroup = groupManager.saveOrUpdate(targetGroup);
                        }
                        // 然后执行对应的扣费方式
                        if (accountType.compareToIgnoreCase("global") == 0) {
                            // global checks the group account and shortens the block against the
                            // group's available amount.
                            if (targetGroupAccount.getBalance() > 0)
                                accountOK = true;

                            BigDecimal balanceAndCoupon = parent.getUserOrGroupAvaliableMoney(targetGroupAccount, "month");

                            if (targetGroupAccount.getBalance() > 0 && (balanceAndCoupon.doubleValue() < money.doubleValue())) {
                                BigDecimal newHours = balanceAndCoupon.divide(price, 6, BigDecimal.ROUND_HALF_UP);
                                DateTime newEndTime = new DateTime(startTime.getMillis() + newHours.multiply(BigDecimal.valueOf(1000)).multiply(BigDecimal.valueOf(3600)).setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
                                // 减少时间
                                endTime = newEndTime;
                                hours = newHours;
                                money = balanceAndCoupon;
                            }
                        }
                        // single checks the user account. Any other account type leaves accountOK
                        // false.
                        if (accountType.compareToIgnoreCase("single") == 0) {
                            if (targetUserAccount.getBalance() > 0)
                                accountOK = true;

                            BigDecimal balanceAndCoupon = parent.getUserOrGroupAvaliableMoney(targetUserAccount, "month");

                            if (targetUserAccount.getBalance() > 0 && (balanceAndCoupon.doubleValue() < money.doubleValue())) {
                                BigDecimal newHours = balanceAndCoupon.divide(price, 6, BigDecimal.ROUND_HALF_UP);
                                DateTime newEndTime = new DateTime(startTime.getMillis() + newHours.multiply(BigDecimal.valueOf(1000)).multiply(BigDecimal.valueOf(3600)).setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
                                // 减少时间
                                endTime = newEndTime;
                                hours = newHours;
                                money = balanceAndCoupon;
                            }
                        }
                    }
                    // 执行扣费
                    if (accountOK) {
                        // 执行扣费优惠 - 判断资源是否由用户或用户组购买
                        boolean userAccount = parent.isUserAccount(targetUser, targetGroup);

                        // The source_ copies keep the split from before the coupon step for the
                        // group pass.
                        BigDecimal source_couponMoney = null;
                        BigDecimal source_newMoney = null;

                        BigDecimal couponMoney = null;
                        BigDecimal newMoney = null;

                        // Coupon scaling follows the buyer side, the same way as in the package
                        // runner, but with the month coupon type.
                        if (userAccount && parent.isCouponAvaliable(targetUser.getId(), "month")) {
                            couponMoney = money.multiply(parent.getCouponScale(targetUserAccount, targetUser.getId(), "month"));
                            newMoney = money.subtract(couponMoney);
                        } else if (!userAccount && parent.isCouponAvaliable(targetGroup.getId(), "month")) {
                            couponMoney = money.multiply(parent.getCouponScale(targetGroupAccount, targetGroup.getId(), "month"));
                            newMoney = money.subtract(couponMoney);
                        } else {
                            couponMoney = BigDecimal.ZERO;
                            newMoney = money;
                        }

                        source_couponMoney = couponMoney;
                        source_newMoney = newMoney;

                        // The user bill shows the scaled amount only when the user side bought the
                        // resource.
                        WaterBills waterBills = parent.getWaterBills(targetGroup, targetUser, targetUser.getId(), userApp, rdApp, externalOrder, startTime, endTime, userAccount ? newMoney : money, price, "连续包月");

                        // 计算优惠券折扣后的价格
                        if (userAccount && parent.isCouponAvaliable(targetUser.getId(), "month")) {
                            BigDecimal result = couponService.runCoupon(targetUser.getId(), "month", couponMoney, waterBills);
                            newMoney = newMoney.add(result);

                            waterBills = parent.getWaterBills(targetGroup, targetUser, targetUser.getId(), userApp, rdApp, externalOrder, startTime, endTime, newMoney, price, "连续包月");
                        }

                        // 针对公有云用户，不需要进行账单二次恢复，全部以优惠后的价格进行计费
                        targetUserAccount.setBalance(BigDecimal.valueOf(targetUserAccount.getBalance()).subtract(newMoney).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
                        // The user account is always debited first and rounded to two decimals.
                        targetUserAccount = accountManager.saveOrUpdate(targetUserAccount);
                        // Set only after the user debit has been saved.
                        debited = true;

                        waterBills.setBalance(targetUserAccount.getBalance());
                        waterBills = waterBillsManager.saveOrUpdate(waterBills);

                        // 非公有云用户，还需要针对组再次计费、写入账单、扣除余额
                        if (!CloudUtils.isPublicCloudUser(targetUser)) {
                            // 针对组进行计费与写入账单
                            couponMoney = source_couponMoney;
                            // The saved split is restored, so the user-side coupon result does not
                            // leak into the group charge.
                            newMoney = source_newMoney;

                            // The group bill carries the group id and shows the scaled amount only
                            // when the group bought the resource.
                            waterBills = parent.getWaterBills(targetGroup, targetUser, targetGroup.getId(), userApp, rdApp, externalOrder, startTime, endTime, !userAccount ? newMoney : money, price, "连续包月");

                            // 计算优惠券折扣后的价格
                            if (!userAccount && parent.isCouponAvaliable(targetGroup.getId(), "month")) {
                                BigDecimal result = couponService.runCoupon(targetGroup.getId(), "month", couponMoney, waterBills);
                                newMoney = newMoney.add(result);

                                waterBills = parent.getWaterBills(targetGroup, targetUser, targetGroup.getId(), userApp, rdApp, externalOrder, startTime, endTime, newMoney, price, "连续包月");
                            }

                            // The group balance is reduced by newMoney and rounded to two
                            // decimals.
                            targetGroupAccount.setBalance(BigDecimal.valueOf(targetGroupAccount.getBalance()).subtract(newMoney).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
                            targetGroupAccount = accountManager.saveOrUpdate(targetGroupAccount);

                            waterBills.setBalance(targetGroupAccount.getBalance());
                            waterBills = waterBillsManager.saveOrUpdate(waterBills);
                        }

                        // Success moves billTime to the block end, so the next block starts
                        // exactly where this one ended.
                        userApp.setLockTime(endTime.toDate());
                        userApp.setBillTime(endTime.getMillis());
                        userApp.setActive(true);
                        userApp = userAppManager.saveOrUpdate(userApp);

                        // Income is committed for the charged block with its hours.
                        parent.commitIncome(price, userApp, "month", startTime, endTime, hours);

                        strategyService.runStrategyPostAccount(runStrategies, userApp);
                    } else {
                        List<User> reportUsers = new ArrayList<>();
                        reportUsers.add(targetUser);
                        MessageBuilder.MESSAGE("account.accountFail")
                                .setTitleFormat()
                                .setMessageFormat("远程应用：" + rdApp.getName())
                                .report(reportUsers);

                        // 扣费失败，也需要重置账单时间
                        userApp.setBillTime(startTime.getMillis());
                        // Failure returns billTime to the block start and marks the record
                        // inactive, so the next run clears billTime and restarts from then.
                        userApp.setActive(false);
                        userApp = userAppManager.saveOrUpdate(userApp);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Follows the same rule as the package runner's catch: billTime returns to the
                    // start unless the user debit was already saved.
                    userApp.setBillTime(debited ? endTime.getMillis() : startTime.getMillis());
                    userApp = userAppManager.saveOrUpdate(userApp);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Counted down on every path out of the try, including the early returns.
                latch.countDown();
            }
        }

        /**
         * All three values are needed by run.
         */
        public MonthUserAppAccountRunner(UserApp userApp, CountDownLatch latch, UserAppAccount parent) {
            this.userApp = userApp;
            this.latch = latch;
            this.parent = parent;
        }

        /**
         * Leaves every field null; the setters must fill them before the runner is submitted.
         */
        public MonthUserAppAccountRunner() {
        }

        public UserApp getUserApp() {
            return userApp;
        }

        public CountDownLatch getLatch() {
            return latch;
        }

        public UserAppAccount getParent() {
            return parent;
        }

        public void setUserApp(UserApp userApp) {
            this.userApp = userApp;
        }

        public void setLatch(CountDownLatch latch) {
            this.latch = latch;
        }

        public void setParent(UserAppAccount parent) {
            this.parent = parent;
        }
    }

    /**
     * Batch entry for demand billing. Only demand records with trial false and startBill true are
     * selected.
     */
    @Override
    public void demandAccounter() {
        logger.info("UserApp 按需计费服务启动中...");

        try {
            UserAppManager userAppManager = SpringContextHelper.getBean(UserAppManager.class);

            // 该批次情况处理完后才能下一批次
            List<UserApp> userApps = userAppManager.getByFilter("billType#EQUAL#demand_&_trial#EQUAL#false_&_startBill#EQUAL#true");

            // An empty list returns before a latch or pool of size zero is built.
            List<UserApp> newUserApps = new ArrayList<>();
            for (UserApp userApp : userApps) {
                newUserApps.add(userApp);
            }

            // 没有数据，直接返回
            if (newUserApps.size() == 0) {
                return;
            }

            // 开始执行多线程计费
            CountDownLatch latch = new CountDownLatch(newUserApps.size());
            // The pool gets min(count, 10) threads, and the latch starts at the record count.
            ExecutorService executorService = Executors.newFixedThreadPool(newUserApps.size() > 10 ? 10 : newUserApps.size());
            for (UserApp userApp : newUserApps) {
                DemandUserAppAccountRunner demandUserAppAccountRunner = new DemandUserAppAccountRunner(userApp, latch, this);
                executorService.submit(demandUserAppAccountRunner);

                try {
                    // Submissions are spaced 100 ms apart.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Waits up to one minute per record; on timeout, shutdown lets running runners finish.
            latch.await(newUserApps.size(), TimeUnit.MINUTES);
            executorService.shutdown();
        } catch (Exception e) {
            e.printStackTrace();

            logger.error("UserApp 按需计费服务出错："+e.getMessage());
        }

        logger.info("UserApp 按需计费服务已结束...");
    }

    /**
     * Charges one record hour by hour from recorded usage. Each pass bills the earliest unbilled
     * hour of level-2 TimeRange entries, marks them level 3, and calls itself again while more
     * hours were found.
     */
    public static class DemandUserAppAccountRunner implements Runnable {
        public static Logger logger = LoggerFactory.getLogger(DemandUserAppAccountRunner.class);
        private UserApp userApp;
        private CountDownLatch latch;
        private UserAppAccount parent;

        /**
         * singleRun catches Exception itself, so the countdown after it runs once per runner,
         * however many hours the recursion billed.
         */
        @Override
        public void run() {
            singleRun();
            latch.countDown();
        }

        /**
         * Each call bills at most one hour key. Each recursive call repeats the state and due
         * checks on the updated record.
         */
        private void singleRun() {
            RdAppManager rdAppManager = SpringContextHelper.getBean(RdAppManager.class);
            WaterBillsManager waterBillsManager = SpringContextHelper.getBean(WaterBillsManager.class);
            AccountManager accountManager = SpringContextHelper.getBean(AccountManager.class);
            GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
            UserManager userManager = SpringContextHelper.getBean(UserManager.class);
            UserAppManager userAppManager = SpringContextHelper.getBean(UserAppManager.class);
            TimeRangeManager timeRangeManager = SpringContextHelper.getBean(TimeRangeManager.class);
            StrategyService strategyService = SpringContextHelper.getBean(StrategyService.class);
            CouponService couponService = SpringContextHelper.getBean(CouponService.class);

            try {
                // 非活动资源清空上次计费时间
                if (!userApp.getActive() && userApp.getBillTime() != null) {
                    // Clearing billTime on an inactive record lets billing resume from the current
                    // hour.
                    userApp.setBillTime(null);
                    userApp = userAppManager.saveOrUpdate(userApp);
                }

                // 准备执行计费，首先检查是否过期，如果已经过期，则设为非活动并返回
                if (System.currentTimeMillis() >= userApp.getExpireTime().getTime()) {
                    // An expired record turns inactive.
                    userApp.setActive(false);
                    userAppManager.saveOrUpdate(userApp);
                    return;
                }

                // 计费时间已到达过期时间，不再计费
                if (userApp.getBillTime() != null && userApp.getBillTime() >= userApp.getExpireTime().getTime()) {
                    return;
                }

                // 如果没有到账单时间，则直接返回，不进行计费
                if (userApp.getBillTime() != null && System.currentTimeMillis() < userApp.getBillTime()) {
                    // After each bill, billTime is set to the next hour, so a run within that
                    // window returns here.
                    return;
                }

                // The current time truncated to the hour by formatting only up to the hour and
                // appending :00:00, so 14:37:12 becomes 14:00:00.
                DateTime currentTime = DateTime.parse(DateUtil.formatDate(new Date(), "yyyy-MM-dd HH") + ":00:00", DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
                // Formatted the same way as the timerange keys that are parsed below.
                String searchPeriod = DateUtil.formatDate(currentTime.toDate(), "yyyy-MM-dd HH:mm:ss");

                // 获取当前整点及之前尚未计费的使用时段
                List<TimeRange> timeRanges = timeRangeManager.getByFilter("userResourceId#EQUAL#"+userApp.getId()
                +"_&_timerange#LE_OR_EQ#"+searchPeriod
                +"_&_level#EQUAL#2");
                // Default next due time: one hour after the current hour.
                DateTime nextTime = currentTime.plusHours(1);

                // No unbilled usage: the record is marked active and due again at the next hour,
                // so a run at 14:37 sets 15:00:00.
                if (timeRanges.size()==0) {
                    userApp.setLockTime(nextTime.toDate());
                    userApp.setBillTime(nextTime.getMillis());
                    userApp.setActive(true);
                    userApp = userAppManager.saveOrUpdate(userApp);
                    return;
                }

                // 按时段分组，取最早的一个时段进行计费
                Map<String, List<TimeRange>> timeRangeGroup = timeRanges.stream().collect(Collectors.groupingBy(TimeRange::getTimerange));
                // Entries are grouped by their timerange text, and the loop below keeps the
                // earliest key by parsing each one.
                DateTime periodTime = null;
                // Counts the distinct hour keys; more than one means another pass follows this
                // one.
                int retry = timeRangeGroup.keySet().size();
                for (String date: timeRangeGroup.keySet()
                     ) {
                    if (periodTime==null) {
                        periodTime = DateTime.parse(date, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
                        continue;
                    }

                    if (periodTime.isAfter(DateTime.parse(date, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")))) {
                        periodTime = DateTime.parse(date, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
                    }
                }

                // Only the entries under the earliest key are billed in this pass.
                timeRanges = timeRangeGroup.get(periodTime.toString(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")));

                // The billed window is the hour ending at the key, so key 13:00:00 bills 12:00:00
                // to 13:00:00.
                DateTime startTime = periodTime.minusHours(1);
                DateTime endTime = periodTime;

                // After this bill, the record is next due one hour after the key.
                nextTime = periodTime.plusHours(1);

                RdApp rdApp = rdAppManager.getById(userApp.getAppId());
                User targetUser = userManager.getById(userApp.getUserId());
                Group targetGroup = groupManager.getById(targetUser.getGroupId());

                // 执行计费操作
                BigDecimal hours = BigDecimal.valueOf(0.0);
                // The remark lists each usage span and is appended to both bills.
                String remark = "使用时段：";
                for (TimeRange timeRange : timeRanges) {
                    if (timeRange.getStartTime()==timeRange.getEndTime())
                        continue;
                    // Hours are the sum of each entry's span to six decimals. For example, spans
                    // of 30 and 15 minutes add 0.500000 and 0.250000 for 0.750000 hours.
                    hours = hours.add(BigDecimal.valueOf(timeRange.getEndTime()-timeRange.getStartTime()).divide(BigDecimal.valueOf(3600*1000), 6, BigDecimal.ROUND_HALF_UP));
                    remark += DateUtil.formatDate(new Date(timeRange.getStartTime()), "yyyy-MM-dd HH:mm:ss")+"~"+DateUtil.formatDate(new Date(timeRange.getEndTime()), "yyyy-MM-dd HH:mm:ss")+";";
                }

                boolean canAccount = true;
                List<RunStrategy> runStrategies = strategyService.getRunStrategies(userApp.getId(), "PRO01", "demand");
                // 确认配置后的价格
                BigDecimal price = parent.getRdAppPrice(userApp, "default", "demand", runStrategies, "bill");
                if (price.doubleValue() < 0) {
                    logger.warn("远程应用单价未配置，无法执行扣费！");
                    parent.reportPriceNotConfigedAsync(targetUser.getUsername(), "按需计费", "远程应用", rdApp.getName(), userApp.getId());
                    canAccount = false;
                }

                if (!canAccount) {
                    // Unconfigured price: billTime is set to the window end, which is not after
                    // now. The next run therefore comes straight back to the same entries, which
                    // are still at level 2.
                    userApp.setBillTime(endTime.getMillis());
                    userApp = userAppManager.saveOrUpdate(userApp);
                    return;
                }

                ExternalOrder externalOrder = parent.getExternalOrder(userApp);

                try {
                    // For example, 0.75 hours at 2 per hour gives 1.50. Demand never shortens the
                    // window to fit the balance.
                    BigDecimal money = price.multiply(hours);

                    // 然后确认用户余额是否够一个小时的费用
                    Account targetUserAccount = parent.getUserAccount(targetUser.getId());
                    Account targetGroupAccount = parent.getUserAccount(targetGroup.getId());
                    Boolean preferArrearage = parent.getPreferArrearage(targetUser, targetGroup);

                    boolean accountOK = false;

                    if (preferArrearage) {
                        accountOK = true;
                    } else if (CloudUtils.isPublicCloudUser(targetUser)) {
                        // Public cloud requires a positive balance at least equal to the charge.
                        if (targetUserAccount.getBalance() > 0 && targetUserAccount.getBalance() >= money.doubleValue())
                            accountOK = true;
                    } else {
                        /**
                         * accountType
                         * 1. single：单独计费
                         * 2. global：共享计费
                         * 3. 默认是：global
                         */
                        // 对于非公有云用户，要确认账户计费类型是否存在
                        String accountType = "global";
                        // A missing or empty account type becomes global and is saved on the
                        // group.
                        if (targetGroup.getAccountType() != null && !targetGroup.getAccountType().isEmpty()) {
                            accountType = targetGroup.getAccountType();
                        } else {
                            targetGroup.setAccountType(accountType);
                            targetGroup = groupManager.saveOrUpdate(targetGroup);
                        }
                        // 然后执行对应的扣费方式
                        if (accountType.compareToIgnoreCase("global") == 0) {
                            // global requires a group balance strictly greater than the charge.
                            if (targetGroupAccount.getBalance() > 0 && targetGroupAccount.getBalance() > money.doubleValue())
                                accountOK = true;
                        }
                        if (accountType.compareToIgnoreCase("single") == 0) {
                            // single requires a user balance strictly greater than the charge. Any
                            // other type leaves accountOK false.
                            if (targetUserAccount.getBalance() > 0 && targetUserAccount.getBalance() > money.doubleValue())
                                accountOK = true;
                        }
                    }

                    // 执行扣费
                    if (accountOK) {
                        // 执行扣费优惠 - 判断资源是否由用户或用户组购买
                        boolean userAccount = parent.isUserAccount(targetUser, targetGroup);

                        BigDecimal source_couponMoney = null;
                        BigDecimal source_newMoney = null;

                        BigDecimal couponMoney = null;
                        BigDecimal newMoney = null;

                        // Coupon scaling follows the buyer side, using the demand coupon type.
                        if (userAccount && parent.isCouponAvaliable(targetUser.getId(), "demand")) {
                            couponMoney = money.multiply(parent.getCouponScale(targetUserAccount, targetUser.getId(), "demand"));
                            newMoney = money.subtract(couponMoney);
                        } else if (!userAccount && parent.isCouponAvaliable(targetGroup.getId(), "demand")) {
                            couponMoney = money.multiply(parent.getCouponScale(targetGroupAccount, targetGroup.getId(), "demand"));
                            newMoney = money.subtract(couponMoney);
                        } else {
                            couponMoney = BigDecimal.ZERO;
                            newMoney = money;
                        }

                        source_couponMoney = couponMoney;
                        source_newMoney = newMoney;

                        // The user bill shows the scaled amount only when the user side bought the
                        // resource.
                        WaterBills waterBills = parent.getWaterBills(targetGroup, targetUser, targetUser.getId(), userApp, rdApp, externalOrder, startTime, endTime, userAccount ? newMoney : money, price, "按需计费");

                        // 计算优惠券折扣后的价格
                        if (userAccount && parent.isCouponAvaliable(targetUser.getId(), "demand")) {
                            BigDecimal result = couponService.runCoupon(targetUser.getId(), "demand", couponMoney, waterBills);
                            newMoney = newMoney.add(result);

                            waterBills = parent.getWaterBills(targetGroup, targetUser, targetUser.getId(), userApp, rdApp, externalOrder, startTime, endTime, newMoney, price, "按需计费");
                        }

                        // 针对公有云用户，不需要进行账单二次恢复，全部以优惠后的价格进行计费
                        targetUserAccount.setBalance(BigDecimal.valueOf(targetUserAccount.getBalance()).subtract(newMoney).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
                        // The user account is always debited and rounded to two decimals.
                        targetUserAccount = accountManager.saveOrUpdate(targetUserAccount);

                        // The usage remark is appended after the coupon step, so it appears on the
                        // persisted user bill.
                        waterBills.setRemark(waterBills.getRemark() + ", " + remark);
                        waterBills.setBalance(targetUserAccount.getBalance());
                        waterBills = waterBillsManager.saveOrUpdate(waterBills);

                        // 非公有云用户，还需要针对组再次计费、写入账单、扣除余额
                        if (!CloudUtils.isPublicCloudUser(targetUser)) {
                            // 针对组进行计费与写入账单
                            couponMoney = source_couponMoney;
                            // The saved split is restored for the group pass.
                            newMoney = source_newMoney;

                            waterBills = parent.getWaterBills(targetGroup, targetUser, targetGroup.getId(), userApp, rdApp, externalOrder, startTime, endTime, !userAccount ? newMoney : money, price, "按需计费");

                            // 计算优惠券折扣后的价格
                            if (!userAccount && parent.isCouponAvaliable(targetGroup.getId(), "demand")) {
                                BigDecimal result = couponService.runCoupon(targetGroup.getId(), "demand", couponMoney, waterBills);
                                newMoney = newMoney.add(result);

                                waterBills = parent.getWaterBills(targetGroup, targetUser, targetGroup.getId(), userApp, rdApp, externalOrder, startTime, endTime, newMoney, price, "按需计费");
                            }
                            // The group bill receives the same usage remark.
                            waterBills.setRemark(waterBills.getRemark() + ", " + remark);

                            // The group balance is reduced by newMoney and rounded to two
                            // decimals.
                            targetGroupAccount.setBalance(BigDecimal.valueOf(targetGroupAccount.getBalance()).subtract(newMoney).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
                            targetGroupAccount = accountManager.saveOrUpdate(targetGroupAccount);

                            waterBills.setBalance(targetGroupAccount.getBalance());
                            waterBills = waterBillsManager.saveOrUpdate(waterBills);
                        }

                        // On success, billTime and lockTime move to one hour after the billed key,
                        // not to the window end.
                        userApp.setLockTime(nextTime.toDate());
                        userApp.setBillTime(nextTime.getMillis());
                        userApp.setActive(true);
                        userApp = userAppManager.saveOrUpdate(userApp);

                        // Billed entries move to level 3, which the level-2 filter excludes, so
                        // they are not billed again.
                        for (TimeRange timeRange: timeRanges
                             ) {
                            timeRange.setLevel(3);
                            timeRange = timeRangeManager.saveOrUpdate(timeRange);
                        }

                        // Income is committed for the billed window with the summed usage hours.
                        parent.commitIncome(price, userApp, "demand", startTime, endTime, hours);

                        // Post-account strategies run before the recursion below, which starts
                        // only if more than one hour key was found. For example, with keys 12:00
                        // and 13:00 at 13:20, the first pass sets billTime to 13:00, which is not
                        // after now, so the second key is billed as well.
                        strategyService.runStrategyPostAccount(runStrategies, userApp);

                        // 还有其他未计费的时段，继续计费
                        if (retry > 1)
                            singleRun();
                    } else {
                        List<User> reportUsers = new ArrayList<>();
                        reportUsers.add(targetUser);
                        MessageBuilder.MESSAGE("account.accountFail")
                                .setTitleFormat()
                                .setMessageFormat("远程应用：" + rdApp.getName())
                                .report(reportUsers);

                        // 扣费失败，也需要更新账单时间
                        userApp.setBillTime(endTime.getMillis());
                        // Failure sets billTime to the window end and active to false; the next
                        // run clears billTime at the top before anything else.
                        userApp.setActive(false);
                        userApp = userAppManager.saveOrUpdate(userApp);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Exceptions during charging set billTime to the window end whether or not a
                    // balance was already debited. The entries stay at level 2.
                    userApp.setBillTime(endTime.getMillis());
                    userApp = userAppManager.saveOrUpdate(userApp);
                }
            } catch (Exception e) {
                // Errors during loading or the early saves are only printed.
                e.printStackTrace();
            }
        }

        /**
         * All three values are needed, because run counts the latch down after singleRun.
         */
        public DemandUserAppAccountRunner(UserApp userApp, CountDownLatch latch, UserAppAccount parent) {
            this.userApp = userApp;
            this.latch = latch;
            this.parent = parent;
        }

        /**
         * Leaves every field null; the setters must fill them before the runner is submitted.
         */
        public DemandUserAppAccountRunner() {
        }

        public UserApp getUserApp() {
            return userApp;
        }

        public CountDownLatch getLatch() {
            return latch;
        }

        public UserAppAccount getParent() {
            return parent;
        }

        public void setUserApp(UserApp userApp) {
            this.userApp = userApp;
        }

        public void setLatch(CountDownLatch latch) {
            this.latch = latch;
        }

        public void setParent(UserAppAccount parent) {
            this.parent = parent;
        }
    }

    /**
     * Bills one package record by id on its own one-thread pool. The runner's own checks still
     * decide whether anything is charged.
     */
    @Override
    public void packageAccounter(String userResourceId) {
        logger.info("UserApp 包年包月计费服务启动中...");

        try {
            UserAppManager userAppManager = SpringContextHelper.getBean(UserAppManager.class);

            // The loaded record goes straight to the runner without the batch filter. It is
            // therefore charged whatever its billType, trial or startBill values.
            UserApp userApp = userAppManager.getById(userResourceId);

            // 开始执行计费
            CountDownLatch latch = new CountDownLatch(1);
            ExecutorService executorService = Executors.newFixedThreadPool(1);
            PackageUserAppAccountRunner packageUserVmAccountRunner = new PackageUserAppAccountRunner(userApp, latch, this);
            executorService.submit(packageUserVmAccountRunner);

            // Only one minute is allowed; on timeout, shutdown lets the runner finish in the
            // background.
            latch.await(1, TimeUnit.MINUTES);
            executorService.shutdown();
        } catch (Exception e) {
            e.printStackTrace();

            logger.error("UserApp 包年包月计费服务出错："+e.getMessage());
        }

        logger.info("UserApp 包年包月计费服务已结束...");
    }

    /**
     * Bills one month record by id on a one-thread pool, with the same one-minute wait.
     */
    @Override
    public void monthAccounter(String userResourceId) {
        logger.info("UserApp 连续包月计费服务启动中...");

        try {
            UserAppManager userAppManager = SpringContextHelper.getBean(UserAppManager.class);

            // The batch filter is not applied to this record.
            UserApp userApp = userAppManager.getById(userResourceId);
            // 开始执行计费
            CountDownLatch latch = new CountDownLatch(1);
            ExecutorService executorService = Executors.newFixedThreadPool(1);
            MonthUserAppAccountRunner packageUserVmAccountRunner = new MonthUserAppAccountRunner(userApp, latch, this);
            executorService.submit(packageUserVmAccountRunner);

            latch.await(1, TimeUnit.MINUTES);
            executorService.shutdown();
        } catch (Exception e) {
            e.printStackTrace();

            logger.error("UserApp 连续包月计费服务出错："+e.getMessage());
        }

        logger.info("UserApp 连续包月计费服务已结束...");
    }

    /**
     * Bills one demand record by id on a one-thread pool. All of its pending hour keys are billed
     * within that single runner through the recursion.
     */
    @Override
    public void demandAccounter(String userResourceId) {
        logger.info("UserApp 按需计费服务启动中...");

        try {
            UserAppManager userAppManager = SpringContextHelper.getBean(UserAppManager.class);

            // The batch filter is not applied to this record.
            UserApp userApp = userAppManager.getById(userResourceId);
            // 开始执行计费
            CountDownLatch latch = new CountDownLatch(1);
            ExecutorService executorService = Executors.newFixedThreadPool(1);
            DemandUserAppAccountRunner packageUserVmAccountRunner = new DemandUserAppAccountRunner(userApp, latch, this);
            executorService.submit(packageUserVmAccountRunner);

            // Only one minute is allowed for all recursive passes; on timeout, shutdown lets the
            // runner finish.
            latch.await(1, TimeUnit.MINUTES);
            executorService.shutdown();
        } catch (Exception e) {
            e.printStackTrace();

            logger.error("UserApp 按需计费服务出错："+e.getMessage());
        }

        logger.info("UserApp 按需计费服务已结束...");
    }
}

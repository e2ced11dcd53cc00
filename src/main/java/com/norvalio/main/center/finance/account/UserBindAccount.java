/*
 * Charges bandwidth-package bindings (UserBind records) in two modes: a prepaid package and a
 * continuous monthly plan. The batch entry points load bindings with startBill true for one bill
 * type and delete those whose parent app server, physical server or VM is gone. They then hand
 * each remaining binding to a PackageUserBindAccountRunner or MonthUserBindAccountRunner on a pool
 * of at most 10 threads. Each runner refreshes expiry from the parent, prices the window through
 * getBindPackagePrice and the strategy service, checks funds, applies coupons, debits accounts and
 * writes bills built by getWaterBills. The persisted billTime on each binding is the state shared
 * between runs: it marks where the next charge starts.
 */
package com.norvalio.main.center.finance.account;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.account.Account;
import com.norvalio.main.api.model.billing.account.WaterBills;
import com.norvalio.main.api.model.billing.monitor.Accounter;
import com.norvalio.main.api.model.billing.price.BindPrice;
import com.norvalio.main.api.model.billing.strategy.RunStrategy;
import com.norvalio.main.api.model.billing.strategy.StrategyPayload;
import com.norvalio.main.api.model.console.BindPackage;
import com.norvalio.main.api.model.external.ExternalOrder;
import com.norvalio.main.api.model.resource.UserAppServer;
import com.norvalio.main.api.model.resource.UserBind;
import com.norvalio.main.api.model.resource.UserPhysicsServer;
import com.norvalio.main.api.model.resource.UserVm;
import com.norvalio.main.center.finance.CouponService;
import com.norvalio.main.center.strategy.StrategyService;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.billing.WaterBillsManager;
import com.norvalio.main.module.billing.price.BindPriceManager;
import com.norvalio.main.module.console.BindPackageManager;
import com.norvalio.main.module.resource.UserAppServerManager;
import com.norvalio.main.module.resource.UserBindManager;
import com.norvalio.main.module.resource.UserPhysicsServerManager;
import com.norvalio.main.module.resource.UserVmManager;
import com.norvalio.main.utils.CloudUtils;
import com.norvalio.main.utils.DateUtil;
import com.norvalio.main.utils.MessageBuilder;
import com.norvalio.main.utils.SpringContextHelper;
import com.norvalio.main.utils.StringUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Accounter for bandwidth-package bindings. It keeps no per-run state besides its logger. Runners
 * receive it as parent so they can reach its private helpers and the account, coupon, report and
 * income methods it inherits.
 */
public class UserBindAccount extends Accounter {
    public static final String RES_TYPE_USERBIND = "userBind";
    private Logger logger = LoggerFactory.getLogger(UserBindAccount.class);

    /**
     * Returns the hourly price after strategies, or a negative value (starting from the -1
     * sentinel) when none is configured. getSource must be non-null. Example: stored price 2.5
     * with source "bill" is sent to strategies unchanged. With source "billTypeChange", billType
     * month, mprice 3.0 and discount 0.8, the table gives 3.0, which is cached on the binding.
     * Then 2.4 is sent to strategies.
     */
    public BigDecimal getBindPackagePrice(UserBind userBind, String groupId, String billType, List<RunStrategy> runStrategies, String getSource) {
        BindPackageManager bindPackageManager = SpringContextHelper.getBean(BindPackageManager.class);
        BindPriceManager bindPriceManager = SpringContextHelper.getBean(BindPriceManager.class);
        UserBindManager userBindManager = SpringContextHelper.getBean(UserBindManager.class);
        StrategyService strategyService = SpringContextHelper.getBean(StrategyService.class);
        //bindPackage价格类型枚举[套餐:package、按需:demand、包月:month]
        BigDecimal instancePrice = BigDecimal.valueOf(-1.0);
        // A positive stored price skips the table lookup, except for a bill-type change (compared
        // case-insensitively), where the price for the new type has to come from the table.
        if (getSource.compareToIgnoreCase("billTypeChange") != 0 && userBind.getPrice() != null && !(userBind.getPrice() <= 0)) {
            instancePrice = BigDecimal.valueOf(userBind.getPrice());
        } else {
            BindPackage bindPackage = bindPackageManager.getById(userBind.getBindPackageId());
            // With no package found, instancePrice stays -1 and callers treat the price as
            // unconfigured.
            if (bindPackage == null)
                logger.warn("{} 未发现关联的BindPackage，无法执行扣费！", userBind.getId());
            else {
                BindPrice target = null;
                // Query uses the managers' field#OP#value syntax, with conditions joined by _&_.
                // Prices are per package and per group, and only the first matching row is used.
                List<BindPrice> bindPrices = bindPriceManager.getByFilter("bindId#EQUAL#" + bindPackage.getId() + "_&_groupId#EQUAL#" + groupId);
                // No row for this package and group: a row with all three prices at -1 is stored,
                // and instancePrice stays -1 for this call.
                if (bindPrices.size() == 0) {
                    BindPrice bindPrice = new BindPrice();
                    bindPrice.setPrice(-1.0);
                    bindPrice.setDprice(-1.0);
                    bindPrice.setMprice(-1.0);
                    bindPrice.setGroupId(groupId);
                    bindPrice.setBindId(bindPackage.getId());
                    bindPrice = bindPriceManager.saveOrUpdate(bindPrice);
                } else {
                    target = bindPrices.get(0);
                    // Selects the column for the bill type. Any other billType leaves
                    // instancePrice at -1, and a null billType would throw in the string switch.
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
            }
            // Only a positive price is cached on the binding, so an unconfigured result is looked
            // up again on the next call.
            if (instancePrice.doubleValue() > 0) {
                userBind.setPrice(instancePrice.doubleValue());
                userBind = userBindManager.saveOrUpdate(userBind);
            }
        }
        // A discount of 0 is treated as unset: it is replaced by 1 and persisted so later
        // multiplication cannot zero the price.
        if (userBind.getDiscount() == 0) {
            userBind.setDiscount(1d);
            userBind = userBindManager.saveOrUpdate(userBind);
        }
        // Discount is applied only on the bill-type-change path. On the ordinary bill path a
        // stored price is used as-is.
        if(instancePrice.doubleValue()>0 && getSource.compareToIgnoreCase("billTypeChange") == 0){
            instancePrice = instancePrice.multiply(BigDecimal.valueOf(userBind.getDiscount()));
        }
        // Source and target start equal. The strategy service may rewrite the target, and that is
        // what callers receive.
        StrategyPayload payload = new StrategyPayload();
        payload.setSourcePrice(instancePrice);
        payload.setTargetPrice(instancePrice);
        payload = strategyService.runStrategyPreAccount(runStrategies, payload, userBind);
        return payload.getTargetPrice();
    }

    /**
     * Builds an unsaved spend record for one charged window. targetId becomes the bill's user id,
     * so the same call yields either the user-side or the group-side bill. externalOrder may be
     * null. Money and unit price are rounded half-up to 2 decimals: money 12.345 becomes 12.35.
     * Callers set the post-debit balance and save it.
     */
    private WaterBills getWaterBills(Group targetGroup, User targetUser, String targetId, UserBind userBind, BindPackage bindPackage, ExternalOrder externalOrder, DateTime startTime, DateTime endTime, BigDecimal money, BigDecimal price, String billType) {
        WaterBills waterBills = new WaterBills();
        //账单产品信息补充
        waterBills.setGroupName(targetGroup.getName());
        waterBills.setUserName(targetUser.getUsername());
        // PRO10 is the same product code the runners pass when fetching run strategies.
        waterBills.setProductCode("PRO10");
        waterBills.setProductName("网络带宽包");
        waterBills.setProductType("网络带宽包");

        waterBills.setUserResourceId(userBind.getId());
        waterBills.setResourceId(userBind.getBindPackageId());
        waterBills.setUserId(targetId);
        waterBills.setResourceName("网络带宽包：" + bindPackage.getName());
        waterBills.setExternalOrderId(externalOrder == null ? null : externalOrder.getId());
        waterBills.setCtype("spend");
        // Period comes from the start time only, so a window that crosses a month boundary is
        // booked to the month it starts in.
        waterBills.setPeriod(DateUtil.formatDate(startTime.toDate(), "yyyy-MM"));
        waterBills.setBillType(billType);
        waterBills.setTimerange(DateUtil.formatDate(startTime.toDate(), "yyyy-MM-dd HH:mm:ss") + " 到 " +
                DateUtil.formatDate(endTime.toDate(), "yyyy-MM-dd HH:mm:ss"));
        // Money is rounded only on the bill. The debit itself uses the unrounded amount the caller
        // passes separately.
        waterBills.setMoney(money.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
        waterBills.setDescri("网络带宽包：" + bindPackage.getName());
        waterBills.setRemark(billType + "，结算单价：" + price.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "元/每小时");
        waterBills.setCreateTime(new Date());
        return waterBills;
    }

    /**
     * Copies expireTime from the parent resource found by parentResourceId. App servers, physical
     * servers and VMs are checked in that order, so a later match overwrites an earlier one. With
     * no match the existing expireTime is kept. The binding is saved either way, and callers must
     * use the returned instance.
     */
    private UserBind updateExpireTime(UserBind userBind) {
        UserAppServerManager userAppServerManager = SpringContextHelper.getBean(UserAppServerManager.class);
        UserPhysicsServerManager userPhysicsServerManager = SpringContextHelper.getBean(UserPhysicsServerManager.class);
        UserVmManager userVmManager = SpringContextHelper.getBean(UserVmManager.class);
        UserBindManager userBindManager = SpringContextHelper.getBean(UserBindManager.class);
        List<UserAppServer> userAppServers = userAppServerManager.getByFilter("id#EQUAL#" + userBind.getParentResourceId());
        if (userAppServers.size() > 0) {
            userBind.setExpireTime(userAppServers.get(0).getExpireTime());
        }
        List<UserPhysicsServer> userPhysicsServers = userPhysicsServerManager.getByFilter("id#EQUAL#" + userBind.getParentResourceId());
        if (userPhysicsServers.size() > 0) {
            userBind.setExpireTime(userPhysicsServers.get(0).getExpireTime());
        }
        List<UserVm> userVms = userVmManager.getByFilter("id#EQUAL#" + userBind.getParentResourceId());
        if (userVms.size() > 0) {
            userBind.setExpireTime(userVms.get(0).getExpireTime());
        }
        userBind = userBindManager.saveOrUpdate(userBind);
        return userBind;
    }

    /**
     * Batch pass for package bindings. With 25 bindings it uses 10 threads and waits up to 25
     * minutes for all runners. Errors in setup are printed and logged, not rethrown. An early
     * return skips the closing log line.
     */
    @Override
    public void packageAccounter() {
        logger.info("UserBind 包年包月计费服务启动中...");
        try {
            UserBindManager userBindManager = SpringContextHelper.getBean(UserBindManager.class);
            UserAppServerManager userAppServerManager = SpringContextHelper.getBean(UserAppServerManager.class);
            UserPhysicsServerManager userPhysicsServerManager = SpringContextHelper.getBean(UserPhysicsServerManager.class);
            UserVmManager userVmManager = SpringContextHelper.getBean(UserVmManager.class);

            // Only bindings with bill type package and startBill true are charged here.
            List<UserBind> userBinds = userBindManager.getByFilter("billType#EQUAL#package_&_startBill#EQUAL#true");
            if (userBinds.size() == 0) return;

            // The same parent id list is queried against all three resource kinds. An id found in
            // any of them counts as an existing parent.
            List<UserAppServer> userAppServers = userAppServerManager.getByFilter("id#IN#" + StringUtil.join(userBinds.stream().map(d -> d.getParentResourceId()).collect(Collectors.toList())));
            List<UserPhysicsServer> userPhysicsServers = userPhysicsServerManager.getByFilter("id#IN#" + StringUtil.join(userBinds.stream().map(d -> d.getParentResourceId()).collect(Collectors.toList())));
            List<UserVm> userVms = userVmManager.getByFilter("id#IN#" + StringUtil.join(userBinds.stream().map(d -> d.getParentResourceId()).collect(Collectors.toList())));
            // Used as a set of parent ids that still exist.
            HashMap<String, Boolean> parentExist = new HashMap<>();
            for (UserAppServer userAppServer : userAppServers) {
                parentExist.put(userAppServer.getId(), true);
            }
            for (UserPhysicsServer userPhysicsServer : userPhysicsServers) {
                parentExist.put(userPhysicsServer.getId(), true);
            }
            for (UserVm userVm : userVms) {
                parentExist.put(userVm.getId(), true);
            }

            List<UserBind> newUserBinds = new ArrayList<>();
            for (UserBind userBind : userBinds) {
                // Bindings whose parent exists in none of the three tables are deleted instead of
                // charged.
                if (parentExist.containsKey(userBind.getParentResourceId())) {
                    newUserBinds.add(userBind);
                } else {
                    userBindManager.delete(userBind.getId());
                }
            }
            if (newUserBinds.size() == 0) return;

            // One count per runner. Each runner counts down in its finally block, so a failed run
            // still releases the wait.
            CountDownLatch latch = new CountDownLatch(newUserBinds.size());
            // Thread count is the number of bindings, capped at 10.
            ExecutorService executorService = Executors.newFixedThreadPool(newUserBinds.size() > 10 ? 10 : newUserBinds.size());
            for (UserBind userBind : newUserBinds) {
                PackageUserBindAccountRunner packageUserBindAccountRunner = new PackageUserBindAccountRunner(userBind, latch, this);
                executorService.submit(packageUserBindAccountRunner);
                try {
                    // Spaces submissions 100 ms apart. An interrupt here is printed and the loop
                    // continues.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Waits at most one minute per binding, and the timeout result is ignored. shutdown
            // does not cancel queued or running tasks, so a timeout only ends the wait.
            latch.await(newUserBinds.size(), TimeUnit.MINUTES);
            executorService.shutdown();

        } catch (Exception e) {
            e.printStackTrace();
            logger.error("UserBind 包年包月计费服务出错：" + e.getMessage());
        }
        logger.info("UserBind 包年包月计费服务已结束...");
    }

    /**
     * Charges one package binding for all the time left until expireTime in a single debit, unless
     * the balance covers less. The generated all-args constructor takes userBind, latch and parent
     * in field order, which both package entry points rely on.
     */
    @Getter
    @Setter
    @AllArgsConstructor
    @NoArgsConstructor
    public static class PackageUserBindAccountRunner implements Runnable {
        public static Logger logger = LoggerFactory.getLogger(PackageUserBindAccountRunner.class);
        /**
         * Reassigned to each saveOrUpdate result, so later steps work on the persisted copy.
         */
        private UserBind userBind;
        /**
         * Shared with the entry point that submitted this runner. It is counted down once, in the
         * finally block.
         */
        private CountDownLatch latch;
        /**
         * Outer accounter providing price lookup, expiry refresh, bill building and the inherited
         * account operations.
         */
        private UserBindAccount parent;

        /**
         * Order of steps: refresh expiry, skip or deactivate when outside the window, fix the
         * window from billTime to expireTime and price it. Then decide whether funds allow
         * charging, possibly shortening the window. Debit the user and, for non-public-cloud
         * users, the group, and advance billTime to the window end.
         */
        @Override
        public void run() {
            UserBindManager userBindManager = SpringContextHelper.getBean(UserBindManager.class);
            UserManager userManager = SpringContextHelper.getBean(UserManager.class);
            GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
            BindPackageManager bindPackageManager = SpringContextHelper.getBean(BindPackageManager.class);
            WaterBillsManager waterBillsManager = SpringContextHelper.getBean(WaterBillsManager.class);
            StrategyService strategyService = SpringContextHelper.getBean(StrategyService.class);
            CouponService couponService = SpringContextHelper.getBean(CouponService.class);
            try {
                userBind = parent.updateExpireTime(userBind);
                // An inactive binding that still has a billTime is reset, so charging restarts
                // from the current time rather than a stale start.
                if (!userBind.getActive() && userBind.getBillTime() != null) {
                    userBind.setBillTime(null);
                    userBind = userBindManager.saveOrUpdate(userBind);
                }
                // Expired bindings are marked inactive and not charged.
                if (System.currentTimeMillis() >= userBind.getExpireTime().getTime()) {
                    userBind.setActive(false);
                    userBind = userBindManager.saveOrUpdate(userBind);
                    return;
                }
                // A billTime at or past expiry means the whole period up to expireTime is already
                // paid.
                if (userBind.getBillTime() != null && userBind.getBillTime() >= userBind.getExpireTime().getTime())
                    return;
                // A billTime still in the future means the current window is paid. Nothing happens
                // until that time is reached.
                if (userBind.getBillTime() != null && System.currentTimeMillis() < userBind.getBillTime()) {
                    return;
                }

                BindPackage bindPackage = bindPackageManager.getById(userBind.getBindPackageId());
                User targetUser = userManager.getById(userBind.getUserId());
                Group targetGroup = groupManager.getById(targetUser.getGroupId());
                // The first charge starts now. It is persisted before pricing, so every later exit
                // path has a start point to write back.
                if (userBind.getBillTime() == null)
                    userBind.setBillTime(System.currentTimeMillis());
                userBind = userBindManager.saveOrUpdate(userBind);
                DateTime startTime = new DateTime(userBind.getBillTime());
                // The window ends at expireTime. Example: billTime and expireTime ten days apart
                // give 240.000000 hours below, scaled to 6 decimals.
                DateTime endTime = new DateTime(userBind.getExpireTime());
                //计费时长(毫秒转成小时)
                BigDecimal hours = BigDecimal.valueOf(endTime.getMillis() - startTime.getMillis()).divide(BigDecimal.valueOf(3600 * 1000), 6, BigDecimal.ROUND_HALF_UP);

                boolean canAccount = true;
                // Strategies for this binding, product PRO10 and bill type package. The same list
                // is applied before pricing and again after a successful charge.
                List<RunStrategy> runStrategies = strategyService.getRunStrategies(userBind.getId(), "PRO10", "package");
                //套餐计费
                BigDecimal price = parent.getBindPackagePrice(userBind, "default", "package", runStrategies, "bill");
                // A negative price means nothing is charged. The missing-price report is sent, and
                // billTime is written back unchanged so the next run retries from the same start.
                if (price.doubleValue() < 0) {
                    logger.warn("BindPackage单价未配置，无法执行扣费！");
                    //计费发生单价未配置异常
                    parent.reportPriceNotConfigedAsync(targetUser.getUsername(), "包年计费", "网络带宽包", bindPackage.getName(), userBind.getId());
                    canAccount = false;
                }
                if (!canAccount) {
                    userBind.setBillTime(startTime.getMillis());
                    userBind = userBindManager.saveOrUpdate(userBind);
                    return;
                }

                // Looked up once and attached to every bill written for this window.
                ExternalOrder externalOrder = parent.getExternalOrder(userBind);
                // Read by the catch block to decide where billTime should land after a failure.
                boolean debited = false;
                try {
                    // Full cost of the window. Example: 0.5 per hour over 240 hours gives 120.
                    BigDecimal money = price.multiply(hours);
                    Account targetUserAccount = parent.getUserAccount(targetUser.getId());
                    Account targetGroupAccount = parent.getUserAccount(targetGroup.getId());
                    // When arrears are preferred, every balance check is skipped and the full
                    // window is charged even with no balance.
                    Boolean preferArrearage = parent.getPreferArrearage(targetUser, targetGroup);
                    boolean accountOK = false;
                    if (preferArrearage) {
                        accountOK = true;
                    } else {
                        // Public-cloud users are judged only on their own account. Any positive
                        // balance allows charging.
                        if (CloudUtils.isPublicCloudUser(targetUser)) {
                            if (targetUserAccount.getBalance() > 0)
                                accountOK = true;
                            BigDecimal balanceAndCoupon = parent.getUserOrGroupAvaliableMoney(targetUserAccount, "package");
                            // When available money (balance plus coupon, from
                            // getUserOrGroupAvaliableMoney) is below full cost, the window shrinks
                            // to what it covers. Example: available 30 at 0.5 per hour gives 60
                            // hours, the end moves to 60 hours after start, and money becomes 30.
                            // A lock-time change report is sent with the new end and the original
                            // expiry.
                            if (targetUserAccount.getBalance() > 0 && balanceAndCoupon.doubleValue() < money.doubleValue()) {
                                BigDecimal newHours = balanceAndCoupon.divide(price, 6, BigDecimal.ROUND_HALF_UP);
                                DateTime newEndTime = new DateTime(startTime.getMillis() + newHours.multiply(BigDecimal.valueOf(1000)).multiply(BigDecimal.valueOf(3600)).setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
                                endTime = newEndTime;
                                hours = newHours;
                                money = balanceAndCoupon;
                                //发送计费周期调整
                                parent.reportLocktimeChangeAsync(targetUser, "包年计费", "网络带宽包", bindPackage.getName(), newEndTime.toString("yyyy-MM-dd HH:mm:ss"), new DateTime(userBind.getExpireTime().getTime()).toString("yyyy-MM-dd HH:mm:ss"));
                            }
                        } else {
                            // For other users the group's accountType decides whose balance
                            // counts. A missing or empty type becomes global and is saved on the
                            // group.
                            String accountType = "global";
                            if (targetGroup.getAccountType() != null && !targetGroup.getAccountType().isEmpty())
                                accountType = targetGroup.getAccountType();
                            else {
                                targetGroup.setAccountType(accountType);
                                targetGroup = groupManager.saveOrUpdate(targetGroup);
                            }
                            // Global: the group account's balance gates charging and bounds the
                            // window.
                            if (accountType.compareToIgnoreCase("global") == 0) {
                                if (targetGroupAccount.getBalance() > 0)
                                    accountOK = true;
                                BigDecimal balanceAndCoupon = parent.getUserOrGroupAvaliableMoney(targetGroupAccount, "package");
                                if (targetGroupAccount.getBalance() > 0 && balanceAndCoupon.doubleValue() < money.doubleValue()) {
                                    BigDecimal newHours = balanceAndCoupon.divide(price, 6, BigDecimal.ROUND_HALF_UP);
                                    DateTime newEndTime = new DateTime(startTime.getMillis() + newHours.multiply(BigDecimal.valueOf(1000)).multiply(BigDecimal.valueOf(3600)).setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
                                    endTime = newEndTime;
                                    hours = newHours;
                                    money = balanceAndCoupon;
                                    //发送计费周期调整
                                    parent.reportLocktimeChangeAsync(targetUser, "包年计费", "网络带宽包", bindPackage.getName(), newEndTime.toString("yyyy-MM-dd HH:mm:ss"), new DateTime(userBind.getExpireTime().getTime()).toString("yyyy-MM-dd HH:mm:ss"));
                                }
                            }
                            // Single: the user's own account is used. Any accountType other than
                            // global or single matches neither branch, so accountOK stays false.
                            if (accountType.compareToIgnoreCase("single") == 0) {
                                if (targetUserAccount.getBalance() > 0)
                                    accountOK = true;
                                BigDecimal balanceAndCoupon = parent.getUserOrGroupAvaliableMoney(targetUserAccount, "package");
                                if (targetUserAccount.getBalance() > 0 && balanceAndCoupon.doubleValue() < money.doubleValue()) {
                                    BigDecimal newHours = balanceAndCoupon.divide(price, 6, BigDecimal.ROUND_HALF_UP);
                                    DateTime newEndTime = new DateTime(startTime.getMillis() + newHours.multiply(BigDecimal.valueOf(1000)).multiply(BigDecimal.valueOf(3600)).setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
                                    endTime = newEndTime;
                                    hours = newHours;
                                    money = balanceAndCoupon;
                                    //发送计费周期调整
                                    parent.reportLocktimeChangeAsync(targetUser, "包年计费", "网络带宽包", bindPackage.getName(), newEndTime.toString("yyyy-MM-dd HH:mm:ss"), new DateTime(userBind.getExpireTime().getTime()).toString("yyyy-MM-dd HH:mm:ss"));
                                }
                            }
                        }
                    }

                    if (accountOK) {
                        // Decides whether coupons are taken from the user side or the group side.
                        boolean userAccount = parent.isUserAccount(targetUser, targetGroup);
                        BigDecimal source_couponMoney = null;
                        BigDecimal source_newMoney = null;
                        BigDecimal couponMoney = null;
                        BigDecimal newMoney = null;
                        // The coupon share is money times the scale from getCouponScale, and the
                        // rest is the cash part. Example: money 120 with scale 0.25 gives coupon
                        // 30 and cash 90. Without an available coupon the cash part is the full
                        // money.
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
                        // Pre-runCoupon amounts are kept so the group-side bill can start again
                        // from them after newMoney is changed on the user side.
                        source_couponMoney = couponMoney;
                        source_newMoney = newMoney;

                        // User-side bill: it shows the cash part when the user is the coupon side,
                        // otherwise the full money.
                        WaterBills waterBills = parent.getWaterBills(targetGroup, targetUser, targetUser.getId(),
                                userBind, bindPackage, externalOrder, startTime, endTime, userAccount ? newMoney : money,
                                price, "包年包月");
                        // runCoupon consumes the planned coupon share. The amount it returns is
                        // added to the cash part and the bill is rebuilt. Example: cash 90 with a
                        // return of 5 gives 95.
                        if (userAccount && parent.isCouponAvaliable(targetUser.getId(), "package")) {
                            BigDecimal result = couponService.runCoupon(targetUser.getId(), "package", couponMoney, waterBills);
                            newMoney = newMoney.add(result);
                            waterBills = parent.getWaterBills(targetGroup, targetUser, targetUser.getId(),
                                    userBind, bindPackage, externalOrder, startTime, endTime, newMoney,
                                    price, "包年包月");
                        }
                        //原用户账户扣费
                        targetUserAccount = parent.debit(targetUser.getId(), newMoney);
                        // Set right after the user debit, so any later failure, including in the
                        // group debit or the income commit, does not charge this window again.
                        debited = true;
                        // The bill records the user balance after the debit.
                        waterBills.setBalance(targetUserAccount.getBalance());
                        waterBills = waterBillsManager.saveOrUpdate(waterBills);

                        // Non-public-cloud users also get a group-side debit and bill. Amounts
                        // restart from the saved values, and runCoupon runs against the group only
                        // when the group is the coupon side.
                        if (!CloudUtils.isPublicCloudUser(targetUser)) {
                            couponMoney = source_couponMoney;
                            newMoney = source_newMoney;
                            waterBills = parent.getWaterBills(targetGroup, targetUser, targetGroup.getId(),
                                    userBind, bindPackage, externalOrder, startTime, endTime, !userAccount ? newMoney : money,
                                    price, "包年包月");
                            if (!userAccount && parent.isCouponAvaliable(targetGroup.getId(), "package")) {
                                BigDecimal result = couponService.runCoupon(targetGroup.getId(), "package", couponMoney, waterBills);
                                newMoney = newMoney.add(result);
                                waterBills = parent.getWaterBills(targetGroup, targetUser, targetGroup.getId(),
                                        userBind, bindPackage, externalOrder, startTime, endTime, newMoney,
                                        price, "包年包月");
                            }
                            targetGroupAccount = parent.debit(targetGroup.getId(), newMoney);
                            waterBills.setBalance(targetGroupAccount.getBalance());
                            waterBills = waterBillsManager.saveOrUpdate(waterBills);
                        }

                        // The window end becomes both lockTime and the next billTime. When not
                        // shortened it equals expireTime, so later runs stop at the
                        // billTime-past-expiry check.
                        userBind.setLockTime(endTime.toDate());
                        userBind.setBillTime(endTime.getMillis());
                        userBind.setActive(true);
                        userBind = userBindManager.saveOrUpdate(userBind);

                        // Income is booked with the unit price and the hours actually charged. The
                        // post-account strategies run afterwards.
                        parent.commitIncome(price, userBind, "package", startTime, endTime, hours);
                        strategyService.runStrategyPostAccount(runStrategies, userBind);
                    } else {
                        // No usable funds: the user is notified and the binding goes inactive with
                        // billTime at its start. The next run then clears billTime and starts a
                        // fresh window from that moment.
                        List<User> reportUsers = new ArrayList<>();
                        reportUsers.add(targetUser);
                        MessageBuilder.MESSAGE("account.accountFail").setTitleFormat().setMessageFormat("网络带宽包：" + bindPackage.getName()).report(reportUsers);
                        userBind.setBillTime(startTime.getMillis());
                        userBind.setActive(false);
                        userBind = userBindManager.saveOrUpdate(userBind);
                    }
                } catch (Exception e) {
                    // Any error during charging sets billTime back to startTime and leaves active
                    // unchanged, so the same start is tried again next run; once the user account
                    // is debited, billTime moves to endTime instead.
                    e.printStackTrace();
                    userBind.setBillTime(debited ? endTime.getMillis() : startTime.getMillis());
                    userBind = userBindManager.saveOrUpdate(userBind);
                }
            } catch (Exception e) {
                // Failures before charging, such as in the expiry refresh or lookups, are only
                // printed. billTime keeps whatever was last saved.
                e.printStackTrace();
            } finally {
                // Always runs, so the waiting entry point is released even after a failure.
                latch.countDown();
            }
        }
    }


    /**
     * Batch pass for continuous-monthly bindings. Selection, orphan deletion, pool sizing, 100 ms
     * spacing and the one-minute-per-binding wait follow the package pass, but each binding goes
     * to a MonthUserBindAccountRunner.
     */
    @Override
    public void monthAccounter() {
        logger.info("UserBind 连续包月计费服务启动中...");
        try {
            UserBindManager userBindManager = SpringContextHelper.getBean(UserBindManager.class);
            UserAppServerManager userAppServerManager = SpringContextHelper.getBean(UserAppServerManager.class);
            UserPhysicsServerManager userPhysicsServerManager = SpringContextHelper.getBean(UserPhysicsServerManager.class);
            UserVmManager userVmManager = SpringContextHelper.getBean(UserVmManager.class);

            // Only month bindings with startBill true are selected.
            List<UserBind> userBinds = userBindManager.getByFilter("billType#EQUAL#month_&_startBill#EQUAL#true");
            if (userBinds.size() == 0) return;

            List<UserAppServer> userAppServers = userAppServerManager.getByFilter("id#IN#" + StringUtil.join(userBinds.stream().map(d -> d.getParentResourceId()).collect(Collectors.toList())));
            List<UserPhysicsServer> userPhysicsServers = userPhysicsServerManager.getByFilter("id#IN#" + StringUtil.join(userBinds.stream().map(d -> d.getParentResourceId()).collect(Collectors.toList())));
            List<UserVm> userVms = userVmManager.getByFilter("id#IN#" + StringUtil.join(userBinds.stream().map(d -> d.getParentResourceId()).collect(Collectors.toList())));
            HashMap<String, Boolean> parentExist = new HashMap<>();
            for (UserAppServer userAppServer : userAppServers) {
                parentExist.put(userAppServer.getId(), true);
            }
            for (UserPhysicsServer userPhysicsServer : userPhysicsServers) {
                parentExist.put(userPhysicsServer.getId(), true);
            }
            for (UserVm userVm : userVms) {
                parentExist.put(userVm.getId(), true);
            }

            // As in the package pass, a binding whose parent is in none of the three tables is
            // deleted rather than charged.
            List<UserBind> newUserBinds = new ArrayList<>();
            for (UserBind userBind : userBinds) {
                if (parentExist.containsKey(userBind.getParentResourceId())) {
                    newUserBinds.add(userBind);
                } else {
                    userBindManager.delete(userBind.getId());
                }
            }
            if (newUserBinds.size() == 0) return;

            // Each month runner counts down once in its finally block. The wait below ends when
            // all are done or after one minute per binding.
            CountDownLatch latch = new CountDownLatch(newUserBinds.size());
            ExecutorService executorService = Executors.newFixedThreadPool(newUserBinds.size() > 10 ? 10 : newUserBinds.size());
            for (UserBind userBind : newUserBinds) {
                MonthUserBindAccountRunner monthUserBindAccountRunner = new MonthUserBindAccountRunner(userBind, latch, this);
                executorService.submit(monthUserBindAccountRunner);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            latch.await(newUserBinds.size(), TimeUnit.MINUTES);
            executorService.shutdown();

        } catch (Exception e) {
            e.printStackTrace();
            logger.error("UserBind 连续包月计费服务出错：" + e.getMessage());
        }
        logger.info("UserBind 连续包月计费服务已结束...");
    }


    /**
     * Charges one monthly binding window by window rather than to expiry at once. Each window is
     * priced with the month rate and funded, couponed and debited as in the package runner, but
     * with bill label 连续包月. Unlike the package runner, it sends no lock-time change report when a
     * window is shortened. Constructor arguments follow field order: userBind, latch, parent.
     */
    @Getter
    @Setter
    @AllArgsConstructor
    @NoArgsConstructor
    public static class MonthUserBindAccountRunner implements Runnable {
        public static Logger logger = LoggerFactory.getLogger(MonthUserBindAccountRunner.class);
        /**
         * Reassigned to each saveOrUpdate result during the run.
         */
        private UserBind userBind;
        /**
         * Counted down once in the finally block of run.
         */
        private CountDownLatch latch;
        private UserBindAccount parent;

        @Override
        public void run() {
            UserBindManager userBindManager = SpringContextHelper.getBean(UserBindManager.class);
            UserManager userManager = SpringContextHelper.getBean(UserManager.class);
            GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
            BindPackageManager bindPackageManager = SpringContextHelper.getBean(BindPackageManager.class);
            WaterBillsManager waterBillsManager = SpringContextHelper.getBean(WaterBillsManager.class);
            StrategyService strategyService = SpringContextHelper.getBean(StrategyService.class);
            CouponService couponService = SpringContextHelper.getBean(CouponService.class);
            try {
                // Same gate as the package runner: refresh expiry from the parent, reset a stale
                // start on an inactive binding, deactivate when expired, and skip while the
                // current window is paid.
                userBind = parent.updateExpireTime(userBind);
                if (!userBind.getActive() && userBind.getBillTime() != null) {
                    userBind.setBillTime(null);
                    userBind = userBindManager.saveOrUpdate(userBind);
                }
                if (System.currentTimeMillis() >= userBind.getExpireTime().getTime()) {
                    userBind.setActive(false);
                    userBind = userBindManager.saveOrUpdate(userBind);
                    return;
                }
                if (userBind.getBillTime() != null && userBind.getBillTime() >= userBind.getExpireTime().getTime())
                    return;
                if (userBind.getBillTime() != null && System.currentTimeMillis() < userBind.getBillTime()) {
                    return;
                }

                BindPackage bindPackage = bindPackageManager.getById(userBind.getBindPackageId());
                User targetUser = userManager.getById(userBind.getUserId());
                Group targetGroup = groupManager.getById(targetUser.getGroupId());
                // The first window starts now and is saved before pricing so every exit path has a
                // start to restore.
                if (userBind.getBillTime() == null)
                    userBind.setBillTime(System.currentTimeMillis());
                userBind = userBindManager.saveOrUpdate(userBind);
                DateTime startTime = new DateTime(userBind.getBillTime());
                // Window length is 30 days plus a fixed 34560000 ms, clipped to expireTime.
                // Example: with expiry ten days after start, the end is clipped to expiry and 240
                // hours are charged.
                DateTime endTime = startTime.plusDays(30).plusMillis(34560000);
                if (endTime.getMillis() > userBind.getExpireTime().getTime()) {
                    endTime = new DateTime(userBind.getExpireTime().getTime());
                }
                //计费时长(毫秒转成小时)
                BigDecimal hours = BigDecimal.valueOf(endTime.getMillis() - startTime.getMillis()).divide(BigDecimal.valueOf(3600 * 1000), 6, BigDecimal.ROUND_HALF_UP);

                boolean canAccount = true;
                // Strategies are fetched for bill type month, and the month price column is used.
                List<RunStrategy> runStrategies = strategyService.getRunStrategies(userBind.getId(), "PRO10", "month");
                BigDecimal price = parent.getBindPackagePrice(userBind, "default", "month", runStrategies, "bill");
                // A negative price stops this run, and billTime is written back unchanged for a
                // retry.
                if (price.doubleValue() < 0) {
                    logger.warn("网络带宽单价未配置，无法执行扣费！");
                    parent.reportPriceNotConfigedAsync(targetUser.getUsername(), "连续包月计费", "网络带宽包", bindPackage.getName(), userBind.getId());
                    canAccount = false;
                }
                if (!canAccount) {
                    userBind.setBillTime(startTime.getMillis());
                    userBind = userBindManager.saveOrUpdate(userBind);
                    return;
                }

                ExternalOrder externalOrder = parent.getExternalOrder(userBind);
                boolean debited = false;
                try {
                    BigDecimal money = price.multiply(hours);
                    Account targetUserAccount = parent.getUserAccount(targetUser.getId());
                    Account targetGroupAccount = parent.getUserAccount(targetGroup.getId());
                    Boolean preferArrearage = parent.getPreferArrearage(targetUser, targetGroup);

                    boolean accountOK = false;
                    if (preferArrearage) {
                        accountOK = true;
                    } else {
                        if (CloudUtils.isPublicCloudUser(targetUser)) {
                            if (targetUserAccount.getBalance() > 0)
                                accountOK = true;
                            BigDecimal balanceAndCoupon = parent.getUserOrGroupAvaliableMoney(targetUserAccount, "month");
                            // The window is shortened to what available money covers, as in the
                            // package runner, but without a report.
                            if (targetUserAccount.getBalance() > 0 && balanceAndCoupon.doubleValue() < money.doubleValue()) {
                                BigDecimal newHours = balanceAndCoupon.divide(price, 6, BigDecimal.ROUND_HALF_UP);
                                DateTime newEndTime = new DateTime(startTime.getMillis() + newHours.multiply(BigDecimal.valueOf(1000)).multiply(BigDecimal.valueOf(3600)).setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
                                endTime = newEndTime;
                                hours = newHours;
                                money = balanceAndCoupon;
                            }
                        } else {
                            String accountType = "global";
                            if (targetGroup.getAccountType() != null && !targetGroup.getAccountType().isEmpty())
                                accountType = targetGroup.getAccountType();
                            else {
                                targetGroup.setAccountType(accountType);
                                targetGroup = groupManager.saveOrUpdate(targetGroup);
                            }
                            // Global accounts gate charging on the group balance and bound the
                            // window by the group's available money.
                            if (accountType.compareToIgnoreCase("global") == 0) {
                                if (targetGroupAccount.getBalance() > 0)
                                    accountOK = true;
                                BigDecimal balanceAndCoupon = parent.getUserOrGroupAvaliableMoney(targetGroupAccount, "month");
                                if (targetGroupAccount.getBalance() > 0 && balanceAndCoupon.doubleValue() < money.doubleValue()) {
                                    BigDecimal newHours = balanceAndCoupon.divide(price, 6, BigDecimal.ROUND_HALF_UP);
                                    DateTime newEndTime = new DateTime(startTime.getMillis() + newHours.multiply(BigDecimal.valueOf(1000)).multiply(BigDecimal.valueOf(3600)).setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
                                    endTime = newEndTime;
                                    hours = newHours;
                                    money = balanceAndCoupon;
                                }
                            }
                            // Single accounts use the user's own balance. Any other type leaves
                            // accountOK false.
                            if (accountType.compareToIgnoreCase("single") == 0) {
                                if (targetUserAccount.getBalance() > 0)
                                    accountOK = true;
                                BigDecimal balanceAndCoupon = parent.getUserOrGroupAvaliableMoney(targetUserAccount, "month");
                                if (targetUserAccount.getBalance() > 0 && balanceAndCoupon.doubleValue() < money.doubleValue()) {
                                    BigDecimal newHours = balanceAndCoupon.divide(price, 6, BigDecimal.ROUND_HALF_UP);
                                    DateTime newEndTime = new DateTime(startTime.getMillis() + newHours.multiply(BigDecimal.valueOf(1000)).multiply(BigDecimal.valueOf(3600)).setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
                                    endTime = newEndTime;
                                    hours = newHours;
                                    money = balanceAndCoupon;
                                }
                            }
                        }
                    }

                    if (accountOK) {
                        boolean userAccount = parent.isUserAccount(targetUser, targetGroup);
                        BigDecimal source_couponMoney = null;
                        BigDecimal source_newMoney = null;
                        BigDecimal couponMoney = null;
                        BigDecimal newMoney = null;
                        // The coupon split is computed from the month scale on whichever side
                        // isUserAccount selects.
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
                        // Saved amounts the group-side bill restarts from after user-side coupon
                        // adjustment.
                        source_couponMoney = couponMoney;
                        source_newMoney = newMoney;

                        WaterBills waterBills = parent.getWaterBills(targetGroup, targetUser, targetUser.getId(),
                                userBind, bindPackage, externalOrder, startTime, endTime, userAccount ? newMoney : money,
                                price, "连续包月");
                        if (userAccount && parent.isCouponAvaliable(targetUser.getId(), "month")) {
                            BigDecimal result = couponService.runCoupon(targetUser.getId(), "month", couponMoney, waterBills);
                            newMoney = newMoney.add(result);
                            waterBills = parent.getWaterBills(targetGroup, targetUser, targetUser.getId(),
                                    userBind, bindPackage, externalOrder, startTime, endTime, newMoney,
                                    price, "连续包月");
                        }
                        //原用户账户扣费
                        targetUserAccount = parent.debit(targetUser.getId(), newMoney);
                        // Marks that the user has paid for this window, so the catch block moves
                        // past it instead of retrying.
                        debited = true;
                        waterBills.setBalance(targetUserAccount.getBalance());
                        waterBills = waterBillsManager.saveOrUpdate(waterBills);

                        // The group-side debit and bill apply only to non-public-cloud users.
                        if (!CloudUtils.isPublicCloudUser(targetUser)) {
                            couponMoney = source_couponMoney;
                            newMoney = source_newMoney;
                            waterBills = parent.getWaterBills(targetGroup, targetUser, targetGroup.getId(),
                                    userBind, bindPackage, externalOrder, startTime, endTime, !userAccount ? newMoney : money,
                                    price, "连续包月");
                            if (!userAccount && parent.isCouponAvaliable(targetGroup.getId(), "month")) {
                                BigDecimal result = couponService.runCoupon(targetGroup.getId(), "month", couponMoney, waterBills);
                                newMoney = newMoney.add(result);
                                waterBills = parent.getWaterBills(targetGroup, targetUser, targetGroup.getId(),
                                        userBind, bindPackage, externalOrder, startTime, endTime, newMoney,
                                        price, "连续包月");
                            }
                            targetGroupAccount = parent.debit(targetGroup.getId(), newMoney);
                            waterBills.setBalance(targetGroupAccount.getBalance());
                            waterBills = waterBillsManager.saveOrUpdate(waterBills);
                        }

                        // The next window starts where this one ends. Once that moment passes, a
                        // later run charges the following window, until billTime reaches
                        // expireTime.
                        userBind.setLockTime(endTime.toDate());
                        userBind.setBillTime(endTime.getMillis());
                        userBind.setActive(true);

                        userBind = userBindManager.saveOrUpdate(userBind);

                        parent.commitIncome(price, userBind, "month", startTime, endTime, hours);
                        strategyService.runStrategyPostAccount(runStrategies, userBind);
                    } else {
                        // No usable funds: notify the user, restore the start and deactivate. The
                        // next run clears billTime and begins a new window then.
                        List<User> reportUsers = new ArrayList<>();
                        reportUsers.add(targetUser);
                        MessageBuilder.MESSAGE("account.accountFail").setTitleFormat().setMessageFormat("网络带宽包：" + bindPackage.getName()).report(reportUsers);
                        userBind.setBillTime(startTime.getMillis());
                        userBind.setActive(false);
                        userBind = userBindManager.saveOrUpdate(userBind);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // billTime goes to the window end once the user debit has happened, otherwise
                    // back to its start.
                    userBind.setBillTime(debited ? endTime.getMillis() : startTime.getMillis());
                    userBind = userBindManager.saveOrUpdate(userBind);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Released in every case so the submitting entry point's wait can finish.
                latch.countDown();
            }
        }
    }


    /**
     * No on-demand charging is done for bindings; the body is empty.
     */
    @Override
    public void demandAccounter() {

    }

    /**
     * Runs the package runner for one binding fetched by id. It skips the billType, startBill and
     * parent-existence checks of the batch pass, and waits at most one minute.
     */
    @Override
    public void packageAccounter(String userResourceId) {
        logger.info("UserBind 包年包月计费服务启动中...");
        try {
            UserBindManager userBindManager = SpringContextHelper.getBean(UserBindManager.class);
            UserBind userBind = userBindManager.getById(userResourceId);
            CountDownLatch latch = new CountDownLatch(1);
            ExecutorService executorService = Executors.newFixedThreadPool(1);
            PackageUserBindAccountRunner packageUserVmAccountRunner = new PackageUserBindAccountRunner(userBind, latch, this);
            executorService.submit(packageUserVmAccountRunner);
            latch.await(1, TimeUnit.MINUTES);
            executorService.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("UserBind 包年包月计费服务出错：" + e.getMessage());
        }
        logger.info("UserBind 包年包月计费服务已结束...");
    }

    /**
     * Runs the month runner for one binding fetched by id, without the batch pass's selection and
     * parent checks, and waits up to one minute.
     */
    @Override
    public void monthAccounter(String userResourceId) {
        logger.info("UserBind 连续包月计费服务启动中...");
        try {
            UserBindManager userBindManager = SpringContextHelper.getBean(UserBindManager.class);
            UserBind userBind = userBindManager.getById(userResourceId);
            CountDownLatch latch = new CountDownLatch(1);
            ExecutorService executorService = Executors.newFixedThreadPool(1);
            MonthUserBindAccountRunner packageUserVmAccountRunner = new MonthUserBindAccountRunner(userBind, latch, this);
            executorService.submit(packageUserVmAccountRunner);
            latch.await(1, TimeUnit.MINUTES);
            executorService.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("UserBind 连续包月计费服务出错：" + e.getMessage());
        }
        logger.info("UserBind 连续包月计费服务已结束...");
    }

    /**
     * No on-demand charging for a single binding either; the body is empty.
     */
    @Override
    public void demandAccounter(String userResourceId) {

    }
}

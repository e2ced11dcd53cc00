/*
 * Charges users for the app servers they hold, on three schedules: package (one charge from the
 * bill time to expiry), month (rolling 30.4-day periods) and demand (hourly, from recorded usage
 * ranges). Each schedule's accounter loads the records marked for billing, runs one runner per
 * record on a small thread pool and waits on a latch that the runners count down. A runner treats
 * the record's billTime as a cursor. It skips records that are not yet due and prices the server
 * through getServerModelPrice. It then checks and debits balances, saves WaterBills entries and
 * moves billTime and lockTime forward.
 */
package com.norvalio.main.center.finance.account;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.account.Account;
import com.norvalio.main.api.model.billing.account.WaterBills;
import com.norvalio.main.api.model.billing.monitor.Accounter;
import com.norvalio.main.api.model.billing.monitor.TimeRange;
import com.norvalio.main.api.model.billing.price.AppServerModelPrice;
import com.norvalio.main.api.model.billing.strategy.RunStrategy;
import com.norvalio.main.api.model.billing.strategy.StrategyPayload;
import com.norvalio.main.api.model.console.AppServer;
import com.norvalio.main.api.model.console.AppServerModel;
import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.api.model.external.ExternalOrder;
import com.norvalio.main.api.model.resource.UserApp;
import com.norvalio.main.api.model.resource.UserAppServer;
import com.norvalio.main.center.finance.CouponService;
import com.norvalio.main.center.strategy.StrategyService;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.billing.AccountManager;
import com.norvalio.main.module.billing.WaterBillsManager;
import com.norvalio.main.module.billing.monitor.TimeRangeManager;
import com.norvalio.main.module.billing.price.AppServerModelPriceManager;
import com.norvalio.main.module.console.AppServerManager;
import com.norvalio.main.module.console.AppServerModelManager;
import com.norvalio.main.module.console.RdAppManager;
import com.norvalio.main.module.resource.UserAppManager;
import com.norvalio.main.module.resource.UserAppServerManager;
import com.norvalio.main.utils.CloudUtils;
import com.norvalio.main.utils.DateUtil;
import com.norvalio.main.utils.MessageBuilder;
import com.norvalio.main.utils.SpringContextHelper;
import com.norvalio.main.utils.StringUtil;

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
 * Holds no billing state besides the logger. Runners read and save UserAppServer records through
 * the managers. They call back into this instance for prices, for bill records and for helpers
 * inherited from Accounter such as getUserAccount, commitIncome and the report methods.
 */
public class UserAppServerAccount extends Accounter {
    public static final String RES_TYPE_USERAPPSERVER = "userAppServer";
    private Logger logger = LoggerFactory.getLogger(UserAppServerAccount.class);

    /**
     * Returns the hourly unit price for one server; every runner treats a result below zero as
     * unconfigured and skips the charge. The record's stored price wins unless it is missing or
     * not positive, or getSource is billTypeChange. Otherwise the list price is computed from the
     * server's model and the price row for groupId and billType, and cached back on the record
     * when positive. Either way the value passes through the pre-account strategies, whose target
     * price is returned.
     */
    public BigDecimal getServerModelPrice(UserAppServer userAppServer, String groupId, String billType,
                                          List<RunStrategy> runStrategies, String getSource) {
        AppServerModelManager appServerModelManager = SpringContextHelper.getBean(AppServerModelManager.class);
        AppServerModelPriceManager appServerModelPriceManager = SpringContextHelper
                .getBean(AppServerModelPriceManager.class);
        UserAppServerManager userAppServerManager = SpringContextHelper.getBean(UserAppServerManager.class);
        AppServerManager appServerManager = SpringContextHelper
                .getBean(AppServerManager.class);
        StrategyService strategyService = SpringContextHelper.getBean(StrategyService.class);

        // -1 marks "no price". It survives to the return whenever the model, its price row or a
        // matching billType is missing, and callers test for a value below zero.
        BigDecimal instancePrice = BigDecimal.valueOf(-1.0D);
        // getSource must not be null, since compareToIgnoreCase is called on it. With source bill
        // and a stored price of 5.0, that value is used as is and no lookup runs. A stored price
        // of null, 0 or below forces the list-price lookup.
        if (getSource.compareToIgnoreCase("billTypeChange") != 0 && userAppServer.getPrice() != null
                && !(userAppServer.getPrice().doubleValue() <= 0.0D)) {
            instancePrice = BigDecimal.valueOf(userAppServer.getPrice().doubleValue());
        } else { // 需要处理牌价
            AppServer appServer = appServerManager.getById(userAppServer.getAppServerId());
            List<AppServerModel> appServerModels = new ArrayList<AppServerModel>();
            // A server with no modelId keeps the empty list and ends in the warning branch, so the
            // price stays -1.
            if (appServer.getModelId() != null)
                appServerModels = appServerModelManager.getByFilter("id#EQUAL#" + appServer.getModelId());
            if (appServerModels.size() == 0) {
                logger.warn("{} 未发现关联的型号，无法执行扣费！", appServer.getName());
            } else {
                // Only the first match is used when the filter returns several models or several
                // price rows.
                AppServerModel appServerModel = appServerModels.get(0);
                AppServerModelPrice target = null;
                List<AppServerModelPrice> appServerModelPrices = appServerModelPriceManager
                        .getByFilter("appServerModelId#EQUAL#" + appServerModel.getId() + "_&_groupId#EQUAL#" + groupId);
                if (appServerModelPrices.size() == 0) {
                    // With no row, one is created with every rate at -1 and saved for this model
                    // and group. instancePrice stays -1, so this call yields the unconfigured
                    // sentinel.
                    AppServerModelPrice appServerModelPrice = new AppServerModelPrice();
                    appServerModelPrice.setCpuPrice(-1.0D);
                    appServerModelPrice.setGpuPrice(-1.0D);
                    appServerModelPrice.setCpuDprice(-1.0D);
                    appServerModelPrice.setGpuDprice(-1.0D);
                    appServerModelPrice.setCpuMprice(-1.0D);
                    appServerModelPrice.setGpuMprice(-1.0D);
                    appServerModelPrice.setGroupId(groupId);
                    appServerModelPrice.setAppServerModelId(appServerModel.getId());
                    appServerModelPrice = appServerModelPriceManager
                            .saveOrUpdate(appServerModelPrice);
                } else {
                    target = appServerModelPrices.get(0);
                    // Core and GPU counts multiply the per-unit rates. For example, a model with 4
                    // cores and 1 GPU at rates 0.5 and 3.0 gives 4 × 0.5 + 1 × 3.0 = 5.0.
                    BigDecimal cpuCore = BigDecimal.valueOf(appServerModel.getCpuCore().intValue());
                    BigDecimal gpuCore = BigDecimal.valueOf(appServerModel.getGpuNum().intValue());
                    // billType picks the rate pair: demand uses the D rates, package the plain
                    // rates and month the M rates. Any other value leaves instancePrice at -1, and
                    // a null billType throws from the switch.
                    switch (billType) {
                        case "demand":
                            instancePrice = cpuCore.multiply(BigDecimal.valueOf(target.getCpuDprice().doubleValue()))
                                    .add(gpuCore.multiply(BigDecimal.valueOf(target.getGpuDprice().doubleValue())));
                            break;
                        case "package":
                            instancePrice = cpuCore.multiply(BigDecimal.valueOf(target.getCpuPrice().doubleValue()))
                                    .add(gpuCore.multiply(BigDecimal.valueOf(target.getGpuPrice().doubleValue())));
                            break;
                        case "month":
                            instancePrice = cpuCore.multiply(BigDecimal.valueOf(target.getCpuMprice().doubleValue()))
                                    .add(gpuCore.multiply(BigDecimal.valueOf(target.getGpuMprice().doubleValue())));
                            break;
                        default:
                            break;
                    }
                }
            }
            // Only a positive list price is written back to the record, so the next call with
            // source bill takes the stored-price path at the top. Zero or negative results are
            // never cached.
            if (instancePrice.doubleValue() > 0.0D) {
                userAppServer.setPrice(Double.valueOf(instancePrice.doubleValue()));
                userAppServer = userAppServerManager.saveOrUpdate(userAppServer);
            }
        }
        // A discount of 0 is treated as unset, replaced by 1.0 and saved, so the multiplication
        // below cannot turn the price into zero.
        if (userAppServer.getDiscount() == 0.0D) {
            userAppServer.setDiscount(1.0D);
            userAppServer = userAppServerManager.saveOrUpdate(userAppServer);
        }
        //变更计费类型时按折扣处理牌价
        if (instancePrice.doubleValue() > 0.0D && getSource.compareToIgnoreCase("billTypeChange") == 0) {
            // The discount is applied only on billTypeChange, so every other source returns an
            // undiscounted price. For example, a list price of 5.0 with discount 0.8 becomes 4.0.
            instancePrice = instancePrice.multiply(BigDecimal.valueOf(userAppServer.getDiscount()));
        }

        // Source and target start equal. runStrategyPreAccount may return a payload with a
        // different target, and that target, not instancePrice, is the result, even when
        // instancePrice is still -1.
        StrategyPayload payload = new StrategyPayload();
        payload.setSourcePrice(instancePrice);
        payload.setTargetPrice(instancePrice);
        payload = strategyService.runStrategyPreAccount(runStrategies, payload, userAppServer);
        return payload.getTargetPrice();
    }

    /**
     * Builds, without saving, one spend record for the span from startTime to endTime; the caller
     * sets the balance and persists it. targetId is the owner the record is filed under, either
     * the user id or the group id. The user and group names are always filled from both entities.
     */
    private WaterBills getWaterBills(Group targetGroup, User targetUser, String targetId, UserAppServer userAppServer,
                                     AppServer appServer, ExternalOrder externalOrder, DateTime startTime, DateTime endTime,
                                     BigDecimal money, BigDecimal price, String billType) {
        WaterBills waterBills = new WaterBills();
        waterBills.setGroupName(targetGroup.getName());
        waterBills.setUserName(targetUser.getUsername());
        // PRO04 is the same product code the runners pass to getRunStrategies.
        waterBills.setProductCode("PRO04");
        waterBills.setProductName("应用服务器");
        waterBills.setProductType("应用服务器");
        waterBills.setUserResourceId(userAppServer.getId());
        waterBills.setResourceId(userAppServer.getAppServerId());
        waterBills.setUserId(targetId);
        waterBills.setResourceName("应用服务器：" + appServer.getName());
        // Without an external order the id is left null.
        waterBills.setExternalOrderId(externalOrder == null ? null : externalOrder.getId());
        waterBills.setCtype("spend");
        // The period is the month of startTime, so a charge whose range crosses a month boundary
        // is filed wholly under its starting month.
        waterBills.setPeriod(DateUtil.formatDate(startTime.toDate(), "yyyy-MM"));
        waterBills.setBillType(billType);
        waterBills.setTimerange(DateUtil.formatDate(startTime.toDate(), "yyyy-MM-dd HH:mm:ss") + " 到 "
                + DateUtil.formatDate(endTime.toDate(), "yyyy-MM-dd HH:mm:ss"));
        // Rounding mode 4 is BigDecimal.ROUND_HALF_UP: 12.345 is stored as 12.35 and 12.344 as
        // 12.34.
        waterBills.setMoney(money.setScale(2, 4).doubleValue());
        waterBills.setDescri("应用服务器：" + appServer.getName());
        // The remark carries the bill type label and the unit price per hour. The demand runner
        // later appends its usage ranges to it.
        waterBills.setRemark(
                billType + "，结算单价：" + price.setScale(2, 4).doubleValue() + "元/每小时");
        waterBills.setCreateTime(new Date());
        return waterBills;
    }

    /**
     * Charges every package record with startBill set. Each record gets one runner on a pool of at
     * most 10 threads. The method then blocks on the latch until every runner counts down or the
     * timeout passes, and any exception is logged instead of thrown.
     */
    @Override
    public void packageAccounter() {
        this.logger.info("userAppServers 包年包月计费服务启动中...");
        try {
            UserAppServerManager userAppServerManager = SpringContextHelper.getBean(UserAppServerManager.class);
            List<UserAppServer> userAppServers = userAppServerManager.getByFilter("billType#EQUAL#package_&_startBill#EQUAL#true");
            // The query result is copied into a new list, and the size checks and the submission
            // loop below work on the copy.
            List<UserAppServer> newUserAppServers = new ArrayList<UserAppServer>();
            for (UserAppServer userAppServer : userAppServers) {
                newUserAppServers.add(userAppServer);
            }
            // Returning on an empty result also avoids Executors.newFixedThreadPool(0), which
            // throws IllegalArgumentException.
            if (newUserAppServers.size() == 0)
                return;
            // The latch count equals the number of runners, and each runner counts down once in
            // its finally block. await therefore returns before the timeout only after every
            // record has been handled.
            CountDownLatch countDownLatch = new CountDownLatch(newUserAppServers.size());
            // The pool size is min(count, 10): 3 records get 3 threads, while 25 records get 10
            // threads and the rest wait in the queue.
            ExecutorService executorService = Executors.newFixedThreadPool((newUserAppServers.size() > 10) ? 10 : newUserAppServers.size());
            for (UserAppServer userAppServer : newUserAppServers) {
                PackageUserAppServerAccountRunner packageUserAppServerAccountRunner = new PackageUserAppServerAccountRunner(userAppServer, countDownLatch, this);
                executorService.submit(packageUserAppServerAccountRunner);
                try {
                    // Submissions are spaced 100 ms apart, so 50 records take at least 5 seconds
                    // just to submit.
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The timeout grows by one minute per record, for example 30 minutes for 30 records.
            // The boolean result is ignored, and after a timeout shutdown still lets queued and
            // running runners finish in the background.
            countDownLatch.await(newUserAppServers.size(), TimeUnit.MINUTES);
            executorService.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
            this.logger.error("userAppServers 包年包月计费服务出错：" + e.getMessage());
        }
        this.logger.info("userAppServers 包年包月计费服务已结束...");
    }

    /**
     * Charges one package record in a single step from its billTime to its expireTime, cutting the
     * period short to what the balance covers when needed. The record field is replaced by each
     * saveOrUpdate result, so later steps work on the saved copy.
     */
    public static class PackageUserAppServerAccountRunner implements Runnable {
        public static Logger logger = LoggerFactory.getLogger(PackageUserAppServerAccountRunner.class);
        private UserAppServer userAppServer;
        private CountDownLatch latch;
        /**
         * Supplies the price lookup, the bill builder and the inherited account helpers, shared by
         * all runners of one accounter call.
         */
        private UserAppServerAccount parent;

        /**
         * The checks run in a fixed order. First billTime is cleared on inactive records and
         * expired records are deactivated. Records already billed to expiry or not yet due are
         * then skipped. Only after that does the runner price, check funds, debit and move
         * billTime. Every return passes through the finally block that counts the latch down.
         */
        @Override
        public void run() {
            UserAppServerManager userAppServerManager = SpringContextHelper
                    .getBean(UserAppServerManager.class);
            UserManager userManager = SpringContextHelper.getBean(UserManager.class);
            GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
            AppServerManager appServerManager = SpringContextHelper
                    .getBean(AppServerManager.class);
            WaterBillsManager waterBillsManager = SpringContextHelper
                    .getBean(WaterBillsManager.class);
            AccountManager accountManager = SpringContextHelper.getBean(AccountManager.class);
            RdAppManager rdAppManager = SpringContextHelper.getBean(RdAppManager.class);
            UserAppManager userAppManager = SpringContextHelper.getBean(UserAppManager.class);
            StrategyService strategyService = SpringContextHelper
                    .getBean(StrategyService.class);
            CouponService couponService = SpringContextHelper.getBean(CouponService.class);

            try {
                // An inactive record loses its billTime, so the charge further down in this same
                // run starts from the current time rather than from the old cursor.
                if (!this.userAppServer.getActive() && this.userAppServer.getBillTime() != null) {
                    this.userAppServer.setBillTime(null);
                    this.userAppServer = userAppServerManager.saveOrUpdate(this.userAppServer);
                }
                // Once expireTime has passed the record is only marked inactive. No charge is
                // made, and its user apps are not touched here.
                if (System.currentTimeMillis() >= this.userAppServer.getExpireTime().getTime()) {
                    this.userAppServer.setActive(Boolean.valueOf(false));
                    this.userAppServer = userAppServerManager.saveOrUpdate(this.userAppServer);
                    return;
                }
                // A billTime equal to expireTime means the package was already charged to the end.
                // The Long is unboxed for this comparison, so the test is numeric.
                if (this.userAppServer.getBillTime() != null
                        && this.userAppServer.getBillTime() == this.userAppServer.getExpireTime().getTime()) {
                    return;
                }
                // A billTime in the future means the paid period is still running, for example
                // after a shortened charge whose end has not come yet.
                if (this.userAppServer.getBillTime() != null
                        && System.currentTimeMillis() < this.userAppServer.getBillTime()) {
                    return;
                }
                AppServer appServer = appServerManager
                        .getById(this.userAppServer.getAppServerId());
                User targetUser = userManager.getById(this.userAppServer.getUserId());
                Group targetGroup = groupManager.getById(targetUser.getGroupId());
                // A record with no cursor is charged from now. The cursor is saved before pricing,
                // so the fail paths below can restore it.
                if (this.userAppServer.getBillTime() == null)
                    this.userAppServer.setBillTime(Long.valueOf(System.currentTimeMillis()));
                this.userAppServer = userAppServerManager.saveOrUpdate(this.userAppServer);
                DateTime startTime = new DateTime(this.userAppServer.getBillTime().longValue());
                DateTime endTime = new DateTime(this.userAppServer.getExpireTime().getTime());
                // Hours are the remaining milliseconds divided by 3,600,000 at scale 6, half-up.
                // For example, 90 days (7,776,000,000 ms) give 2160.000000 hours.
                BigDecimal hours = BigDecimal.valueOf(endTime.getMillis() - startTime.getMillis()).divide(
                        BigDecimal.valueOf(3600000L), 6, 4);

                boolean canAccount = true;

                // The same strategy list feeds the pre-account price adjustment and the
                // post-account call after a successful charge.
                List<RunStrategy> runStrategies = strategyService.getRunStrategies(this.userAppServer.getId(),
                        "PRO04", "package");
                // With source bill a stored positive price on the record is used; only a missing
                // price triggers the list lookup for the default price group.
                BigDecimal price = this.parent.getServerModelPrice(this.userAppServer, "default", "package",
                        runStrategies, "bill");
                // A negative price is reported and billTime stays at startTime, so the same period
                // is tried again on the next run. Nothing is debited and the active flag is left
                // as it was.
                if (price.doubleValue() < 0.0D) {
                    logger.warn("应用服务器单价未配置，无法执行扣费！");
                    this.parent.reportPriceNotConfigedAsync(targetUser.getUsername(), "包年计费", "应用服务器",
                            appServer.getName(), this.userAppServer.getId());
                    canAccount = false;
                }
                if (!canAccount) {
                    this.userAppServer.setBillTime(Long.valueOf(startTime.getMillis()));
                    this.userAppServer = userAppServerManager.saveOrUpdate(this.userAppServer);
                    return;
                }
                ExternalOrder externalOrder = this.parent.getExternalOrder(this.userAppServer);
                // Set once the user account is saved. The catch below uses it to decide whether
                // billTime goes back to startTime or moves on to endTime.
                boolean debited = false;
                try {
                    // This is the full cost of the period; a price of 5.0 over 2160 hours gives
                    // 10800.
                    BigDecimal money = price.multiply(hours);
                    Account targetUserAccount = this.parent.getUserAccount(targetUser.getId());
                    Account targetGroupAccount = this.parent.getUserAccount(targetGroup.getId());
                    Boolean preferArrearage = this.parent.getPreferArrearage(targetUser, targetGroup);
                    boolean accountOK = false;
                    // When arrears are preferred the charge goes ahead whatever the balance, so
                    // balances can drop below zero.
                    if (preferArrearage.booleanValue()) {
                        accountOK = true;
                    } else if (CloudUtils.isPublicCloudUser(targetUser)) {
                        if (targetUserAccount.getBalance() > 0.0D)
                            accountOK = true;
                        BigDecimal balanceAndCoupon = this.parent.getUserOrGroupAvaliableMoney(targetUserAccount, "package");
                        if (targetUserAccount.getBalance() > 0.0D && balanceAndCoupon.doubleValue() < money.doubleValue()) {
                            BigDecimal newHours = balanceAndCoupon.divide(price, 6, 4);
                            DateTime newEndTime = new DateTime(startTime.getMillis() + newHours
                                    .multiply(BigDecimal.valueOf(1000L)).multiply(BigDecimal.valueOf(3600L)).setScale(0, 4).longValue());
                            endTime = newEndTime;
                            hours = newHours;
                            money = balanceAndCoupon;
                            this.parent.reportLocktimeChangeAsync(targetUser, "包年计费", "应用服务器", appServer.getName(),
                                    newEndTime.toString("yyyy-MM-dd HH:mm:ss"),
                                    new DateTime(this.userAppServer.getExpireTime().getTime())
                                            .toString("yyyy-MM-dd HH:mm:ss"));
                        }
                    } else {
                        // Other users are charged by the group's account type. A blank type is set
                        // to global and saved on the group, so later runs read it back.
                        String accountType = "global";
                        if (targetGroup.getAccountType() != null && !targetGroup.getAccountType().isEmpty()) {
                            accountType = targetGroup.getAccountType();
                        } else {
                            targetGroup.setAccountType(accountType);
                            targetGroup = groupManager.saveOrUpdate(targetGroup);
                        }
                        // global checks and shortens against the group account, single against the
                        // user account. Any other type leaves accountOK false and takes the
                        // failure path below.
                        if (accountType.compareToIgnoreCase("global") == 0) {
                            if (targetGroupAccount.getBalance() > 0.0D)
                                accountOK = true;
                            BigDecimal balanceAndCoupon = this.parent.getUserOrGroupAvaliableMoney(targetGroupAccount,
                                    "package");
                            if (targetGroupAccount.getBalance() > 0.0D && balanceAndCoupon.doubleValue() < money.doubleValue()) {
                                BigDecimal newHours = balanceAndCoupon.divide(price, 6, 4);
                                DateTime newEndTime = new DateTime(startTime.getMillis() + newHours
                                        .multiply(BigDecimal.valueOf(1000L)).multiply(BigDecimal.valueOf(3600L)).setScale(0, 4)
                                        .longValue());
                                endTime = newEndTime;
                                hours = newHours;
                                money = balanceAndCoupon;
                                this.parent.reportLocktimeChangeAsync(targetUser, "包年计费", "应用服务器",
                                        appServer.getName(), newEndTime.toString("yyyy-MM-dd HH:mm:ss"),
                                        new DateTime(this.userAppServer.getExpireTime().getTime())
                                                .toString("yyyy-MM-dd HH:mm:ss"));
                            }
                        }
                        if (accountType.compareToIgnoreCase("single") == 0) {
                            if (targetUserAccount.getBalance() > 0.0D)
                                accountOK = true;
                            BigDecimal balanceAndCoupon = this.parent.getUserOrGroupAvaliableMoney(targetUserAccount, "package");
                            if (targetUserAccount.getBalance() > 0.0D && balanceAndCoupon.doubleValue() < money.doubleValue()) {
                                BigDecimal newHours = balanceAndCoupon.divide(price, 6, 4);
                                DateTime newEndTime = new DateTime(startTime.getMillis() + newHours
                                        .multiply(BigDecimal.valueOf(1000L)).multiply(BigDecimal.valueOf(3600L)).setScale(0, 4)
                                        .longValue());
                                endTime = newEndTime;
                                hours = newHours;
                                money = balanceAndCoupon;
                                this.parent.reportLocktimeChangeAsync(targetUser, "包年计费", "应用服务器",
                                        appServer.getName(), newEndTime.toString("yyyy-MM-dd HH:mm:ss"),
                                        new DateTime(this.userAppServer.getExpireTime().getTime())
                                                .toString("yyyy-MM-dd HH:mm:ss"));
                            }
                        }
                    }
                    // From here the charge writes bills, debits, the cursor and the user-app flags
                    // in sequence. An exception partway through leaves the earlier writes in
                    // place.
                    if (accountOK) {
                        // isUserAccount decides whose coupons apply. The user account is debited
                        // below either way.
                        boolean userAccount = this.parent.isUserAccount(targetUser, targetGroup);
                        BigDecimal source_couponMoney = null;
                        BigDecimal source_newMoney = null;
                        BigDecimal couponMoney = null;
                        BigDecimal newMoney = null;
                        // The coupon share is money times the coupon scale: 100 at scale 0.2 gives
                        // couponMoney 20 and newMoney 80. Without usable coupons the whole amount
                        // becomes newMoney.
                        if (userAccount && this.parent.isCouponAvaliable(targetUser.getId(), "package")) {
                            couponMoney = money.multiply(this.parent.getCouponScale(targetUserAccount,
                                    targetUser.getId(), "package"));
                            newMoney = money.subtract(couponMoney);
                        } else if (!userAccount && this.parent.isCouponAvaliable(targetGroup.getId(), "package")) {
                            couponMoney = money.multiply(this.parent.getCouponScale(targetGroupAccount,
                                    targetGroup.getId(), "package"));
                            newMoney = money.subtract(couponMoney);
                        } else {
                            couponMoney = BigDecimal.ZERO;
                            newMoney = money;
                        }
                        // The pre-coupon split is kept, so the group pass below starts from the
                        // same amounts after runCoupon has changed newMoney.
                        source_couponMoney = couponMoney;
                        source_newMoney = newMoney;
                        // The user bill shows the post-coupon amount when the user account is
                        // billed, and the full money otherwise.
                        WaterBills waterBills = this.parent.getWaterBills(targetGroup, targetUser, targetUser.getId(),
                                this.userAppServer, appServer, externalOrder, startTime, endTime,
                                userAccount ? newMoney : money, price, "包年包月");
                        // runCoupon receives the first bill, and its result is added back to
                        // newMoney. The user bill is then rebuilt with that amount, and the
                        // rebuilt bill is the one saved.
                        if (userAccount && this.parent.isCouponAvaliable(targetUser.getId(), "package")) {
                            BigDecimal result = couponService.runCoupon(targetUser.getId(), "package", couponMoney,
                                    waterBills);
                            newMoney = newMoney.add(result);
                            waterBills = this.parent.getWaterBills(targetGroup, targetUser, targetUser.getId(),
                                    this.userAppServer, appServer, externalOrder, startTime, endTime, newMoney, price,
                                    "包年包月");
                        }
                        // The user balance drops by newMoney in every accountOK case, rounded
                        // half-up to two places. For example, 50.00 minus 12.345 is stored as
                        // 37.66.
                        targetUserAccount.setBalance(BigDecimal.valueOf(targetUserAccount.getBalance().doubleValue())
                                .subtract(newMoney).setScale(2, 4).doubleValue());
                        targetUserAccount = accountManager.saveOrUpdate(targetUserAccount);
                        // From here on the catch moves billTime to endTime, so a failure after the
                        // debit does not bill the same period again.
                        debited = true;
                        waterBills.setBalance(targetUserAccount.getBalance());
                        waterBills = waterBillsManager.saveOrUpdate(waterBills);
                        // For users outside the public cloud, a second bill is filed under the
                        // group id and the group balance is debited. This pass uses the saved
                        // pre-coupon amounts and the group's own coupon run.
                        if (!CloudUtils.isPublicCloudUser(targetUser)) {
                            couponMoney = source_couponMoney;
                            newMoney = source_newMoney;
                            waterBills = this.parent.getWaterBills(targetGroup, targetUser, targetGroup.getId(),
                                    this.userAppServer, appServer, externalOrder, startTime, endTime,
                                    !userAccount ? newMoney : money, price, "包年包月");
                            if (!userAccount && this.parent.isCouponAvaliable(targetGroup.getId(), "package")) {
                                BigDecimal result = couponService.runCoupon(targetGroup.getId(), "package", couponMoney,
                                        waterBills);
                                newMoney = newMoney.add(result);
                                waterBills = this.parent.getWaterBills(targetGroup, targetUser, targetGroup.getId(),
                                        this.userAppServer, appServer, externalOrder, startTime, endTime, newMoney,
                                        price, "包年包月");
                            }
                            targetGroupAccount.setBalance(BigDecimal
                                    .valueOf(targetGroupAccount.getBalance().doubleValue()).subtract(newMoney).setScale(2, 4)
                                    .doubleValue());
                            targetGroupAccount = accountManager.saveOrUpdate(targetGroupAccount);
                            waterBills.setBalance(targetGroupAccount.getBalance());
                            waterBills = waterBillsManager.saveOrUpdate(waterBills);
                        }
                        // On success lockTime and billTime both become endTime. For an uncut
                        // period that equals expireTime, so later runs stop at the equality check
                        // above.
                        this.userAppServer.setLockTime(endTime.toDate());
                        this.userAppServer.setBillTime(Long.valueOf(endTime.getMillis()));
                        this.userAppServer.setActive(Boolean.valueOf(true));
                        this.userAppServer = userAppServerManager.saveOrUpdate(this.userAppServer);
                        // The user apps of every RdApp hosted on this server are re-enabled; the
                        // app ids are joined into one IN filter.
                        List<RdApp> rdApps = rdAppManager
                                .getByFilter("appServerId#EQUAL#" + this.userAppServer.getAppServerId());
                        List<UserApp> userApps = userAppManager.getByFilter("appId#IN#" + StringUtil
                                .join(rdApps.stream().map(r -> r.getId()).collect(Collectors.toList())));
                        for (UserApp ua : userApps) {
                            ua.setActive(Boolean.valueOf(true));
                            userAppManager.saveOrUpdate(ua);
                        }
                        // Income is committed for the unit price and the final hours, which are
                        // the cut hours when the balance shortened the period.
                        this.parent.commitIncome(price, this.userAppServer, "package", startTime, endTime, hours);
                        strategyService.runStrategyPostAccount(runStrategies, this.userAppServer);
                        return;
                    }
                    // No account could pay, so the user is notified, the server and its user apps
                    // are set inactive and billTime goes back to startTime. On the next run the
                    // inactive check clears billTime, so charging resumes from that later time,
                    // not from this startTime.
                    List<User> reportUsers = new ArrayList<User>();
                    reportUsers.add(targetUser);
                    MessageBuilder.MESSAGE("account.accountFail").setTitleFormat()
                            .setMessageFormat("应用服务器：" + appServer.getName()).report(reportUsers);
                    this.userAppServer.setBillTime(Long.valueOf(startTime.getMillis()));
                    this.userAppServer.setActive(Boolean.valueOf(false));
                    this.userAppServer = userAppServerManager.saveOrUpdate(this.userAppServer);
                    List<RdApp> rdApps = rdAppManager
                            .getByFilter("appServerId#EQUAL#" + this.userAppServer.getAppServerId());
                    List<UserApp> userApps = userAppManager.getByFilter("appId#IN#"
                            + StringUtil.join(rdApps.stream().map(r -> r.getId()).collect(Collectors.toList())));
                    for (UserApp ua : userApps) {
                        ua.setActive(Boolean.valueOf(false));
                        userAppManager.saveOrUpdate(ua);
                    }
                } catch (Exception e) {
                    // Any failure while charging puts billTime back to startTime, so the period is
                    // retried and not skipped; once the user account is debited, billTime moves
                    // to endTime instead. The active flag is left unchanged.
                    e.printStackTrace();
                    this.userAppServer.setBillTime(Long.valueOf(debited ? endTime.getMillis() : startTime.getMillis()));
                    this.userAppServer = userAppServerManager.saveOrUpdate(this.userAppServer);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            } finally {
                // Counting down here covers every return above, so the waiting accounter is
                // released once per runner.
                latch.countDown();
            }
        }

        public PackageUserAppServerAccountRunner(UserAppServer userAppServer, CountDownLatch latch,
                                                 UserAppServerAccount parent) {
            this.userAppServer = userAppServer;
            this.latch = latch;
            this.parent = parent;
        }

        /**
         * Leaves every field null. The setters must supply at least the record and the latch
         * before run, and also the parent if run reaches pricing.
         */
        public PackageUserAppServerAccountRunner() {
        }

        public UserAppServer getUserAppServer() {
            return this.userAppServer;
        }

        public CountDownLatch getLatch() {
            return this.latch;
        }

        public UserAppServerAccount getParent() {
            return this.parent;
        }

        public void setUserAppServer(UserAppServer userAppServer) {
            this.userAppServer = userAppServer;
        }

        public void setLatch(CountDownLatch latch) {
            this.latch = latch;
        }

        public void setParent(UserAppServerAccount parent) {
            this.parent = parent;
        }
    }

    /**
     * Uses the same fan-out as packageAccounter for month records with startBill set: at most 10
     * threads, 100 ms between submissions and a wait of one minute per record.
     */
    @Override
    public void monthAccounter() {
        this.logger.info("userAppServers 连续包月计费服务启动中...");
        try {
            UserAppServerManager userAppServerManager = SpringContextHelper.getBean(UserAppServerManager.class);
            List<UserAppServer> userAppServers = userAppServerManager.getByFilter("billType#EQUAL#month_&_startBill#EQUAL#true");
            List<UserAppServer> newUserAppServers = new ArrayList<UserAppServer>();
            for (UserAppServer userAppServer : userAppServers) {
                newUserAppServers.add(userAppServer);
            }
            if (newUserAppServers.size() == 0)
                return;
            CountDownLatch countDownLatch = new CountDownLatch(newUserAppServers.size());
            ExecutorService executorService = Executors.newFixedThreadPool((newUserAppServers.size() > 10) ? 10 : newUserAppServers.size());
            for (UserAppServer userAppServer : newUserAppServers) {
                MonthUserAppServerAccountRunner monthUserAppServerAccountRunner = new MonthUserAppServerAccountRunner(userAppServer, countDownLatch, this);
                executorService.submit(monthUserAppServerAccountRunner);
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            countDownLatch.await(newUserAppServers.size(), TimeUnit.MINUTES);
            executorService.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
            this.logger.error("userAppServers 连续包月计费服务出错：" + e.getMessage());
        }
        this.logger.info("userAppServers 连续包月计费服务已结束...");
    }

    /**
     * Charges one month record for a single 30.4-day period from its billTime, capped at
     * expireTime. Unlike the package runner, it shortens underfunded periods without sending a
     * lock-time report.
     */
    public static class MonthUserAppServerAccountRunner implements Runnable {
        /**
         * This logger is created with the package runner's class, so its output appears under that
         * name.
         */
        public static Logger logger = LoggerFactory.getLogger(PackageUserAppServerAccountRunner.class);
        private UserAppServer userAppServer;
        private CountDownLatch latch;
        private UserAppServerAccount parent;

        @Override
        public void run() {
            UserAppServerManager userAppServerManager = SpringContextHelper
                    .getBean(UserAppServerManager.class);
            UserManager userManager = SpringContextHelper.getBean(UserManager.class);
            GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
            AppServerManager appServerManager = SpringContextHelper
                    .getBean(AppServerManager.class);
            WaterBillsManager waterBillsManager = SpringContextHelper
                    .getBean(WaterBillsManager.class);
            AccountManager accountManager = SpringContextHelper.getBean(AccountManager.class);
            RdAppManager rdAppManager = SpringContextHelper.getBean(RdAppManager.class);
            UserAppManager userAppManager = SpringContextHelper.getBean(UserAppManager.class);
            StrategyService strategyService = SpringContextHelper
                    .getBean(StrategyService.class);
            CouponService couponService = SpringContextHelper.getBean(CouponService.class);

            try {
                // As in the package runner, an inactive record is charged from the current time in
                // this same run.
                if (!this.userAppServer.getActive() && this.userAppServer.getBillTime() != null) {
                    this.userAppServer.setBillTime(null);
                    this.userAppServer = userAppServerManager.saveOrUpdate(this.userAppServer);
                }
                if (System.currentTimeMillis() >= this.userAppServer.getExpireTime().getTime()) {
                    this.userAppServer.setActive(Boolean.valueOf(false));
                    this.userAppServer = userAppServerManager.saveOrUpdate(this.userAppServer);
                    return;
                }
                // Here any billTime at or past expireTime counts as fully billed.
                if (this.userAppServer.getBillTime() != null
                        && this.userAppServer.getBillTime().longValue() >= this.userAppServer.getExpireTime().getTime()) {
                    return;
                }
                if (this.userAppServer.getBillTime() != null
                        && System.currentTimeMillis() < this.userAppServer.getBillTime().longValue()) {
                    return;
                }
                AppServer appServer = appServerManager
                        .getById(this.userAppServer.getAppServerId());
                User targetUser = userManager.getById(this.userAppServer.getUserId());
                Group targetGroup = groupManager.getById(targetUser.getGroupId());
                if (this.userAppServer.getBillTime() == null)
                    this.userAppServer.setBillTime(Long.valueOf(System.currentTimeMillis()));
                this.userAppServer = userAppServerManager.saveOrUpdate(this.userAppServer);
                DateTime startTime = new DateTime(this.userAppServer.getBillTime().longValue());
                // 一个计费月按 30.4 天计算
                DateTime endTime = startTime.plusDays(30).plusMillis(34560000);
                // The last period is cut at expireTime: with 100 hours left before expiry, endTime
                // becomes expireTime and hours becomes 100.
                if (endTime.getMillis() > this.userAppServer.getExpireTime().getTime())
                    endTime = new DateTime(this.userAppServer.getExpireTime().getTime());
                BigDecimal hours = BigDecimal.valueOf(endTime.getMillis() - startTime.getMillis()).divide(
                        BigDecimal.valueOf(3600000L), 6, 4);

                boolean canAccount = true;
                List<RunStrategy> runStrategies = strategyService.getRunStrategies(this.userAppServer.getId(),
                        "PRO04", "month");
                // month selects the M rates whenever the list price has to be computed.
                BigDecimal price = this.parent.getServerModelPrice(this.userAppServer, "default", "month",
                        runStrategies, "bill");
                if (price.doubleValue() < 0.0D) {
                    logger.warn("应用服务器单价未配置，无法执行扣费！");
                    this.parent.reportPriceNotConfigedAsync(targetUser.getUsername(), "连续包月计费", "应用服务器",
                            appServer.getName(), this.userAppServer.getId());
                    canAccount = false;
                }
                if (!canAccount) {
                    this.userAppServer.setBillTime(Long.valueOf(startTime.getMillis()));
                    this.userAppServer = userAppServerManager.saveOrUpdate(this.userAppServer);
                    return;
                }
                ExternalOrder externalOrder = this.parent.getExternalOrder(this.userAppServer);
                // Same role as in the package runner: it decides where the catch leaves billTime.
                boolean debited = false;
                try {
                    BigDecimal money = price.multiply(hours);
                    Account targetUserAccount = this.parent.getUserAccount(targetUser.getId());
                    Account targetGroupAccount = this.parent.getUserAccount(targetGroup.getId());
                    Boolean preferArrearage = this.parent.getPreferArrearage(targetUser, targetGroup);
                    boolean accountOK = false;
                    // The fund checks match the package runner: an arrears preference passes,
                    // public cloud users use their own account, and others follow the group
                    // account type.
                    if (preferArrearage.booleanValue()) {
                        accountOK = true;
                    } else if (CloudUtils.isPublicCloudUser(targetUser)) {
                        if (targetUserAccount.getBalance() > 0.0D)
                            accountOK = true;
                        BigDecimal balanceAndCoupon = this.parent.getUserOrGroupAvaliableMoney(targetUserAccount, "month");
                        if (targetUserAccount.getBalance() > 0.0D && balanceAndCoupon.doubleValue() < money.doubleValue()) {
                            // For example, with 364.8 available at 1.0 per hour, the 729.6-hour
                            // period shrinks to 364.8 hours and money becomes 364.8.
                            BigDecimal newHours = balanceAndCoupon.divide(price, 6, 4);
                            DateTime newEndTime = new DateTime(startTime.getMillis() + newHours
                                    .multiply(BigDecimal.valueOf(1000L)).multiply(BigDecimal.valueOf(3600L)).setScale(0, 4).longValue());
                            endTime = newEndTime;
                            hours = newHours;
                            money = balanceAndCoupon;
                        }
                    } else {
                        String accountType = "global";
                        if (targetGroup.getAccountType() != null && !targetGroup.getAccountType().isEmpty()) {
                            accountType = targetGroup.getAccountType();
                        } else {
                            targetGroup.setAccountType(accountType);
                            targetGroup = groupManager.saveOrUpdate(targetGroup);
                        }
                        if (accountType.compareToIgnoreCase("global") == 0) {
                            if (targetGroupAccount.getBalance() > 0.0D)
                                accountOK = true;
                            BigDecimal balanceAndCoupon = this.parent.getUserOrGroupAvaliableMoney(targetGroupAccount,
                                    "month");
                            if (targetGroupAccount.getBalance() > 0.0D && balanceAndCoupon.doubleValue() < money.doubleValue()) {
                                BigDecimal newHours = balanceAndCoupon.divide(price, 6, 4);
                                DateTime newEndTime = new DateTime(startTime.getMillis() + newHours
                                        .multiply(BigDecimal.valueOf(1000L)).multiply(BigDecimal.valueOf(3600L)).setScale(0, 4)
                                        .longValue());
                                endTime = newEndTime;
                                hours = newHours;
                                money = balanceAndCoupon;
                            }
                        }
                        if (accountType.compareToIgnoreCase("single") == 0) {
                            if (targetUserAccount.getBalance() > 0.0D)
                                accountOK = true;
                            BigDecimal balanceAndCoupon = this.parent.getUserOrGroupAvaliableMoney(targetUserAccount,
                                    "month");
                            if (targetUserAccount.getBalance() > 0.0D && balanceAndCoupon.doubleValue() < money.doubleValue()) {
                                BigDecimal newHours = balanceAndCoupon.divide(price, 6, 4);
                                DateTime newEndTime = new DateTime(startTime.getMillis() + newHours
                                        .multiply(BigDecimal.valueOf(1000L)).multiply(BigDecimal.valueOf(3600L)).setScale(0, 4)
                                        .longValue());
                                endTime = newEndTime;
                                hours = newHours;
                                money = balanceAndCoupon;
                            }
                        }
                    }
                    if (accountOK) {
                        boolean userAccount = this.parent.isUserAccount(targetUser, targetGroup);
                        BigDecimal source_couponMoney = null;
                        BigDecimal source_newMoney = null;
                        BigDecimal couponMoney = null;
                        BigDecimal newMoney = null;
                        if (userAccount && this.parent.isCouponAvaliable(targetUser.getId(), "month")) {
                            couponMoney = money.multiply(this.parent.getCouponScale(targetUserAccount,
                                    targetUser.getId(), "month"));
                            newMoney = money.subtract(couponMoney);
                        } else if (!userAccount && this.parent.isCouponAvaliable(targetGroup.getId(), "month")) {
                            couponMoney = money.multiply(this.parent.getCouponScale(targetGroupAccount,
                                    targetGroup.getId(), "month"));
                            newMoney = money.subtract(couponMoney);
                        } else {
                            couponMoney = BigDecimal.ZERO;
                            newMoney = money;
                        }
                        source_couponMoney = couponMoney;
                        source_newMoney = newMoney;
                        WaterBills waterBills = this.parent.getWaterBills(targetGroup, targetUser, targetUser.getId(),
                                this.userAppServer, appServer, externalOrder, startTime, endTime,
                                userAccount ? newMoney : money, price, "连续包月");
                        if (userAccount && this.parent.isCouponAvaliable(targetUser.getId(), "month")) {
                            BigDecimal result = couponService.runCoupon(targetUser.getId(), "month", couponMoney,
                                    waterBills);
                            newMoney = newMoney.add(result);
                            waterBills = this.parent.getWaterBills(targetGroup, targetUser, targetUser.getId(),
                                    this.userAppServer, appServer, externalOrder, startTime, endTime, newMoney, price,
                                    "连续包月");
                        }
                        // Debit and rounding follow the package runner. The cursor moves only
                        // after the user debit and, for non-public users, the group debit are
                        // saved.
                        targetUserAccount.setBalance(BigDecimal.valueOf(targetUserAccount.getBalance().doubleValue())
                                .subtract(newMoney).setScale(2, 4).doubleValue());
                        targetUserAccount = accountManager.saveOrUpdate(targetUserAccount);
                        debited = true;
                        waterBills.setBalance(targetUserAccount.getBalance());
                        waterBills = waterBillsManager.saveOrUpdate(waterBills);
                        if (!CloudUtils.isPublicCloudUser(targetUser)) {
                            couponMoney = source_couponMoney;
                            newMoney = source_newMoney;
                            waterBills = this.parent.getWaterBills(targetGroup, targetUser, targetGroup.getId(),
                                    this.userAppServer, appServer, externalOrder, startTime, endTime,
                                    !userAccount ? newMoney : money, price, "连续包月");
                            if (!userAccount && this.parent.isCouponAvaliable(targetGroup.getId(), "month")) {
                                BigDecimal result = couponService.runCoupon(targetGroup.getId(), "month", couponMoney,
                                        waterBills);
                                newMoney = newMoney.add(result);
                                waterBills = this.parent.getWaterBills(targetGroup, targetUser, targetGroup.getId(),
                                        this.userAppServer, appServer, externalOrder, startTime, endTime, newMoney,
                                        price, "连续包月");
                            }
                            targetGroupAccount.setBalance(BigDecimal
                                    .valueOf(targetGroupAccount.getBalance().doubleValue()).subtract(newMoney).setScale(2, 4)
                                    .doubleValue());
                            targetGroupAccount = accountManager.saveOrUpdate(targetGroupAccount);
                            waterBills.setBalance(targetGroupAccount.getBalance());
                            waterBills = waterBillsManager.saveOrUpdate(waterBills);
                        }
                        // Success moves billTime to endTime, so the record is not due again until
                        // the period ends, and the next run then charges the following period.
                        this.userAppServer.setLockTime(endTime.toDate());
                        this.userAppServer.setBillTime(Long.valueOf(endTime.getMillis()));
                        this.userAppServer.setActive(Boolean.valueOf(true));
                        this.userAppServer = userAppServerManager.saveOrUpdate(this.userAppServer);
                        List<RdApp> rdApps = rdAppManager
                                .getByFilter("appServerId#EQUAL#" + this.userAppServer.getAppServerId());
                        List<UserApp> userApps = userAppManager.getByFilter("appId#IN#" + StringUtil
                                .join(rdApps.stream().map(r -> r.getId()).collect(Collectors.toList())));
                        for (UserApp ua : userApps) {
                            ua.setActive(Boolean.valueOf(true));
                            userAppManager.saveOrUpdate(ua);
                        }
                        this.parent.commitIncome(price, this.userAppServer, "month", startTime, endTime, hours);
                        strategyService.runStrategyPostAccount(runStrategies, this.userAppServer);
                        return;
                    }
                    // On failure the user is notified and the server and its user apps are
                    // deactivated, exactly as in the package runner.
                    List<User> reportUsers = new ArrayList<User>();
                    reportUsers.add(targetUser);
                    MessageBuilder.MESSAGE("account.accountFail").setTitleFormat()
                            .setMessageFormat("应用服务器：" + appServer.getName()).report(reportUsers);
                    this.userAppServer.setBillTime(Long.valueOf(startTime.getMillis()));
                    this.userAppServer.setActive(Boolean.valueOf(false));
                    this.userAppServer = userAppServerManager.saveOrUpdate(this.userAppServer);
                    List<RdApp> rdApps = rdAppManager
                            .getByFilter("appServerId#EQUAL#" + this.userAppServer.getAppServerId());
                    List<UserApp> userApps = userAppManager.getByFilter("appId#IN#"
                            + StringUtil.join(rdApps.stream().map(r -> r.getId()).collect(Collectors.toList())));
                    for (UserApp ua : userApps) {
                        ua.setActive(Boolean.valueOf(false));
                        userAppManager.saveOrUpdate(ua);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // The package runner's catch rule holds here too. For example, a failure in
                    // commitIncome after the debit leaves billTime at the period end.
                    this.userAppServer.setBillTime(Long.valueOf(debited ? endTime.getMillis() : startTime.getMillis()));
                    this.userAppServer = userAppServerManager.saveOrUpdate(this.userAppServer);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            } finally {
                // Reached on every return path, including the early skips, so each runner counts
                // down once.
                latch.countDown();
            }
        }

        public MonthUserAppServerAccountRunner(UserAppServer userAppServer, CountDownLatch latch,
                                               UserAppServerAccount parent) {
            this.userAppServer = userAppServer;
            this.latch = latch;
            this.parent = parent;
        }

        /**
         * Leaves every field null; the setters must supply the record and the latch before run.
         */
        public MonthUserAppServerAccountRunner() {
        }

        public UserAppServer getUserAppServer() {
            return this.userAppServer;
        }

        public CountDownLatch getLatch() {
            return this.latch;
        }

        public UserAppServerAccount getParent() {
            return this.parent;
        }

        public void setUserAppServer(UserAppServer userAppServer) {
            this.userAppServer = userAppServer;
        }

        public void setLatch(CountDownLatch latch) {
            this.latch = latch;
        }

        public void setParent(UserAppServerAccount parent) {
            this.parent = parent;
        }
    }

    /**
     * Uses the same fan-out for demand records. Each runner bills the oldest pending usage hour
     * and may go on to later ones.
     */
    @Override
    public void demandAccounter() {
        this.logger.info("UserAppServer 按需计费服务启动中...");
        try {
            UserAppServerManager userAppServerManager = SpringContextHelper.getBean(UserAppServerManager.class);
            List<UserAppServer> userAppServers = userAppServerManager.getByFilter("billType#EQUAL#demand_&_startBill#EQUAL#true");
            List<UserAppServer> newUserAppServers = new ArrayList<UserAppServer>();
            for (UserAppServer userAppServer : userAppServers) {
                newUserAppServers.add(userAppServer);
            }
            if (newUserAppServers.size() == 0)
                return;
            CountDownLatch countDownLatch = new CountDownLatch(newUserAppServers.size());
            ExecutorService executorService = Executors.newFixedThreadPool((newUserAppServers.size() > 10) ? 10 : newUserAppServers.size());
            for (UserAppServer userAppServer : newUserAppServers) {
                DemandUserAppServerAccountRunner demandUserAppServerAccountRunner = new DemandUserAppServerAccountRunner(userAppServer, countDownLatch, this);
                executorService.submit(demandUserAppServerAccountRunner);
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            countDownLatch.await(newUserAppServers.size(), TimeUnit.MINUTES);
            executorService.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
            this.logger.error("UserAppServer 按需计费服务出错：" + e.getMessage());
        }
        this.logger.info("UserAppServer 按需计费服务已结束...");
    }

    /**
     * Bills demand records hour by hour from level 2 TimeRange rows for the record. Each billed
     * hour's rows move to level 3, so the query never picks them again.
     */
    public static class DemandUserAppServerAccountRunner implements Runnable {
        public static Logger logger = LoggerFactory.getLogger(DemandUserAppServerAccountRunner.class);
        private UserAppServer userAppServer;
        private CountDownLatch latch;
        private UserAppServerAccount parent;

        /**
         * singleRun may recurse to clear a backlog, but the latch is counted down once, after the
         * outermost call returns. singleRun catches Exception itself, so this line is reached on
         * normal and failed charges alike.
         */
        @Override
        public void run() {
            singleRun();
            this.latch.countDown();
        }

        private void singleRun() {
            AppServerManager appServerManager = SpringContextHelper
                    .getBean(AppServerManager.class);
            WaterBillsManager waterBillsManager = SpringContextHelper
                    .getBean(WaterBillsManager.class);
            AccountManager accountManager = SpringContextHelper.getBean(AccountManager.class);
            GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
            UserManager userManager = SpringContextHelper.getBean(UserManager.class);
            UserAppServerManager userAppServerManager = SpringContextHelper
                    .getBean(UserAppServerManager.class);
            TimeRangeManager timeRangeManager = SpringContextHelper
                    .getBean(TimeRangeManager.class);
            StrategyService strategyService = SpringContextHelper
                    .getBean(StrategyService.class);
            CouponService couponService = SpringContextHelper.getBean(CouponService.class);
            try {
                // An inactive record loses its cursor, which lets the due check below pass at
                // once.
                if (!this.userAppServer.getActive() && this.userAppServer.getBillTime() != null) {
                    this.userAppServer.setBillTime(null);
                    this.userAppServer = userAppServerManager.saveOrUpdate(this.userAppServer);
                }
                if (System.currentTimeMillis() >= this.userAppServer.getExpireTime().getTime()) {
                    this.userAppServer.setActive(Boolean.valueOf(false));
                    this.userAppServer = userAppServerManager.saveOrUpdate(this.userAppServer);
                    return;
                }
                if (this.userAppServer.getBillTime() != null
                        && this.userAppServer.getBillTime() >= this.userAppServer.getExpireTime().getTime()) {
                    return;
                }
                if (this.userAppServer.getBillTime() != null
                        && System.currentTimeMillis() < this.userAppServer.getBillTime().longValue()) {
                    return;
                }
                // The current time is cut to the whole hour by formatting and then parsing. At
                // 14:37:12 currentTime is 14:00:00, and ranges stamped 14:00:00 or earlier
                // qualify.
                DateTime currentTime = DateTime.parse(
                        DateUtil.formatDate(new Date(), "yyyy-MM-dd HH") + ":00:00",
                        DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")); // 精确到时
                String searchPeriod = DateUtil.formatDate(currentTime.toDate(), "yyyy-MM-dd HH:mm:ss");
                // Only level 2 ranges for this record with a timerange stamp not later than the
                // current hour are fetched.
                List<TimeRange> timeRanges = timeRangeManager
                        .getByFilter("userResourceId#EQUAL#" + this.userAppServer.getId() + "_&_timerange#LE_OR_EQ#"
                                + searchPeriod + "_&_level#EQUAL#2");
                DateTime nextTime = currentTime.plusHours(1);
                // With nothing to bill the server stays active and the cursor moves to the next
                // whole hour. The record is then skipped as not due until that hour, and no bill
                // is written.
                if (timeRanges.size() == 0) {
                    this.userAppServer.setLockTime(nextTime.toDate());
                    this.userAppServer.setBillTime(Long.valueOf(nextTime.getMillis()));
                    this.userAppServer.setActive(Boolean.valueOf(true));
                    this.userAppServer = userAppServerManager.saveOrUpdate(this.userAppServer);
                    return;
                }
                // Ranges are grouped by their hour stamp, and only the earliest stamp is billed in
                // this call. retry holds the number of distinct stamps found.
                Map<String, List<TimeRange>> timeRangeGroup = timeRanges.stream()
                        .collect(Collectors.groupingBy(TimeRange::getTimerange));
                DateTime periodTime = null;
                int retry = timeRangeGroup.keySet().size();
                for (String date : timeRangeGroup.keySet()) {
                    if (periodTime == null) {
                        periodTime = DateTime.parse(date, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
                        continue;
                    }
                    if (periodTime.isAfter(DateTime.parse(date, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")))) {
                        periodTime = DateTime.parse(date, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
                    }
                }
                // periodTime is formatted back with the same pattern, so the lookup key matches
                // the stamp it was parsed from as long as the stored stamps use exactly that form.
                timeRanges = timeRangeGroup
                        .get(periodTime.toString(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")));

                // A stamp marks the end of its hour: stamp 13:00:00 bills 12:00 to 13:00, and the
                // next due time is 14:00.
                DateTime startTime = periodTime.minusHours(1);
                DateTime endTime = periodTime;
                nextTime = periodTime.plusHours(1);

                AppServer appServer = appServerManager
                        .getById(this.userAppServer.getAppServerId());
                User targetUser = userManager.getById(this.userAppServer.getUserId());
                Group targetGroup = groupManager.getById(targetUser.getGroupId());

                // Hours are the summed lengths of the ranges, each at scale 6. For example, ranges
                // of 20 and 15 minutes give 0.333333 + 0.250000 = 0.583333.
                BigDecimal hours = BigDecimal.valueOf(0.0D);
                String remark = "开机时段：";
                for (TimeRange timeRange : timeRanges) {
                    if (timeRange.getStartTime() == timeRange.getEndTime())
                        continue;
                    hours = hours.add(BigDecimal.valueOf(timeRange.getEndTime() - timeRange.getStartTime()).divide(
                            BigDecimal.valueOf(3600000L), 6, 4));
                    remark += DateUtil.formatDate(new Date(timeRange.getStartTime()), "yyyy-MM-dd HH:mm:ss") + "~"
                            + DateUtil.formatDate(new Date(timeRange.getEndTime()), "yyyy-MM-dd HH:mm:ss") + ";";
                }

                boolean canAccount = true;
                List<RunStrategy> runStrategies = strategyService.getRunStrategies(this.userAppServer.getId(), "PRO04",
                        "demand");
                BigDecimal price = this.parent.getServerModelPrice(this.userAppServer, "default", "demand",
                        runStrategies, "bill");

                // An unconfigured price moves billTime to the end of this hour, and the ranges
                // stay at level 2. The next run therefore finds the same ranges again.
                if (price.doubleValue() < 0.0D) {
                    logger.warn("物理机单价未配置，无法执行扣费！");
                    this.parent.reportPriceNotConfigedAsync(targetUser.getUsername(), "按需计费", "应用服务器",
                            appServer.getName(), this.userAppServer.getId());
                    canAccount = false;
                }
                if (!canAccount) {
                    this.userAppServer.setBillTime(Long.valueOf(endTime.getMillis()));
                    this.userAppServer = userAppServerManager.saveOrUpdate(this.userAppServer);
                    return;
                }
                ExternalOrder externalOrder = this.parent.getExternalOrder(this.userAppServer);
                try {
                    BigDecimal money = price.multiply(hours);
                    Account targetUserAccount = this.parent.getUserAccount(targetUser.getId());
                    Account targetGroupAccount = this.parent.getUserAccount(targetGroup.getId());
                    Boolean preferArrearage = this.parent.getPreferArrearage(targetUser, targetGroup);
                    boolean accountOK = false;
                    if (preferArrearage.booleanValue()) {
                        accountOK = true;
                    } else if (CloudUtils.isPublicCloudUser(targetUser)) {
                        // Demand never shortens the period. Public cloud users need a balance of
                        // at least money, while global and single group types need strictly more.
                        // With balance 10 and money 10, a public user is charged and a private one
                        // is not.
                        if (targetUserAccount.getBalance() > 0.0D
                                && targetUserAccount.getBalance() >= money.doubleValue())
                            accountOK = true;
                    } else {
                        String accountType = "global";
                        if (targetGroup.getAccountType() != null && !targetGroup.getAccountType().isEmpty()) {
                            accountType = targetGroup.getAccountType();
                        } else {
                            targetGroup.setAccountType(accountType);
                            targetGroup = groupManager.saveOrUpdate(targetGroup);
                        }
                        if (accountType.compareToIgnoreCase("global") == 0 && targetGroupAccount.getBalance() > 0.0D
                                && targetGroupAccount.getBalance() > money.doubleValue())
                            accountOK = true;
                        if (accountType.compareToIgnoreCase("single") == 0 && targetUserAccount.getBalance() > 0.0D
                                && targetUserAccount.getBalance() > money.doubleValue())
                            accountOK = true;
                    }
                    if (accountOK) {
                        // The coupon split, the bills and both debits follow the package runner,
                        // except that the usage list is added to the remarks.
                        boolean userAccount = this.parent.isUserAccount(targetUser, targetGroup);
                        BigDecimal source_couponMoney = null;
                        BigDecimal source_newMoney = null;
                        BigDecimal couponMoney = null;
                        BigDecimal newMoney = null;
                        if (userAccount && this.parent.isCouponAvaliable(targetUser.getId(), "demand")) {
                            couponMoney = money.multiply(this.parent.getCouponScale(targetUserAccount,
                                    targetUser.getId(), "demand"));
                            newMoney = money.subtract(couponMoney);
                        } else if (!userAccount && this.parent.isCouponAvaliable(targetGroup.getId(), "demand")) {
                            couponMoney = money.multiply(this.parent.getCouponScale(targetGroupAccount,
                                    targetGroup.getId(), "demand"));
                            newMoney = money.subtract(couponMoney);
                        } else {
                            couponMoney = BigDecimal.ZERO;
                            newMoney = money;
                        }
                        source_couponMoney = couponMoney;
                        source_newMoney = newMoney;
                        WaterBills waterBills = this.parent.getWaterBills(targetGroup, targetUser, targetUser.getId(),
                                this.userAppServer, appServer, externalOrder, startTime, endTime,
                                userAccount ? newMoney : money, price, "按需计费");
                        if (userAccount && this.parent.isCouponAvaliable(targetUser.getId(), "demand")) {
                            BigDecimal result = couponService.runCoupon(targetUser.getId(), "demand", couponMoney,
                                    waterBills);
                            newMoney = newMoney.add(result);
                            waterBills = this.parent.getWaterBills(targetGroup, targetUser, targetUser.getId(),
                                    this.userAppServer, appServer, externalOrder, startTime, endTime, newMoney, price,
                                    "按需计费");
                        }
                        targetUserAccount.setBalance(BigDecimal.valueOf(targetUserAccount.getBalance().doubleValue())
                                .subtract(newMoney).setScale(2, 4).doubleValue());
                        targetUserAccount = accountManager.saveOrUpdate(targetUserAccount);
                        // The usage list goes onto the final user bill only, after any rebuild by
                        // the coupon step.
                        waterBills.setRemark(waterBills.getRemark() + ", " + remark);
                        waterBills.setBalance(targetUserAccount.getBalance());
                        waterBills = waterBillsManager.saveOrUpdate(waterBills);
                        if (!CloudUtils.isPublicCloudUser(targetUser)) {
                            couponMoney = source_couponMoney;
                            newMoney = source_newMoney;
                            waterBills = this.parent.getWaterBills(targetGroup, targetUser, targetGroup.getId(),
                                    this.userAppServer, appServer, externalOrder, startTime, endTime,
                                    !userAccount ? newMoney : money, price, "按需计费");
                            if (!userAccount && this.parent.isCouponAvaliable(targetGroup.getId(), "demand")) {
                                BigDecimal result = couponService.runCoupon(targetGroup.getId(), "demand", couponMoney,
                                        waterBills);
                                newMoney = newMoney.add(result);
                                waterBills = this.parent.getWaterBills(targetGroup, targetUser, targetGroup.getId(),
                                        this.userAppServer, appServer, externalOrder, startTime, endTime, newMoney,
                                        price, "按需计费");
                            }
                            // The group bill also gets the usage list, after any rebuild by the
                            // group coupon step.
                            waterBills.setRemark(waterBills.getRemark() + ", " + remark);
                            targetGroupAccount.setBalance(BigDecimal
                                    .valueOf(targetGroupAccount.getBalance().doubleValue()).subtract(newMoney).setScale(2, 4)
                                    .doubleValue());
                            targetGroupAccount = accountManager.saveOrUpdate(targetGroupAccount);
                            waterBills.setBalance(targetGroupAccount.getBalance());
                            waterBills = waterBillsManager.saveOrUpdate(waterBills);
                        }

                        // Success moves lockTime and billTime to one hour past the billed stamp.
                        this.userAppServer.setLockTime(nextTime.toDate());
                        this.userAppServer.setBillTime(Long.valueOf(nextTime.getMillis()));
                        this.userAppServer.setActive(Boolean.valueOf(true));
                        this.userAppServer = userAppServerManager.saveOrUpdate(this.userAppServer);
                        // Raising the billed ranges to level 3 drops them from the level 2 query,
                        // so the recursive call below and later runs see only the remaining hours.
                        for (TimeRange timeRange : timeRanges) {
                            timeRange.setLevel(3);
                            timeRange = timeRangeManager.saveOrUpdate(timeRange);
                        }
                        this.parent.commitIncome(price, this.userAppServer, "demand", startTime, endTime, hours);
                        strategyService.runStrategyPostAccount(runStrategies, this.userAppServer);
                        // With more than one pending stamp the method calls itself to bill the
                        // next one at once. For example, at 14:30 with stamps 12:00 and 13:00
                        // pending, the first call bills 11:00–12:00 and sets billTime to 13:00.
                        // The second call bills 12:00–13:00, finds a single stamp and stops.
                        if (retry > 1)
                            singleRun();
                        return;
                    } else {
                        // Without funds the cursor moves to endTime and the record goes inactive,
                        // while its ranges stay at level 2 and its user apps are left as they are.
                        // The next run clears the cursor of the inactive record and finds the same
                        // ranges again.
                        List<User> reportUsers = new ArrayList<User>();
                        reportUsers.add(targetUser);
                        MessageBuilder.MESSAGE("account.accountFail").setTitleFormat()
                                .setMessageFormat("应用服务器：" + appServer.getName()).report(reportUsers);
                        this.userAppServer.setBillTime(Long.valueOf(endTime.getMillis()));
                        this.userAppServer.setActive(Boolean.valueOf(false));
                        this.userAppServer = userAppServerManager.saveOrUpdate(this.userAppServer);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // There is no debit flag here, so any exception inside the charge sets
                    // billTime to endTime, whether it came before or after the debit.
                    this.userAppServer.setBillTime(Long.valueOf(endTime.getMillis()));
                    this.userAppServer = userAppServerManager.saveOrUpdate(this.userAppServer);
                    return;
                }
            } catch (Exception e) {
                // Errors outside the charge are only printed; run still counts the latch down
                // afterwards.
                e.printStackTrace();
                return;
            }
        }

        public DemandUserAppServerAccountRunner(UserAppServer userAppServer, CountDownLatch latch,
                                                UserAppServerAccount parent) {
            this.userAppServer = userAppServer;
            this.latch = latch;
            this.parent = parent;
        }

        /**
         * Leaves every field null; the setters must supply the record and the latch before run.
         */
        public DemandUserAppServerAccountRunner() {
        }

        public UserAppServer getUserAppServer() {
            return this.userAppServer;
        }

        public CountDownLatch getLatch() {
            return this.latch;
        }

        public UserAppServerAccount getParent() {
            return this.parent;
        }

        public void setUserAppServer(UserAppServer userAppServer) {
            this.userAppServer = userAppServer;
        }

        public void setLatch(CountDownLatch latch) {
            this.latch = latch;
        }

        public void setParent(UserAppServerAccount parent) {
            this.parent = parent;
        }
    }

    /**
     * Charges one package record by id through the same runner on a single-thread pool. billType
     * and startBill are not checked. A null from getById ends in the runner's outer catch, which
     * prints the error and still counts down.
     */
    @Override
    public void packageAccounter(String userResourceId) {
        this.logger.info("UserAppServer 包年包月计费服务启动中...");
        try {
            UserAppServerManager userAppServerManager = SpringContextHelper.getBean(UserAppServerManager.class);
            UserAppServer userAppServer = userAppServerManager.getById(userResourceId);
            CountDownLatch countDownLatch = new CountDownLatch(1);
            ExecutorService executorService = Executors.newFixedThreadPool(1);
            PackageUserAppServerAccountRunner packageUserVmAccountRunner = new PackageUserAppServerAccountRunner(userAppServer, countDownLatch, this);
            executorService.submit(packageUserVmAccountRunner);
            // After one minute this returns even if the runner is still working, and shutdown lets
            // it finish.
            countDownLatch.await(1L, TimeUnit.MINUTES);
            executorService.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
            this.logger.error("UserAppServer 包年包月计费服务出错：" + e.getMessage());
        }
        this.logger.info("UserAppServer 包年包月计费服务已结束...");
    }

    /**
     * Charges one month record by id, in the same way as the package overload, with the same
     * one-minute wait.
     */
    @Override
    public void monthAccounter(String userResourceId) {
        this.logger.info("UserAppServer 连续包月计费服务启动中...");
        try {
            UserAppServerManager userAppServerManager = SpringContextHelper.getBean(UserAppServerManager.class);
            UserAppServer userAppServer = userAppServerManager.getById(userResourceId);
            CountDownLatch countDownLatch = new CountDownLatch(1);
            ExecutorService executorService = Executors.newFixedThreadPool(1);
            MonthUserAppServerAccountRunner packageUserVmAccountRunner = new MonthUserAppServerAccountRunner(userAppServer, countDownLatch, this);
            executorService.submit(packageUserVmAccountRunner);
            countDownLatch.await(1L, TimeUnit.MINUTES);
            executorService.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
            this.logger.error("UserAppServer 连续包月计费服务出错：" + e.getMessage());
        }
        this.logger.info("UserAppServer 连续包月计费服务已结束...");
    }

    /**
     * Charges one demand record by id. Its runner may recurse over several pending hours, all
     * within the same one-minute wait.
     */
    @Override
    public void demandAccounter(String userResourceId) {
        this.logger.info("UserAppServer 按需计费服务启动中...");
        try {
            UserAppServerManager userAppServerManager = SpringContextHelper.getBean(UserAppServerManager.class);
            UserAppServer userAppServer = userAppServerManager.getById(userResourceId);
            CountDownLatch countDownLatch = new CountDownLatch(1);
            ExecutorService executorService = Executors.newFixedThreadPool(1);
            DemandUserAppServerAccountRunner packageUserVmAccountRunner = new DemandUserAppServerAccountRunner(userAppServer, countDownLatch, this);
            executorService.submit(packageUserVmAccountRunner);
            countDownLatch.await(1L, TimeUnit.MINUTES);
            executorService.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
            this.logger.error("UserAppServer 按需计费服务出错：" + e.getMessage());
        }
        this.logger.info("UserAppServer 按需计费服务已结束...");
    }
}

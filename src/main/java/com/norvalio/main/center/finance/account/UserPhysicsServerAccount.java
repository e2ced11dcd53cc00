/*
 * Charges users for physical workstation resources under three billing modes: package, month and
 * demand. Each scheduled pass loads the matching resource records and hands each one to a worker
 * Runnable on a thread pool of at most ten threads, then waits on a shared CountDownLatch. A
 * worker decides from billTime and expireTime whether a period is due and prices it through
 * getServerModelPrice. It checks the user or group funds, applies coupons, debits the accounts,
 * writes WaterBills rows and moves billTime and lockTime forward. Package and month charge a whole
 * period in advance, while demand charges one past hour at a time from recorded TimeRange rows.
 * billTime is the cursor shared between runs: it marks the start of the next period to charge.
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
import com.norvalio.main.api.model.console.AppServerModel;
import com.norvalio.main.api.model.console.PhysicsServer;
import com.norvalio.main.api.model.external.ExternalOrder;
import com.norvalio.main.api.model.resource.UserPhysicsServer;
import com.norvalio.main.center.finance.CouponService;
import com.norvalio.main.center.strategy.StrategyService;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.billing.AccountManager;
import com.norvalio.main.module.billing.WaterBillsManager;
import com.norvalio.main.module.billing.monitor.TimeRangeManager;
import com.norvalio.main.module.billing.price.AppServerModelPriceManager;
import com.norvalio.main.module.console.AppServerModelManager;
import com.norvalio.main.module.console.PhysicsServerManager;
import com.norvalio.main.module.resource.UserPhysicsServerManager;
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
 * Accounter subclass for physical workstations. The workers reach shared helpers through their
 * parent reference: account lookup, coupon checks, logging, income commits and notifications.
 * These helpers are not defined here, so they come from Accounter. The no-argument accounters
 * process every master record of one bill type that has startBill set. The String overloads
 * process a single record by id.
 */
public class UserPhysicsServerAccount extends Accounter {

    public static final String RES_TYPE_USERPHYSICSSERVER = "userPhysicsServer";
    private Logger logger = LoggerFactory.getLogger(UserPhysicsServerAccount.class);

    /**
     * Returns the hourly unit price of one resource under billType ("demand", "package" or
     * "month"), after the run strategies have adjusted it. A negative result means no price could
     * be found, and every caller in this class reports that and skips charging. Any other billType
     * matches no switch case and leaves the price at -1. getSource "billTypeChange" forces a fresh
     * lookup from the model price table and applies the stored discount. Any other source reuses a
     * positive price already cached on the resource.
     */
    public BigDecimal getServerModelPrice(UserPhysicsServer userPhysicsServer, String groupId, String billType, List<RunStrategy> runStrategies, String getSource) {
        AppServerModelManager appServerModelManager = SpringContextHelper.getBean(AppServerModelManager.class);
        AppServerModelPriceManager appServerModelPriceManager = SpringContextHelper.getBean(AppServerModelPriceManager.class);
        UserPhysicsServerManager userPhysicsServerManager = SpringContextHelper.getBean(UserPhysicsServerManager.class);
        PhysicsServerManager physicsServerManager = SpringContextHelper.getBean(PhysicsServerManager.class);
        StrategyService strategyService = SpringContextHelper.getBean(StrategyService.class);

        // The physical server gives the model id used for the price lookup. Its host name is used
        // only in the warning.
        PhysicsServer physicsServer = physicsServerManager.getById(userPhysicsServer.getAppServerId());


        AppServerModelPrice appServerModelPrice = null;
        // -1 is the sentinel for "no price". It survives to the strategy step when no model or
        // price row is found.
        BigDecimal instancePrice = BigDecimal.valueOf(-1.0);
        // a stored positive price is reused unless the bill type is being changed
        if (getSource.compareToIgnoreCase("billTypeChange") != 0 &&
                userPhysicsServer.getPrice() != null && !(userPhysicsServer.getPrice() <= 0)) {
            instancePrice = BigDecimal.valueOf(userPhysicsServer.getPrice());
        } else {
            // Starting from an empty list means a server without a model id falls into the same
            // warning branch as a model id that matches nothing.
            List<AppServerModel> appServerModels = new ArrayList<>();
            if (physicsServer.getModelId() != null) {
                appServerModels = appServerModelManager.getByFilter("id#EQUAL#" + physicsServer.getModelId());
            }
            if (appServerModels.size() == 0) {
                logger.warn("{} 未发现关联的型号，无法执行扣费！", physicsServer.getHostName());
            } else {
                // Only the first match is used if the filter returns several models.
                AppServerModel appServerModel = appServerModels.get(0);
                // Prices are looked up per model and per group. Every caller in this class passes
                // groupId "default".
                List<AppServerModelPrice> appServerModelPrices = appServerModelPriceManager.getByFilter("appServerModelId#EQUAL#" + appServerModel.getId() + "_&_groupId#EQUAL#" + groupId);

                if (appServerModelPrices.size() == 0) {
                    // create an unconfigured price entry for this model and group
                    appServerModelPrice = new AppServerModelPrice();
                    appServerModelPrice.setCpuPrice(Double.valueOf(-1));
                    appServerModelPrice.setGpuPrice(Double.valueOf(-1));
                    appServerModelPrice.setCpuDprice(Double.valueOf(-1));
                    appServerModelPrice.setGpuDprice(Double.valueOf(-1));
                    appServerModelPrice.setCpuMprice(Double.valueOf(-1));
                    appServerModelPrice.setGpuMprice(Double.valueOf(-1));
                    appServerModelPrice.setGroupId(groupId);
                    appServerModelPrice.setAppServerModelId(appServerModel.getId());
                    // The placeholder row is saved, so an administrator can later fill in real
                    // prices for this model and group. instancePrice stays -1 on this pass, so the
                    // caller treats the price as unconfigured.
                    appServerModelPrice = appServerModelPriceManager.saveOrUpdate(appServerModelPrice);
                } else {
                    appServerModelPrice = appServerModelPrices.get(0);
                    // CPU cores and GPU count are the multipliers for the per-unit prices.
                    // Example: 8 cores at CpuDprice 0.5 plus 2 GPUs at GpuDprice 3 gives 8*0.5 +
                    // 2*3 = 10 per hour for "demand".
                    BigDecimal cpuCore = BigDecimal.valueOf(appServerModel.getCpuCore().intValue());
                    BigDecimal gpuCore = BigDecimal.valueOf(appServerModel.getGpuNum().intValue());
                    // Each bill type reads its own price pair: CpuDprice/GpuDprice for demand,
                    // CpuPrice/GpuPrice for package and CpuMprice/GpuMprice for month.
                    switch (billType) {
                        case "demand":
                            instancePrice = cpuCore.multiply(BigDecimal.valueOf(appServerModelPrice.getCpuDprice().doubleValue()))
                                    .add(gpuCore.multiply(BigDecimal.valueOf(appServerModelPrice.getGpuDprice().doubleValue())));
                            break;
                        case "package":
                            instancePrice = cpuCore.multiply(BigDecimal.valueOf(appServerModelPrice.getCpuPrice().doubleValue()))
                                    .add(gpuCore.multiply(BigDecimal.valueOf(appServerModelPrice.getGpuPrice().doubleValue())));
                            break;
                        case "month":
                            instancePrice = cpuCore.multiply(BigDecimal.valueOf(appServerModelPrice.getCpuMprice().doubleValue()))
                                    .add(gpuCore.multiply(BigDecimal.valueOf(appServerModelPrice.getGpuMprice().doubleValue())));
                            break;
                    }
                }
            }
            // A non-positive computed price is not cached. That lets the next call retry the
            // lookup instead of reusing an unset -1 or 0.
            if (instancePrice.doubleValue() > 0) {
                userPhysicsServer.setPrice(instancePrice.doubleValue());
                userPhysicsServer = userPhysicsServerManager.saveOrUpdate(userPhysicsServer);
            }
        }

        // A discount of 0 is rewritten as 1.0 and saved. Otherwise a later billTypeChange would
        // multiply the price down to zero.
        if(userPhysicsServer.getDiscount() == 0) {
            userPhysicsServer.setDiscount(1.0);
            userPhysicsServer = userPhysicsServerManager.saveOrUpdate(userPhysicsServer);
        }

        // The discount is applied only when the source is billTypeChange and the price is
        // positive. Bill runs use the cached price as it is. Example: price 10 with discount 0.8
        // gives 8.
        if(instancePrice.doubleValue() > 0 && getSource.compareToIgnoreCase("billTypeChange") == 0) {
            instancePrice = instancePrice.multiply(BigDecimal.valueOf(userPhysicsServer.getDiscount()));
        }

        // Source and target start equal. The strategies read the source and may rewrite the
        // target, and the target is what is returned.
        StrategyPayload payload = new StrategyPayload();
        payload.setSourcePrice(instancePrice);
        payload.setTargetPrice(instancePrice);

        payload = strategyService.runStrategyPreAccount(runStrategies, payload, userPhysicsServer);

        return payload.getTargetPrice();
    }


    /**
     * Builds one unsaved WaterBills row for a charge over startTime..endTime. Callers set the
     * balance after debiting and then save it. targetId is the account being charged: the user id
     * for the user-side row and the group id for the group-side row. money and price are rounded
     * half-up to two decimals for storage only; the account debit uses the unrounded amount.
     */
    private WaterBills getWaterBills(Group targetGroup, User targetUser, String targetId, UserPhysicsServer userPhysicsServer, PhysicsServer physicsServer,
                                     ExternalOrder externalOrder, DateTime startTime, DateTime endTime, BigDecimal money, BigDecimal price, String billType) {
        WaterBills waterBills = new WaterBills();
        waterBills.setGroupName(targetGroup.getName());
        waterBills.setUserName(targetUser.getUsername());
        // Product code PRO08 is also the product key passed to strategyService.getRunStrategies by
        // all three workers.
        waterBills.setProductCode("PRO08");
        waterBills.setProductName("物理云工作站");
        waterBills.setProductType("物理云工作站");
        waterBills.setUserResourceId(userPhysicsServer.getId());
        waterBills.setResourceId(userPhysicsServer.getAppServerId());
        waterBills.setUserId(targetId);
        waterBills.setResourceName("物理云工作站" + "：" + physicsServer.getHostName());
        waterBills.setExternalOrderId(externalOrder == null ? null : externalOrder.getId());
        waterBills.setCtype("spend");
        // The period is the year and month of the start time, so a charge that crosses a month
        // boundary is filed under the month it began.
        waterBills.setPeriod(DateUtil.formatDate(startTime.toDate(), "yyyy-MM"));
        waterBills.setBillType(billType);
        waterBills.setTimerange(DateUtil.formatDate(startTime.toDate(), "yyyy-MM-dd HH:mm:ss") + " 到 " +
                DateUtil.formatDate(endTime.toDate(), "yyyy-MM-dd HH:mm:ss"));
        // Rounding mode 4 is BigDecimal.ROUND_HALF_UP, so 12.345 is stored as 12.35.
        waterBills.setMoney(money.setScale(2, 4).doubleValue());
        waterBills.setDescri("物理云工作站" + "：" + physicsServer.getHostName());
        // The remark records the bill type and the hourly unit price. The demand worker later
        // appends the powered-on time ranges to it.
        waterBills.setRemark(billType + "，结算单价：" + price.setScale(2, 4).doubleValue() + "元/每小时");
        waterBills.setCreateTime(new Date());
        return waterBills;
    }




    /**
     * Scheduled pass for package billing. It runs one PackageUserPhysicsServerAccountRunner per
     * matching record and blocks until all of them count down or the wait times out.
     */
    @Override
    public void packageAccounter() {
        logger.info("UserPhysicsServer 包年包月计费服务启动中...");
        try {
            UserPhysicsServerManager userPhysicsServerManager = SpringContextHelper.getBean(UserPhysicsServerManager.class);
            // Filter syntax is field#OP#value, with clauses joined by _&_. Only records marked
            // master, with billing started and bill type package, are charged.
            List<UserPhysicsServer> userPhysicsServers = userPhysicsServerManager.getByFilter("billType#EQUAL#package_&_startBill#EQUAL#true_&_master#EQUAL#true");
            List<UserPhysicsServer> newUserPhysicsServers = new ArrayList<>();
            for (UserPhysicsServer userPhysicsServer : userPhysicsServers) {
                newUserPhysicsServers.add(userPhysicsServer);
            }
            // Returns early on an empty list. Without this check, the pool size below would be
            // zero and Executors.newFixedThreadPool would throw IllegalArgumentException.
            if (newUserPhysicsServers.size() == 0) {
                return;
            }


            // The latch is sized to the record count. Each package runner counts it down in a
            // finally block, so a failed record still releases the wait.
            final CountDownLatch latch = new CountDownLatch(newUserPhysicsServers.size());
            // The pool is capped at ten threads. Example: 25 records run on 10 threads and 3
            // records run on 3.
            ExecutorService executorService = Executors.newFixedThreadPool(newUserPhysicsServers.size() > 10 ? 10 : newUserPhysicsServers.size());

            for (UserPhysicsServer userPhysicsServer : newUserPhysicsServers) {
                PackageUserPhysicsServerAccountRunner packageUserPhysicsServerAccountRunner =
                        new PackageUserPhysicsServerAccountRunner(userPhysicsServer, latch, this);
                executorService.submit(packageUserPhysicsServerAccountRunner);
                try {
                    // Submissions are spaced 100 ms apart, so the workers start staggered rather
                    // than all at once.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Waits at most one minute per record. Example: 25 records give a 25-minute limit. If
            // it times out, the method goes on to shutdown and the log line.
            latch.await(newUserPhysicsServers.size(), TimeUnit.MINUTES);
            // shutdown stops new submissions but lets tasks already queued or running finish after
            // this method returns.
            executorService.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("UserPhysicsServer 包年包月计费服务出错：" + e.getMessage());
        }
        logger.info("UserPhysicsServer 包年包月计费服务已结束...");
    }


    /**
     * Worker that charges one package record from its current billTime up to its expireTime in a
     * single bill. It shortens the period to what the payer can afford when funds fall short.
     */
    public static class PackageUserPhysicsServerAccountRunner implements Runnable {
        public static Logger logger = LoggerFactory.getLogger(PackageUserPhysicsServerAccountRunner.class);
        private UserPhysicsServer userPhysicsServer;
        private CountDownLatch latch;
        private UserPhysicsServerAccount parent;

        /**
         * Steps run in order: log the call, run the due checks, price the period, check funds,
         * apply coupons, debit the user then the group, advance billTime, commit income and run
         * the post-account strategies. Every exit counts the latch down in the finally block.
         */
        @Override
        public void run() {
            UserPhysicsServerManager userPhysicsServerManager = SpringContextHelper.getBean(UserPhysicsServerManager.class);
            UserManager userManager = SpringContextHelper.getBean(UserManager.class);
            GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
            PhysicsServerManager physicsServerManager = SpringContextHelper.getBean(PhysicsServerManager.class);
            WaterBillsManager waterBillsManager = SpringContextHelper.getBean(WaterBillsManager.class);
            AccountManager accountManager = SpringContextHelper.getBean(AccountManager.class);
            StrategyService strategyService = SpringContextHelper.getBean(StrategyService.class);
            CouponService couponService = SpringContextHelper.getBean(CouponService.class);
            try {
                try {
                    this.parent.saveAcountLog(userPhysicsServer.getUserId(), userPhysicsServer.getTargetId(), userPhysicsServer.getId(), userPhysicsServer.getAppServerId(),
                            "物理云工作站", "包年包月", "调用成功");
                    // An inactive record with a billTime has its billTime cleared. Further down,
                    // billing then restarts from the current time instead of from the old cursor.
                    if(!userPhysicsServer.getActive() && userPhysicsServer.getBillTime() != null) {
                        userPhysicsServer.setBillTime(null);
                        userPhysicsServer = userPhysicsServerManager.saveOrUpdate(userPhysicsServer);
                    }
                    // An expired resource is marked inactive and nothing is charged. This runs
                    // before the billTime checks, so an expired record is always deactivated even
                    // if it was already billed to expiry.
                    if ((System.currentTimeMillis() >= userPhysicsServer.getExpireTime().getTime())) {
                        userPhysicsServer.setActive(false);
                        userPhysicsServer = userPhysicsServerManager.saveOrUpdate(userPhysicsServer);
                        return;
                    }
                    // billTime at or past expiry means the package is already paid to its end.
                    if (userPhysicsServer.getBillTime() != null && (userPhysicsServer.getBillTime() >= userPhysicsServer.getExpireTime().getTime())) {
                        return;
                    }
                    // A billTime in the future means the paid period has not run out yet, so
                    // nothing is due.
                    if (userPhysicsServer.getBillTime() != null && (System.currentTimeMillis() < userPhysicsServer.getBillTime())) {
                        return;
                    }
                    PhysicsServer physicsServer = physicsServerManager.getById(userPhysicsServer.getAppServerId());
                    User targetUser = userManager.getById(userPhysicsServer.getUserId());
                    // The group is found through the user's group id, not through the resource.
                    Group targetGroup = groupManager.getById(targetUser.getGroupId());
                    if (userPhysicsServer.getBillTime() == null) {
                        userPhysicsServer.setBillTime(System.currentTimeMillis());
                    }

                    // Saving here persists a newly set billTime before pricing. The early returns
                    // further down then restore or keep that same start point.
                    userPhysicsServer = userPhysicsServerManager.saveOrUpdate(userPhysicsServer);
                    // the package is billed in one go up to its expiry time
                    DateTime startTime = new DateTime(userPhysicsServer.getBillTime());
                    DateTime endTime = new DateTime(userPhysicsServer.getExpireTime());
                    // Hours are kept at six decimals, rounded half-up. Example: 30 days =
                    // 2,592,000,000 ms / 3,600,000 = 720.000000 hours.
                    BigDecimal hours = BigDecimal.valueOf(endTime.getMillis() - startTime.getMillis()).divide(BigDecimal.valueOf(3600000), 6, BigDecimal.ROUND_HALF_UP);


                    boolean canAccount = true;

                    // The strategies are loaded once and used twice: in getServerModelPrice before
                    // the charge and in runStrategyPostAccount after it.
                    List<RunStrategy> runStrategies = strategyService.getRunStrategies(userPhysicsServer.getId(), "PRO08", "package");
                    BigDecimal price = parent.getServerModelPrice(userPhysicsServer, "default",
                            "package", runStrategies, "bill");
                    // A negative price comes from getServerModelPrice when no model or price row
                    // exists, or when a strategy made it negative.
                    if (price.doubleValue() < 0) {
                        logger.warn("物理机单价未配置，无法执行扣费！");
                        canAccount = false;
                        this.parent.reportPriceNotConfigedAsync(targetUser.getUsername(), "包年计费", "物理云工作站",
                                physicsServer.getHostName(), userPhysicsServer.getId());
                    }

                    if (!canAccount) {
                        // billTime is put back to this period's start, so the next run tries the
                        // same period again once a price exists.
                        userPhysicsServer.setBillTime(startTime.getMillis());
                        userPhysicsServer = userPhysicsServerManager.saveOrUpdate(userPhysicsServer);
                        return;
                    }


                    // The external order, if any, is only copied onto each bill row as its
                    // external order id.
                    ExternalOrder externalOrder = this.parent.getExternalOrder(userPhysicsServer);


                    // Becomes true as soon as the user account debit is saved. The catch block
                    // below uses it to decide where billTime goes.
                    boolean debited = false;
                    try {
                        // Full charge for the period before any shortening or coupon. Example: 10
                        // per hour * 720 hours = 7200.
                        BigDecimal money = price.multiply(hours);
                        Account targetUserAccount = this.parent.getUserAccount(targetUser.getId());
                        Account targetGroupAccount = this.parent.getUserAccount(targetGroup.getId());

                        // When the payer prefers arrears, the charge goes ahead whatever the
                        // balance is, and the period is never shortened.
                        Boolean preferArrearage = parent.getPreferArrearage(targetUser, targetGroup);

                        // when the available money does not cover the full period, shorten it to what can be paid
                        boolean accountOK = false;
                        if (preferArrearage) {
                            accountOK = true;
                        } else if (CloudUtils.isPublicCloudUser(targetUser)) {
                            // A positive balance is enough to allow the charge. How much of the
                            // period is charged is decided by the shortening step below.
                            if (targetUserAccount.getBalance() > 0) {
                                accountOK = true;
                            }
                            // Available money comes from the parent and is asked for with the
                            // "package" bill type. Only the comparison with money decides whether
                            // the period is shortened.
                            BigDecimal balanceAndCoupon = this.parent.getUserOrGroupAvaliableMoney(targetUserAccount, "package");
                            if (targetUserAccount.getBalance() > 0 && balanceAndCoupon.doubleValue() < money.doubleValue()) {
                                // The affordable hours are available money divided by the hourly
                                // price. Example: 150 available at price 10 gives 15.000000 hours,
                                // so newEndTime is start + 15*1000*3600 = start + 54,000,000 ms.
                                BigDecimal newHours = balanceAndCoupon.divide(price, 6, BigDecimal.ROUND_HALF_UP);
                                DateTime newEndTime = new DateTime(startTime.getMillis() + newHours.multiply(BigDecimal.valueOf(1000))
                                        .multiply(BigDecimal.valueOf(3600)).setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
                                endTime = newEndTime;
                                hours = newHours;
                                money = balanceAndCoupon;
                                // The user is told the new lock time and the original expiry. The
                                // month worker skips this notification when it shortens a period.
                                this.parent.reportLocktimeChangeAsync(targetUser, "包年计费", "物理云工作站", physicsServer.getHostName(),
                                        newEndTime.toString("yyyy-MM-dd HH:mm:ss"), new DateTime(userPhysicsServer.getExpireTime().getTime())
                                                .toString("yyyy-MM-dd HH:mm:ss"));
                            }
                        } else {
                            String accountType = "global";
                            // A group with no account type is given "global" and saved. After
                            // that, every group here has a type.
                            if (targetGroup.getAccountType() == null || targetGroup.getAccountType().isEmpty()) {
                                targetGroup.setAccountType(accountType);
                                targetGroup = groupManager.saveOrUpdate(targetGroup);
                            } else {
                                accountType = targetGroup.getAccountType();
                            }
                            // A "global" group is charged from the group account's funds. A
                            // "single" group is checked against the user's own account. Any other
                            // type passes neither check, so accountOK stays false unless arrears
                            // are preferred.
                            if (accountType.compareToIgnoreCase("global") == 0) {
                                if (targetGroupAccount.getBalance() > 0) {
                                    accountOK = true;
                                }
                                BigDecimal balanceAndCoupon = this.parent.getUserOrGroupAvaliableMoney(targetGroupAccount, "package");
                                if (targetGroupAccount.getBalance() > 0 && balanceAndCoupon.doubleValue() < money.doubleValue()) {
                                    BigDecimal newHours = balanceAndCoupon.divide(price, 6, BigDecimal.ROUND_HALF_UP);
                                    DateTime newEndTime = new DateTime(startTime.getMillis() + newHours.multiply(BigDecimal.valueOf(1000))
                                            .multiply(BigDecimal.valueOf(3600)).setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
                                    endTime = newEndTime;
                                    hours = newHours;
                                    money = balanceAndCoupon;
                                    this.parent.reportLocktimeChangeAsync(targetUser, "包年计费", "物理云工作站", physicsServer.getHostName(),
                                            newEndTime.toString("yyyy-MM-dd HH:mm:ss"), new DateTime(userPhysicsServer.getExpireTime().getTime())
                                                    .toString("yyyy-MM-dd HH:mm:ss"));
                                }
                            }
                            if (accountType.compareToIgnoreCase("single") == 0) {
                                if (targetUserAccount.getBalance() > 0) {
                                    accountOK = true;
                                }
                                BigDecimal balanceAndCoupon = this.parent.getUserOrGroupAvaliableMoney(targetUserAccount, "package");
                                if (targetUserAccount.getBalance() > 0 && balanceAndCoupon.doubleValue() < money.doubleValue()) {
                                    BigDecimal newHours = balanceAndCoupon.divide(price, 6, BigDecimal.ROUND_HALF_UP);
                                    DateTime newEndTime = new DateTime(startTime.getMillis() + newHours.multiply(BigDecimal.valueOf(1000))
                                            .multiply(BigDecimal.valueOf(3600)).setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
                                    endTime = newEndTime;
                                    hours = newHours;
                                    money = balanceAndCoupon;
                                    this.parent.reportLocktimeChangeAsync(targetUser, "包年计费", "物理云工作站", physicsServer.getHostName(),
                                            newEndTime.toString("yyyy-MM-dd HH:mm:ss"), new DateTime(userPhysicsServer.getExpireTime().getTime())
                                                    .toString("yyyy-MM-dd HH:mm:ss"));
                                }
                            }
                        }
                        // Coupon handling depends on isUserAccount. When true, the coupon is taken
                        // from the user's coupons. When false, it is taken from the group's
                        // coupons, and only on the group-side bill.
                        if (accountOK) {
                            BigDecimal newMoney;

                            boolean userAccount = this.parent.isUserAccount(targetUser, targetGroup);

                            BigDecimal couponMoney, source_couponMoney = null;
                            BigDecimal source_newMoney = null;

                            // couponMoney is the share that coupons cover and newMoney is the
                            // rest. Example: money 7200 at a coupon scale of 0.1 gives couponMoney
                            // 720 and newMoney 6480.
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

                            // The pre-coupon-run amounts are kept because runCoupon's result
                            // changes newMoney for the user side. The group side below starts
                            // again from these saved values.
                            source_couponMoney = couponMoney;
                            source_newMoney = newMoney;

                            // The user-side row shows the coupon-reduced amount when the user
                            // account is primary. Otherwise it shows the full amount.
                            WaterBills waterBills = parent.getWaterBills(targetGroup, targetUser, targetUser.getId(), userPhysicsServer, physicsServer,
                                    externalOrder, startTime, endTime, userAccount ? newMoney : money, price, "包年包月");

                            // runCoupon receives the draft bill. Its result is added back to
                            // newMoney, and the bill is rebuilt with the adjusted amount.
                            if (userAccount && parent.isCouponAvaliable(targetUser.getId(), "package")) {
                                BigDecimal result = couponService.runCoupon(targetUser.getId(), "package", couponMoney, waterBills);
                                newMoney = newMoney.add(result);
                                waterBills = parent.getWaterBills(targetGroup, targetUser, targetUser.getId(), userPhysicsServer, physicsServer,
                                        externalOrder, startTime, endTime, newMoney, price, "包年包月");
                            }
                            // The debit happens even when the balance is too small.
                            // preferArrearage, or a non-public user whose group pays, can take the
                            // user balance below zero here.
                            targetUserAccount.setBalance(BigDecimal.valueOf(targetUserAccount.getBalance()).subtract(newMoney).setScale(2, 4).doubleValue());
                            targetUserAccount = accountManager.saveOrUpdate(targetUserAccount);
                            // From this point a failure must not leave billTime at the start, or
                            // the next run would charge the user again for the same period.
                            debited = true;
                            waterBills.setBalance(targetUserAccount.getBalance());
                            waterBills = waterBillsManager.saveOrUpdate(waterBills);

                            // non-public users are charged on the group account as well
                            if (!CloudUtils.isPublicCloudUser(targetUser)) {
                                couponMoney = source_couponMoney;
                                newMoney = source_newMoney;

                                // The group-side row is charged to the group id. It shows the full
                                // amount when the user account is primary, otherwise the
                                // coupon-reduced amount.
                                waterBills = parent.getWaterBills(targetGroup, targetUser, targetGroup.getId(), userPhysicsServer, physicsServer,
                                        externalOrder, startTime, endTime, userAccount ? money : newMoney, price, "包年包月");
                                if (!userAccount && parent.isCouponAvaliable(targetGroup.getId(), "package")) {
                                    BigDecimal result = couponService.runCoupon(targetGroup.getId(), "package", couponMoney, waterBills);
                                    newMoney = newMoney.add(result);
                                    waterBills = parent.getWaterBills(targetGroup, targetUser, targetGroup.getId(), userPhysicsServer, physicsServer,
                                            externalOrder, startTime, endTime, newMoney, price, "包年包月");
                                }
                                // The group balance is reduced by newMoney. That value is
                                // source_newMoney, plus the group coupon result when the group's
                                // coupons apply.
                                targetGroupAccount.setBalance(BigDecimal.valueOf(targetGroupAccount.getBalance()).subtract(newMoney).setScale(2, 4).doubleValue());
                                targetGroupAccount = accountManager.saveOrUpdate(targetGroupAccount);
                                waterBills.setBalance(targetGroupAccount.getBalance());
                                waterBills = waterBillsManager.saveOrUpdate(waterBills);
                            }
                            // billTime and lockTime both move to the end of the charged period.
                            // For a shortened period this is before expiry, so a later run charges
                            // the rest.
                            userPhysicsServer.setLockTime(endTime.toDate());
                            userPhysicsServer.setBillTime(endTime.getMillis());
                            userPhysicsServer.setActive(true);
                            userPhysicsServer = userPhysicsServerManager.saveOrUpdate(userPhysicsServer);

                            // Income is recorded with the hours actually charged, so a shortened
                            // period commits the shortened hours.
                            this.parent.commitIncome(price, userPhysicsServer, "package", startTime, endTime, hours);
                            strategyService.runStrategyPostAccount(runStrategies, userPhysicsServer);
                        } else {
                            // Only the resource's user is notified of the failed charge, through
                            // the account.accountFail message.
                            List<User> reportUsers = new ArrayList<>();
                            reportUsers.add(targetUser);
                            MessageBuilder.MESSAGE("account.accountFail")
                                    .setTitleFormat()
                                    .setMessageFormat("物理云工作站" + "：" + physicsServer.getHostName())
                                    .report(reportUsers);
                            // billTime is reset to the start and the record marked inactive. On
                            // the next run, the inactive check clears billTime, so billing
                            // restarts from the time funds are found.
                            userPhysicsServer.setBillTime(startTime.getMillis());
                            userPhysicsServer.setActive(false);
                            userPhysicsServer = userPhysicsServerManager.saveOrUpdate(userPhysicsServer);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        // billTime is reset to the start so the next run retries the same period;
                        // once the user account is debited, it moves to the end instead.
                        userPhysicsServer.setBillTime(debited ? endTime.getMillis() : startTime.getMillis());
                        userPhysicsServer = userPhysicsServerManager.saveOrUpdate(userPhysicsServer);
                    }
                } catch (Exception e) {
                    // The outer catch covers the due checks and pricing. billTime is left as
                    // already saved.
                    e.printStackTrace();
                }
            } finally {
                // Counting down in finally means a runner that throws still releases the
                // dispatcher's latch.
                latch.countDown();
            }
        }

        /**
         * The runner keeps the record it was given and replaces it with each saveOrUpdate result,
         * so later steps see the saved state.
         */
        public PackageUserPhysicsServerAccountRunner(UserPhysicsServer userPhysicsServer, CountDownLatch latch, UserPhysicsServerAccount parent) {
            this.userPhysicsServer = userPhysicsServer;
            this.latch = latch;
            this.parent = parent;
        }

        /**
         * The no-argument constructor leaves every field null. run would then fail at
         * latch.countDown unless the setters were called first.
         */
        public PackageUserPhysicsServerAccountRunner() {

        }

        public UserPhysicsServer getUserPhysicsServer() {
            return userPhysicsServer;
        }

        public CountDownLatch getLatch() {
            return latch;
        }

        public UserPhysicsServerAccount getParent() {
            return parent;
        }

        public void setUserPhysicsServer(UserPhysicsServer userPhysicsServer) {
            this.userPhysicsServer = userPhysicsServer;
        }

        public void setLatch(CountDownLatch latch) {
            this.latch = latch;
        }

        public void setParent(UserPhysicsServerAccount parent) {
            this.parent = parent;
        }
    }

    /**
     * Scheduled pass for continuous monthly billing. It has the same dispatch shape as
     * packageAccounter but uses MonthUserPhysicsServerAccountRunner.
     */
    @Override
    public void monthAccounter() {
        logger.info("userPhysicsServer 连续包月计费服务启动中...");
        try {
            UserPhysicsServerManager userPhysicsServerManager = SpringContextHelper.getBean(UserPhysicsServerManager.class);
            // Selects master records that have billing started and bill type month.
            List<UserPhysicsServer> userPhysicsServers = userPhysicsServerManager.getByFilter("billType#EQUAL#month_&_startBill#EQUAL#true_&_master#EQUAL#true");
            List<UserPhysicsServer> newUserPhysicsServers = new ArrayList<>();
            for (UserPhysicsServer userPhysicsServer : userPhysicsServers) {
                newUserPhysicsServers.add(userPhysicsServer);
            }
            // Returns early on an empty list for the same reason as packageAccounter: a fixed pool
            // of size zero cannot be created.
            if (newUserPhysicsServers.size() == 0) {
                return;
            }


            // Latch and pool are sized as in packageAccounter: one count per record and at most
            // ten threads.
            final CountDownLatch latch = new CountDownLatch(newUserPhysicsServers.size());
            ExecutorService executorService = Executors.newFixedThreadPool(newUserPhysicsServers.size() > 10 ? 10 : newUserPhysicsServers.size());

            for (UserPhysicsServer userPhysicsServer : newUserPhysicsServers) {
                MonthUserPhysicsServerAccountRunner monthUserPhysicsServerAccountRunner =
                        new MonthUserPhysicsServerAccountRunner(userPhysicsServer, latch, this);
                executorService.submit(monthUserPhysicsServerAccountRunner);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Waits up to one minute per record, then shuts the pool down whether or not every
            // runner has finished.
            latch.await(newUserPhysicsServers.size(), TimeUnit.MINUTES);
            executorService.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("userPhysicsServer 连续包月计费服务出错：" + e.getMessage());
        }
        logger.info("userPhysicsServer 连续包月计费服务已结束...");
    }


    /**
     * Worker that charges one month record for one period ahead. It uses the same due checks, fund
     * checks, coupon handling and debits as the package runner, but with a capped period length.
     */
    public static class MonthUserPhysicsServerAccountRunner implements Runnable {
        /**
         * The logger is registered under the package runner's class, so month runner warnings
         * appear under that name.
         */
        public static Logger logger = LoggerFactory.getLogger(UserPhysicsServerAccount.PackageUserPhysicsServerAccountRunner.class);
        private UserPhysicsServer userPhysicsServer;
        private CountDownLatch latch;
        private UserPhysicsServerAccount parent;

        /**
         * Same order of steps as the package runner: due checks, pricing, fund check, coupons,
         * user debit, group debit, cursor advance and strategies. The latch is counted down in
         * finally.
         */
        @Override
        public void run() {
            UserPhysicsServerManager userPhysicsServerManager = SpringContextHelper.getBean(UserPhysicsServerManager.class);
            UserManager userManager = SpringContextHelper.getBean(UserManager.class);
            GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
            PhysicsServerManager physicsServerManager = SpringContextHelper.getBean(PhysicsServerManager.class);
            AccountManager accountManager = SpringContextHelper.getBean(AccountManager.class);
            WaterBillsManager waterBillsManager = SpringContextHelper.getBean(WaterBillsManager.class);
            StrategyService strategyService = SpringContextHelper.getBean(StrategyService.class);
            CouponService couponService = SpringContextHelper.getBean(CouponService.class);

            try {
                try {
                    this.parent.saveAcountLog(userPhysicsServer.getUserId(), userPhysicsServer.getTargetId(), userPhysicsServer.getId(), userPhysicsServer.getAppServerId(),
                            "物理云工作站", "连续包月", "调用成功");
                    // Clears billTime on an inactive record so billing restarts from now rather
                    // than from the last cursor.
                    if(!userPhysicsServer.getActive() && userPhysicsServer.getBillTime() != null) {
                        userPhysicsServer.setBillTime(null);
                        userPhysicsServer = userPhysicsServerManager.saveOrUpdate(userPhysicsServer);
                    }
                    // An expired record is deactivated and not charged.
                    if ((System.currentTimeMillis() >= userPhysicsServer.getExpireTime().getTime())) {
                        userPhysicsServer.setActive(false);
                        userPhysicsServer = userPhysicsServerManager.saveOrUpdate(userPhysicsServer);
                        return;
                    }
                    // No more months are charged once billTime has reached the expiry time.
                    if (userPhysicsServer.getBillTime() != null && (userPhysicsServer.getBillTime() >= userPhysicsServer.getExpireTime().getTime())) {
                        return;
                    }
                    // Not yet due while the current period has not elapsed.
                    if (userPhysicsServer.getBillTime() != null && (System.currentTimeMillis() < userPhysicsServer.getBillTime())) {
                        return;
                    }
                    PhysicsServer physicsServer = physicsServerManager.getById(userPhysicsServer.getAppServerId());
                    User targetUser = userManager.getById(userPhysicsServer.getUserId());
                    Group targetGroup = groupManager.getById(targetUser.getGroupId());
                    if (userPhysicsServer.getBillTime() == null) {
                        userPhysicsServer.setBillTime(System.currentTimeMillis());
                    }

                    // Persists a freshly set billTime before the period is computed, so the early
                    // exits below keep a consistent start.
                    userPhysicsServer = userPhysicsServerManager.saveOrUpdate(userPhysicsServer);
                    // one monthly period, capped at the expiry time
                    DateTime startTime = new DateTime(userPhysicsServer.getBillTime());
                    // Each period is 30 days plus a fixed 34,560,000 ms. The period end is then
                    // cut to the expiry time.
                    DateTime endTime = startTime.plusDays(30).plusMillis(34560000);
                    // Example: if expiry is 10 days after startTime, endTime becomes the expiry,
                    // and hours = 240.000000.
                    if (endTime.getMillis() > userPhysicsServer.getExpireTime().getTime()) {
                        endTime = new DateTime(userPhysicsServer.getExpireTime().getTime());
                    }
                    BigDecimal hours = BigDecimal.valueOf(endTime.getMillis() - startTime.getMillis()).divide(BigDecimal.valueOf(3600000), 6, BigDecimal.ROUND_HALF_UP);

                    boolean canAccount = true;
                    // Month strategies are loaded for product PRO08. They adjust the price here
                    // and run again after a successful charge.
                    List<RunStrategy> runStrategies = strategyService.getRunStrategies(userPhysicsServer.getId(), "PRO08", "month");
                    // Month pricing uses the CpuMprice and GpuMprice fields unless a positive
                    // price is already cached on the record.
                    BigDecimal price = parent.getServerModelPrice(userPhysicsServer, "default",
                            "month", runStrategies, "bill");
                    if (price.doubleValue() < 0) {
                        logger.warn("物理机单价未配置，无法执行扣费！");
                        canAccount = false;
                        this.parent.reportPriceNotConfigedAsync(targetUser.getUsername(), "连续包月计费", "物理云工作站",
                                physicsServer.getHostName(), userPhysicsServer.getId());
                    }
                    if (!canAccount) {
                        // On a missing price, billTime stays at this period's start, so the period
                        // is retried on the next run.
                        userPhysicsServer.setBillTime(startTime.getMillis());
                        userPhysicsServer = userPhysicsServerManager.saveOrUpdate(userPhysicsServer);
                        return;
                    }

                    ExternalOrder externalOrder = this.parent.getExternalOrder(userPhysicsServer);

                    boolean debited = false;
                    try {
                        // Full charge for the capped period at the hourly price. It may be cut
                        // below to the available money.
                        BigDecimal money = price.multiply(hours);
                        Account targetUserAccount = this.parent.getUserAccount(targetUser.getId());
                        Account targetGroupAccount = this.parent.getUserAccount(targetGroup.getId());

                        // Preferring arrears skips the fund checks and the period shortening.
                        Boolean preferArrearage = parent.getPreferArrearage(targetUser, targetGroup);

                        // when the available money does not cover the full period, shorten it to what can be paid
                        boolean accountOK = false;
                        if (preferArrearage) {
                            accountOK = true;
                        } else if (CloudUtils.isPublicCloudUser(targetUser)) {
                            if (targetUserAccount.getBalance() > 0) {
                                accountOK = true;
                            }
                            // Available money is asked for with the "month" bill type. Unlike the
                            // package runner, shortening here sends no lock-time notification.
                            BigDecimal balanceAndCoupon = this.parent.getUserOrGroupAvaliableMoney(targetUserAccount, "month");
                            if (targetUserAccount.getBalance() > 0 && balanceAndCoupon.doubleValue() < money.doubleValue()) {
                                // Example: 300 available at price 10 gives 30.000000 hours, so the
                                // period ends at startTime + 108,000,000 ms.
                                BigDecimal newHours = balanceAndCoupon.divide(price, 6, BigDecimal.ROUND_HALF_UP);
                                DateTime newEndTime = new DateTime(startTime.getMillis() + newHours.multiply(BigDecimal.valueOf(1000))
                                        .multiply(BigDecimal.valueOf(3600)).setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
                                endTime = newEndTime;
                                hours = newHours;
                                money = balanceAndCoupon;
                            }
                        } else {
                            String accountType = "global";
                            // A missing group account type defaults to "global" and is saved
                            // before it is used.
                            if (targetGroup.getAccountType() == null || targetGroup.getAccountType().isEmpty()) {
                                targetGroup.setAccountType(accountType);
                                targetGroup = groupManager.saveOrUpdate(targetGroup);
                            } else {
                                accountType = targetGroup.getAccountType();
                            }
                            if (accountType.compareToIgnoreCase("global") == 0) {
                                if (targetGroupAccount.getBalance() > 0) {
                                    accountOK = true;
                                }
                                BigDecimal balanceAndCoupon = this.parent.getUserOrGroupAvaliableMoney(targetGroupAccount, "month");
                                if (targetGroupAccount.getBalance() > 0 && balanceAndCoupon.doubleValue() < money.doubleValue()) {
                                    BigDecimal newHours = balanceAndCoupon.divide(price, 6, BigDecimal.ROUND_HALF_UP);
                                    DateTime newEndTime = new DateTime(startTime.getMillis() + newHours.multiply(BigDecimal.valueOf(1000))
                                            .multiply(BigDecimal.valueOf(3600)).setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
                                    endTime = newEndTime;
                                    hours = newHours;
                                    money = balanceAndCoupon;
                                }
                            }
                            if (accountType.compareToIgnoreCase("single") == 0) {
                                if (targetUserAccount.getBalance() > 0) {
                                    accountOK = true;
                                }
                                BigDecimal balanceAndCoupon = this.parent.getUserOrGroupAvaliableMoney(targetUserAccount, "month");
                                if (targetUserAccount.getBalance() > 0 && balanceAndCoupon.doubleValue() < money.doubleValue()) {
                                    BigDecimal newHours = balanceAndCoupon.divide(price, 6, BigDecimal.ROUND_HALF_UP);
                                    DateTime newEndTime = new DateTime(startTime.getMillis() + newHours.multiply(BigDecimal.valueOf(1000))
                                            .multiply(BigDecimal.valueOf(3600)).setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
                                    endTime = newEndTime;
                                    hours = newHours;
                                    money = balanceAndCoupon;
                                }
                            }
                        }
                        // Month coupons and debits follow the package runner exactly. Only the
                        // bill type key "month" and the bill label differ.
                        if (accountOK) {
                            BigDecimal newMoney;

                            boolean userAccount = this.parent.isUserAccount(targetUser, targetGroup);

                            BigDecimal couponMoney, source_couponMoney = null;
                            BigDecimal source_newMoney = null;

                            // The coupon source is the user when isUserAccount is true, otherwise
                            // the group. With no available coupon, couponMoney is zero and the
                            // full amount is charged.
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

                            WaterBills waterBills = parent.getWaterBills(targetGroup, targetUser, targetUser.getId(), userPhysicsServer, physicsServer,
                                    externalOrder, startTime, endTime, userAccount ? newMoney : money, price, "连续包月");

                            if (userAccount && parent.isCouponAvaliable(targetUser.getId(), "month")) {
                                BigDecimal result = couponService.runCoupon(targetUser.getId(), "month", couponMoney, waterBills);
                                newMoney = newMoney.add(result);
                                waterBills = parent.getWaterBills(targetGroup, targetUser, targetUser.getId(), userPhysicsServer, physicsServer,
                                        externalOrder, startTime, endTime, newMoney, price, "连续包月");
                            }

                            // The user balance is reduced by the coupon-adjusted amount and
                            // rounded half-up to two decimals.
                            targetUserAccount.setBalance(BigDecimal.valueOf(targetUserAccount.getBalance()).subtract(newMoney).setScale(2, 4).doubleValue());
                            targetUserAccount = accountManager.saveOrUpdate(targetUserAccount);
                            // Marks the user debit as done, so a failure after this moves billTime
                            // to the period end instead of retrying it.
                            debited = true;
                            waterBills.setBalance(targetUserAccount.getBalance());
                            waterBills = waterBillsManager.saveOrUpdate(waterBills);

                            // non-public users are charged on the group account as well
                            if (!CloudUtils.isPublicCloudUser(targetUser)) {
                                couponMoney = source_couponMoney;
                                newMoney = source_newMoney;

                                // The group row starts from the saved pre-run amounts, so the
                                // user-side coupon result does not carry over to the group charge.
                                waterBills = parent.getWaterBills(targetGroup, targetUser, targetGroup.getId(), userPhysicsServer, physicsServer,
                                        externalOrder, startTime, endTime, userAccount ? money : newMoney, price, "连续包月");
                                if (!userAccount && parent.isCouponAvaliable(targetGroup.getId(), "month")) {
                                    BigDecimal result = couponService.runCoupon(targetGroup.getId(), "month", couponMoney, waterBills);
                                    newMoney = newMoney.add(result);
                                    waterBills = parent.getWaterBills(targetGroup, targetUser, targetGroup.getId(), userPhysicsServer, physicsServer,
                                            externalOrder, startTime, endTime, newMoney, price, "连续包月");
                                }

                                // The group balance is reduced only for non-public users, after
                                // the group coupon adjustment.
                                targetGroupAccount.setBalance(BigDecimal.valueOf(targetGroupAccount.getBalance()).subtract(newMoney).setScale(2, 4).doubleValue());
                                targetGroupAccount = accountManager.saveOrUpdate(targetGroupAccount);
                                waterBills.setBalance(targetGroupAccount.getBalance());
                                waterBills = waterBillsManager.saveOrUpdate(waterBills);
                            }
                            // The next run finds billTime in the future and skips this record
                            // until the period has elapsed.
                            userPhysicsServer.setLockTime(endTime.toDate());
                            userPhysicsServer.setBillTime(endTime.getMillis());
                            userPhysicsServer.setActive(true);
                            userPhysicsServer = userPhysicsServerManager.saveOrUpdate(userPhysicsServer);

                            // Income is committed for the hours actually charged, which may be the
                            // capped or shortened hours.
                            this.parent.commitIncome(price, userPhysicsServer, "month", startTime, endTime, hours);
                            strategyService.runStrategyPostAccount(runStrategies, userPhysicsServer);
                        } else {
                            List<User> reportUsers = new ArrayList<>();
                            reportUsers.add(targetUser);
                            MessageBuilder.MESSAGE("account.accountFail")
                                    .setTitleFormat()
                                    .setMessageFormat("物理云工作站" + "：" + physicsServer.getHostName())
                                    .report(reportUsers);
                            // A failed fund check resets billTime to the start and deactivates the
                            // record. The next run then clears billTime through the inactive
                            // check.
                            userPhysicsServer.setBillTime(startTime.getMillis());
                            userPhysicsServer.setActive(false);
                            userPhysicsServer = userPhysicsServerManager.saveOrUpdate(userPhysicsServer);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        // billTime is reset to the start so the next run retries the same period;
                        // once the user account is debited, it moves to the end instead.
                        userPhysicsServer.setBillTime(debited ? endTime.getMillis() : startTime.getMillis());
                        userPhysicsServer = userPhysicsServerManager.saveOrUpdate(userPhysicsServer);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } finally {
                // The latch is released on every exit, including early returns and exceptions.
                latch.countDown();
            }
        }

        public MonthUserPhysicsServerAccountRunner(UserPhysicsServer userPhysicsServer, CountDownLatch latch, UserPhysicsServerAccount parent) {
            this.userPhysicsServer = userPhysicsServer;
            this.latch = latch;
            this.parent = parent;
        }

        public MonthUserPhysicsServerAccountRunner() {

        }

        public UserPhysicsServer getUserPhysicsServer() {
            return userPhysicsServer;
        }

        public CountDownLatch getLatch() {
            return latch;
        }

        public UserPhysicsServerAccount getParent() {
            return parent;
        }

        public void setUserPhysicsServer(UserPhysicsServer userPhysicsServer) {
            this.userPhysicsServer = userPhysicsServer;
        }

        public void setLatch(CountDownLatch latch) {
            this.latch = latch;
        }

        public void setParent(UserPhysicsServerAccount parent) {
            this.parent = parent;
        }
    }

    /**
     * Scheduled pass for demand billing. It uses the same dispatch shape as the other passes, with
     * DemandUserPhysicsServerAccountRunner.
     */
    @Override
    public void demandAccounter() {
        logger.info("UserPhysicsServer 按需计费服务启动中...");
        try {
            UserPhysicsServerManager userPhysicsServerManager = SpringContextHelper.getBean(UserPhysicsServerManager.class);
            // Selects master records that have billing started and bill type demand.
            List<UserPhysicsServer> userPhysicsServers = userPhysicsServerManager.getByFilter("billType#EQUAL#demand_&_startBill#EQUAL#true_&_master#EQUAL#true");
            List<UserPhysicsServer> newUserPhysicsServers = new ArrayList<>();
            for (UserPhysicsServer userPhysicsServer : userPhysicsServers) {
                newUserPhysicsServers.add(userPhysicsServer);
            }
            if (newUserPhysicsServers.size() == 0) {
                return;
            }

            final CountDownLatch latch = new CountDownLatch(newUserPhysicsServers.size());
            // The pool is at most ten threads, one per record below that.
            ExecutorService executorService = Executors.newFixedThreadPool(newUserPhysicsServers.size() > 10 ? 10 : newUserPhysicsServers.size());


            for (UserPhysicsServer userPhysicsServer : newUserPhysicsServers) {
                DemandUserPhysicsServerAccountRunner demandUserPhysicsServerAccountRunner =
                        new DemandUserPhysicsServerAccountRunner(userPhysicsServer, latch, this);
                executorService.submit(demandUserPhysicsServerAccountRunner);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Waits up to one minute per record before shutting the pool down.
            latch.await(newUserPhysicsServers.size(), TimeUnit.MINUTES);
            executorService.shutdown();

        } catch (Exception e) {
            e.printStackTrace();
            logger.error("UserPhysicsServer 按需计费服务出错：" + e.getMessage());
        }
        logger.info("UserPhysicsServer 按需计费服务已结束...");
    }

    /**
     * Worker that charges one demand record for recorded powered-on time, one clock hour per call.
     * When more than one past hour was pending, it calls itself again after a successful charge.
     */
    public static class DemandUserPhysicsServerAccountRunner implements Runnable {
        public static Logger logger = LoggerFactory.getLogger(DemandUserPhysicsServerAccountRunner.class);
        private UserPhysicsServer userPhysicsServer;
        private CountDownLatch latch;
        private UserPhysicsServerAccount parent;

        /**
         * singleRun catches Exception, so the countDown after it is reached unless an Error
         * escapes.
         */
        @Override
        public void run() {
            singleRun();
            latch.countDown();
        }

        /**
         * The period to charge comes from TimeRange rows at level 2 whose timerange is at or
         * before the current full hour. The earliest such hour is charged and its rows are marked
         * level 3, and billTime moves one hour past that period. A missing price, a failed fund
         * check or a failure after pricing all move billTime to the period end without retrying
         * the hour.
         */
        private void singleRun() {
            PhysicsServerManager physicsServerManager = SpringContextHelper.getBean(PhysicsServerManager.class);
            WaterBillsManager waterBillsManager = SpringContextHelper.getBean(WaterBillsManager.class);
            AccountManager accountManager = SpringContextHelper.getBean(AccountManager.class);
            GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
            UserManager userManager = SpringContextHelper.getBean(UserManager.class);
            UserPhysicsServerManager userPhysicsServerManager = SpringContextHelper.getBean(UserPhysicsServerManager.class);
            TimeRangeManager timeRangeManager = SpringContextHelper.getBean(TimeRangeManager.class);
            StrategyService strategyService = SpringContextHelper.getBean(StrategyService.class);
            CouponService couponService = SpringContextHelper.getBean(CouponService.class);

            try {

                this.parent.saveAcountLog(userPhysicsServer.getUserId(), userPhysicsServer.getTargetId(), userPhysicsServer.getId(), userPhysicsServer.getAppServerId(),
                        "物理云工作站", "按需计费", "调用成功");

                // An inactive record with a billTime has it cleared, so the due check below does
                // not skip it.
                if(!userPhysicsServer.getActive() && userPhysicsServer.getBillTime() != null) {
                    userPhysicsServer.setBillTime(null);
                    userPhysicsServer = userPhysicsServerManager.saveOrUpdate(userPhysicsServer);
                }
                // An expired record is deactivated and nothing more is charged.
                if ((System.currentTimeMillis() >= userPhysicsServer.getExpireTime().getTime())) {
                    userPhysicsServer.setActive(false);
                    userPhysicsServer = userPhysicsServerManager.saveOrUpdate(userPhysicsServer);
                    return;
                }

                if (userPhysicsServer.getBillTime() != null && (userPhysicsServer.getBillTime() >= userPhysicsServer.getExpireTime().getTime())) {
                    return;
                }

                // A billTime in the future means the next hour is not yet due.
                if (userPhysicsServer.getBillTime() != null && (System.currentTimeMillis() < userPhysicsServer.getBillTime())) {
                    return;
                }

                // current time truncated to the full hour
                DateTime currentTime = DateTime.parse(DateUtil.formatDate(new Date(), "yyyy-MM-dd HH") +
                                ":00:00",
                        DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
                // Example: at 14:37 the hour-truncated time is 14:00:00. Rows with timerange up to
                // and including that string are pending.
                String searchPeriod = DateUtil.formatDate(currentTime.toDate(), "yyyy-MM-dd HH:mm:ss");
                // The filter compares timerange with the formatted string. This works as a time
                // order because the yyyy-MM-dd HH:mm:ss format sorts the same way as the times it
                // encodes.
                List<TimeRange> timeRanges = timeRangeManager.getByFilter("userResourceId#EQUAL#" + userPhysicsServer.getId() + "_&_timerange#LE_OR_EQ#" + searchPeriod + "_&_level#EQUAL#2");
                DateTime startTime;
                DateTime endTime;
                // The next billing point after a period, one hour on.
                DateTime nextTime = currentTime.plusHours(1);
                // With no pending rows, there is nothing to charge. The record is marked active
                // and its cursor moved to the next full hour.
                if (timeRanges.size() == 0) {
                    userPhysicsServer.setLockTime(nextTime.toDate());
                    userPhysicsServer.setBillTime(nextTime.getMillis());
                    userPhysicsServer.setActive(true);
                    userPhysicsServer = userPhysicsServerManager.saveOrUpdate(userPhysicsServer);
                    return;
                }


                // Rows are grouped by their hour string, so each key is one billable hour and its
                // value is every time range recorded in it.
                Map<String, List<TimeRange>> timeRangeGroup = timeRanges.stream().collect(Collectors.groupingBy(TimeRange::getTimerange));

                // bill the earliest pending hour first; further hours are handled by recursion below
                DateTime periodTime = null;
                // retry is the number of distinct pending hours at the start of this call. It only
                // decides whether to recurse after a successful charge.
                int retry = timeRangeGroup.keySet().size();

                // The map keys are unordered, so the earliest hour is found by parsing and
                // comparing each key. Example: keys 13:00 and 12:00 give periodTime 12:00.
                for (String date : timeRangeGroup.keySet()) {
                    if (periodTime == null) {
                        periodTime = DateTime.parse(date, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
                    } else {
                        if (periodTime.isAfter(DateTime.parse(date, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")))) {
                            periodTime = DateTime.parse(date, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
                        }
                    }
                }

                // Only the rows of the chosen hour are charged and later marked settled. Rows of
                // other hours stay at level 2 for the recursion or the next run.
                timeRanges = timeRangeGroup.get(periodTime.toString(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")));

                // The hour labelled by periodTime is billed as the hour ending at it. Example:
                // periodTime 13:00 gives a start of 12:00, an end of 13:00 and a nextTime of
                // 14:00.
                startTime = periodTime.minusHours(1);
                endTime = periodTime;

                nextTime = periodTime.plusHours(1);


                PhysicsServer physicsServer = physicsServerManager.getById(userPhysicsServer.getAppServerId());
                User targetUser = userManager.getById(userPhysicsServer.getUserId());
                Group targetGroup = groupManager.getById(targetUser.getGroupId());
                // Hours are the sum of the recorded ranges, not the full clock hour. Example:
                // ranges of 1,800,000 ms and 900,000 ms give 0.500000 + 0.250000 = 0.750000 hours.
                BigDecimal hours = BigDecimal.valueOf(0.0);

                // The remark collects each range as start~end; and is appended to both bill rows.
                String remark = "开机时段：";
                for (TimeRange timeRange : timeRanges) {
                    // Zero-length ranges are skipped, so they add no hours and no remark entry.
                    // getStartTime and getEndTime are compared with ==, which compares values only
                    // if they are primitives.
                    if (timeRange.getStartTime() == timeRange.getEndTime()) {
                        continue;
                    }
                    hours = hours.add(BigDecimal.valueOf(timeRange.getEndTime() - timeRange.getStartTime())
                            .divide(BigDecimal.valueOf(3600000), 6, BigDecimal.ROUND_HALF_UP));
                    remark += DateUtil.formatDate(new Date(timeRange.getStartTime()), "yyyy-MM-dd HH:mm:ss") + "~" +
                            DateUtil.formatDate(new Date(timeRange.getEndTime()), "yyyy-MM-dd HH:mm:ss") + ";";
                }

                boolean canAccount = true;
                List<RunStrategy> runStrategies = strategyService.getRunStrategies(userPhysicsServer.getId(), "PRO08", "demand");

                // Demand pricing uses the CpuDprice and GpuDprice fields unless a positive price
                // is already cached on the record.
                BigDecimal price = parent.getServerModelPrice(userPhysicsServer, "default",
                        "demand", runStrategies, "bill");

                if (price.doubleValue() < 0) {
                    logger.warn("物理机单价未配置，无法执行扣费！");
                    canAccount = false;
                    this.parent.reportPriceNotConfigedAsync(targetUser.getUsername(), "按需计费", "物理云工作站",
                            physicsServer.getHostName(), userPhysicsServer.getId());
                }

                if (!canAccount) {
                    // With no price, billTime moves to the period end. The next run then compares
                    // billTime with the current time to decide whether it is due.
                    userPhysicsServer.setBillTime(endTime.getMillis());
                    userPhysicsServer = userPhysicsServerManager.saveOrUpdate(userPhysicsServer);
                    return;
                }


                ExternalOrder externalOrder = this.parent.getExternalOrder(userPhysicsServer);

                try {
                    // Charge for the hour is the hourly price times the powered-on hours. Example:
                    // 10 * 0.75 = 7.5.
                    BigDecimal money = price.multiply(hours);
                    Account targetUserAccount = this.parent.getUserAccount(targetUser.getId());
                    Account targetGroupAccount = this.parent.getUserAccount(targetGroup.getId());
                    Boolean preferArrearage = parent.getPreferArrearage(targetUser, targetGroup);

                    boolean accountOK = false;
                    if (preferArrearage) {
                        accountOK = true;
                    } else if (CloudUtils.isPublicCloudUser(targetUser)) {
                        // Demand charges are never shortened. A public user needs a balance at
                        // least equal to the charge, and the check is >=.
                        if (targetUserAccount.getBalance() > 0 && targetUserAccount.getBalance() >= money.doubleValue()) {
                            accountOK = true;
                        }
                    } else {
                        // A missing group account type defaults to "global" and is saved.
                        String accountType = "global";
                        if (targetGroup.getAccountType() == null || targetGroup.getAccountType().isEmpty()) {
                            targetGroup.setAccountType(accountType);
                            targetGroup = groupManager.saveOrUpdate(targetGroup);
                        } else {
                            accountType = targetGroup.getAccountType();
                        }
                        if (accountType.compareToIgnoreCase("global") == 0) {
                            // For groups the check uses a strict >, so a group balance exactly
                            // equal to the charge does not allow it.
                            if (targetGroupAccount.getBalance() > 0 && targetGroupAccount.getBalance() > money.doubleValue()) {
                                accountOK = true;
                            }
                        }
                        if (accountType.compareToIgnoreCase("single") == 0) {
                            // A "single" group checks the user's own balance, also with a strict
                            // >.
                            if (targetUserAccount.getBalance() > 0 && targetUserAccount.getBalance() > money.doubleValue()) {
                                accountOK = true;
                            }
                        }
                    }
                    // The coupon and debit flow matches the package and month runners, with bill
                    // type key "demand".
                    if (accountOK) {
                        BigDecimal newMoney;

                        boolean userAccount = this.parent.isUserAccount(targetUser, targetGroup);

                        BigDecimal couponMoney, source_couponMoney = null;
                        BigDecimal source_newMoney = null;

                        // The coupon share is money times the coupon scale of the payer chosen by
                        // isUserAccount. Example: 7.5 at scale 0.2 gives couponMoney 1.5 and
                        // newMoney 6.0.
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

                        // The bill covers the clock hour startTime..endTime even when the
                        // powered-on time is shorter.
                        WaterBills waterBills = parent.getWaterBills(targetGroup, targetUser, targetUser.getId(), userPhysicsServer, physicsServer,
                                externalOrder, startTime, endTime, userAccount ? newMoney : money, price, "按需计费");


                        // After runCoupon, its result is added back to newMoney and the user-side
                        // bill is rebuilt with that amount.
                        if (userAccount && parent.isCouponAvaliable(targetUser.getId(), "demand")) {
                            BigDecimal result = couponService.runCoupon(targetUser.getId(), "demand", couponMoney, waterBills);
                            newMoney = newMoney.add(result);
                            waterBills = parent.getWaterBills(targetGroup, targetUser, targetUser.getId(), userPhysicsServer, physicsServer,
                                    externalOrder, startTime, endTime, newMoney, price, "按需计费");
                        }

                        // The user balance is reduced by the coupon-adjusted amount and rounded
                        // half-up to two decimals.
                        targetUserAccount.setBalance(BigDecimal.valueOf(targetUserAccount.getBalance()).subtract(newMoney).setScale(2, 4).doubleValue());
                        targetUserAccount = accountManager.saveOrUpdate(targetUserAccount);


                        // The remark is appended after the bill is built, because getWaterBills
                        // writes only the bill type and unit price into it.
                        waterBills.setRemark(waterBills.getRemark() + ", " + remark);
                        waterBills.setBalance(targetUserAccount.getBalance());
                        waterBills = waterBillsManager.saveOrUpdate(waterBills);

                        // non-public users are charged on the group account as well
                        if (!CloudUtils.isPublicCloudUser(targetUser)) {
                            couponMoney = source_couponMoney;
                            newMoney = source_newMoney;

                            // The group-side row starts from the pre-run amounts saved above. It
                            // shows the full amount when the user account is primary.
                            waterBills = parent.getWaterBills(targetGroup, targetUser, targetGroup.getId(), userPhysicsServer, physicsServer,
                                    externalOrder, startTime, endTime, userAccount ? money : newMoney, price, "按需计费");
                            if (!userAccount && parent.isCouponAvaliable(targetGroup.getId(), "demand")) {
                                BigDecimal result = couponService.runCoupon(targetGroup.getId(), "demand", couponMoney, waterBills);
                                newMoney = newMoney.add(result);
                                waterBills = parent.getWaterBills(targetGroup, targetUser, targetGroup.getId(), userPhysicsServer, physicsServer,
                                        externalOrder, startTime, endTime, newMoney, price, "按需计费");
                            }
                            // Adds the powered-on ranges to the group-side bill as well.
                            waterBills.setRemark(waterBills.getRemark() + ", " + remark);

                            // The group balance is reduced by the group-side amount after its
                            // coupon adjustment.
                            targetGroupAccount.setBalance(BigDecimal.valueOf(targetGroupAccount.getBalance()).subtract(newMoney).setScale(2, 4).doubleValue());
                            targetGroupAccount = accountManager.saveOrUpdate(targetGroupAccount);
                            waterBills.setBalance(targetGroupAccount.getBalance());
                            waterBills = waterBillsManager.saveOrUpdate(waterBills);
                        }
                        // After a charge, the cursor moves one hour past the charged period, not
                        // to the current time.
                        userPhysicsServer.setLockTime(nextTime.toDate());
                        userPhysicsServer.setBillTime(nextTime.getMillis());
                        userPhysicsServer.setActive(true);
                        userPhysicsServer = userPhysicsServerManager.saveOrUpdate(userPhysicsServer);
                        // mark the billed time ranges as settled
                        for (TimeRange timeRange : timeRanges) {
                            // Level 3 removes these rows from the level-2 filter, so a later call
                            // does not charge this hour again.
                            timeRange.setLevel(3);
                            timeRange = timeRangeManager.saveOrUpdate(timeRange);
                        }

                        // Income is committed for the powered-on hours of this period, not for the
                        // full clock hour.
                        this.parent.commitIncome(price, userPhysicsServer, "demand", startTime, endTime, hours);
                        strategyService.runStrategyPostAccount(runStrategies, userPhysicsServer);

                        // When more than one hour was pending, the method calls itself to charge
                        // the next earliest hour. Each call repeats the due checks against the
                        // billTime just saved.
                        if (retry > 1) {
                            singleRun();
                        }
                    } else {
                        // Only the resource's user receives the failed-charge message.
                        List<User> reportUsers = new ArrayList<>();
                        reportUsers.add(targetUser);
                        MessageBuilder.MESSAGE("account.accountFail")
                                .setTitleFormat()
                                .setMessageFormat("物理云工作站" + "：" + physicsServer.getHostName())
                                .report(reportUsers);
                        // After a failed fund check, billTime moves to the period end and the
                        // record is deactivated. The inactive check on the next run then clears
                        // billTime.
                        userPhysicsServer.setBillTime(endTime.getMillis());
                        userPhysicsServer.setActive(false);
                        userPhysicsServer = userPhysicsServerManager.saveOrUpdate(userPhysicsServer);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Unlike the package and month runners, a failure here moves billTime to the
                    // period end whether or not any debit has been saved.
                    userPhysicsServer.setBillTime(endTime.getMillis());
                    userPhysicsServer = userPhysicsServerManager.saveOrUpdate(userPhysicsServer);
                }
            } catch (Exception e) {
                // Errors in the due checks or pricing are only printed. run still counts down the
                // latch.
                e.printStackTrace();
            }
        }

        /**
         * The runner keeps the record it was given and replaces it with each saveOrUpdate result.
         * The recursive singleRun calls therefore see the updated billTime and state.
         */
        public DemandUserPhysicsServerAccountRunner(UserPhysicsServer userPhysicsServer, CountDownLatch latch, UserPhysicsServerAccount parent) {
            this.userPhysicsServer = userPhysicsServer;
            this.latch = latch;
            this.parent = parent;
        }

        /**
         * The no-argument constructor leaves the fields null. The setters must be used before run.
         */
        public DemandUserPhysicsServerAccountRunner() {

        }

        public UserPhysicsServer getUserPhysicsServer() {
            return userPhysicsServer;
        }

        public CountDownLatch getLatch() {
            return latch;
        }

        public UserPhysicsServerAccount getParent() {
            return parent;
        }

        public void setUserPhysicsServer(UserPhysicsServer userPhysicsServer) {
            this.userPhysicsServer = userPhysicsServer;
        }

        public void setLatch(CountDownLatch latch) {
            this.latch = latch;
        }

        public void setParent(UserPhysicsServerAccount parent) {
            this.parent = parent;
        }
    }

    /**
     * Runs the package runner for one record by id on a single-thread pool and waits at most one
     * minute for it.
     */
    @Override
    public void packageAccounter(String userResourceId) {
        logger.info("UserPhysicsServer 包年包月计费服务启动中...");
        try {
            UserPhysicsServerManager userPhysicsServerManager = SpringContextHelper.getBean(UserPhysicsServerManager.class);
            // The record is passed to the runner as loaded. A null from getById would surface as
            // an exception inside the runner, which the runner's catch blocks print.
            UserPhysicsServer userPhysicsServer = userPhysicsServerManager.getById(userResourceId);

            // The latch is sized to one, for the single runner submitted below.
            final CountDownLatch latch = new CountDownLatch(1);
            ExecutorService executorService = Executors.newFixedThreadPool(1);

            PackageUserPhysicsServerAccountRunner packageUserVmAccountRunner = new PackageUserPhysicsServerAccountRunner(userPhysicsServer, latch, this);
            executorService.submit(packageUserVmAccountRunner);

            // If the charge takes longer than a minute, this returns and logs completion while the
            // runner keeps going on the pool thread.
            latch.await(1, TimeUnit.MINUTES);
            executorService.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("UserPhysicsServer 包年包月计费服务出错：" + e.getMessage());
        }
        logger.info("UserPhysicsServer 包年包月计费服务已结束...");
    }

    /**
     * Runs the month runner for one record by id and waits up to one minute, as the package
     * overload does.
     */
    @Override
    public void monthAccounter(String userResourceId) {
        logger.info("UserPhysicsServer 连续包月计费服务启动中...");
        try {
            UserPhysicsServerManager userPhysicsServerManager = SpringContextHelper.getBean(UserPhysicsServerManager.class);
            UserPhysicsServer userPhysicsServer = userPhysicsServerManager.getById(userResourceId);

            final CountDownLatch latch = new CountDownLatch(1);
            ExecutorService executorService = Executors.newFixedThreadPool(1);

            // The local variable name does not match its type; the object is the month runner.
            MonthUserPhysicsServerAccountRunner packageUserVmAccountRunner = new MonthUserPhysicsServerAccountRunner(userPhysicsServer, latch, this);
            executorService.submit(packageUserVmAccountRunner);

            latch.await(1, TimeUnit.MINUTES);
            executorService.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("UserPhysicsServer 连续包月计费服务出错：" + e.getMessage());
        }
        logger.info("UserPhysicsServer 连续包月计费服务已结束...");
    }

    /**
     * Runs the demand runner for one record by id. The runner's recursion can charge several
     * pending hours within this one call.
     */
    @Override
    public void demandAccounter(String userResourceId) {
        logger.info("UserPhysicsServer 按需计费服务启动中...");
        try {
            UserPhysicsServerManager userPhysicsServerManager = SpringContextHelper.getBean(UserPhysicsServerManager.class);
            UserPhysicsServer userPhysicsServer = userPhysicsServerManager.getById(userResourceId);

            final CountDownLatch latch = new CountDownLatch(1);
            ExecutorService executorService = Executors.newFixedThreadPool(1);

            DemandUserPhysicsServerAccountRunner packageUserVmAccountRunner = new DemandUserPhysicsServerAccountRunner(userPhysicsServer, latch, this);
            executorService.submit(packageUserVmAccountRunner);

            // The one-minute wait covers all recursive hours charged by the runner.
            latch.await(1, TimeUnit.MINUTES);

            executorService.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("UserPhysicsServer 按需计费服务出错：" + e.getMessage());
        }
        logger.info("UserPhysicsServer 按需计费服务已结束...");
    }
}

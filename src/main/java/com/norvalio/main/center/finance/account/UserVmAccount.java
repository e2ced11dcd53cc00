/*
 * Charges shared cloud workstation (UserVm) records in three modes: package (the whole span up to
 * expiry at once), month (one 30.4-day slice per run) and demand (hourly, from recorded power-on
 * time ranges). Each batch entry point loads the records for its mode that have startBill set,
 * runs one runner per record on a pool of at most ten threads and waits on a latch they share; the
 * overloads that take an id do the same for a single record. Each runner follows the same path:
 * gate on active state, expiry and bill time; get the unit price through getVmTemplatePrice, which
 * also applies the run strategies; decide whether the balance allows the charge; split off any
 * coupon share; debit the user account and write a WaterBills row; for users outside the public
 * cloud, repeat against the group account; then move billTime and lockTime forward, commit income
 * and run the post-account strategies. The billTime stored on UserVm marks where the next charge
 * starts, and every early return depends on it.
 */
package com.norvalio.main.center.finance.account;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.account.Account;
import com.norvalio.main.api.model.billing.account.WaterBills;
import com.norvalio.main.api.model.billing.monitor.Accounter;
import com.norvalio.main.api.model.billing.monitor.TimeRange;
import com.norvalio.main.api.model.billing.price.VirtualMachineModelPrice;
import com.norvalio.main.api.model.billing.strategy.RunStrategy;
import com.norvalio.main.api.model.billing.strategy.StrategyPayload;
import com.norvalio.main.api.model.console.VirtualMachine;
import com.norvalio.main.api.model.console.VirtualMachineModel;
import com.norvalio.main.api.model.external.ExternalOrder;
import com.norvalio.main.api.model.resource.UserAppLicense;
import com.norvalio.main.api.model.resource.UserBind;
import com.norvalio.main.api.model.resource.UserLocalDisk;
import com.norvalio.main.api.model.resource.UserVm;
import com.norvalio.main.center.finance.CouponService;
import com.norvalio.main.center.strategy.StrategyService;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.billing.AccountManager;
import com.norvalio.main.module.billing.WaterBillsManager;
import com.norvalio.main.module.billing.monitor.TimeRangeManager;
import com.norvalio.main.module.billing.price.VirtualMachineModelPriceManager;
import com.norvalio.main.module.console.VirtualMachineManager;
import com.norvalio.main.module.console.VirtualMachineModelManager;
import com.norvalio.main.module.resource.UserBindManager;
import com.norvalio.main.module.resource.UserLocalDiskManager;
import com.norvalio.main.module.resource.UserVmManager;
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
 * Accounter: 共享云工作站计费调度器
 */
public class UserVmAccount extends Accounter {

    public static final String RES_TYPE_USERVM = "userVm";
    private Logger logger = LoggerFactory.getLogger(UserVmAccount.class);

    /**
     * 获取虚拟机模板费用
     */
    public BigDecimal getVmTemplatePrice(UserVm userVm, String groupId, String billType, List<RunStrategy> runStrategies, String getSource) {
        // Returns the per-hour price for one workstation. Manager beans come from the Spring
        // context on each call. The result is either the price cached on the UserVm or a price
        // computed from the template's core counts and the price row for the given group. The
        // StrategyPayload target price is what the caller receives, so the amount a runner charges
        // can differ from the price stored on the record.
        VirtualMachineModelManager vmTemplateManager = SpringContextHelper.getBean(VirtualMachineModelManager.class);
        VirtualMachineModelPriceManager vmPriceManager = SpringContextHelper.getBean(VirtualMachineModelPriceManager.class);
        VirtualMachineManager virtualMachineManager = SpringContextHelper.getBean(VirtualMachineManager.class);
        UserVmManager userVmManager = SpringContextHelper.getBean(UserVmManager.class);
        // The template that holds the core counts is reached through the VirtualMachine's
        // templateId, not through the UserVm itself.
        VirtualMachine virtualMachine = virtualMachineManager.getById(userVm.getVmId());
        StrategyService strategyService = SpringContextHelper.getBean(StrategyService.class);
        // -1 is the sentinel for "no usable price". It stays -1 when the template is missing, when
        // no price row exists or when billType matches no case. Every runner treats a negative
        // price as unconfigured and charges nothing.
        BigDecimal instancePrice = BigDecimal.valueOf(-1.0);
        // For any getSource other than "billTypeChange" (compared without regard to case), a
        // positive stored price is reused without querying the template. A null or non-positive
        // stored price forces a fresh lookup. A bill type change always recomputes, because the
        // cached price belongs to the old mode.
        if (getSource.compareToIgnoreCase("billTypeChange") != 0 && userVm.getPrice() != null && userVm.getPrice() > 0) {
            //工作站已经记录的单价
            instancePrice = BigDecimal.valueOf(userVm.getPrice());
        } else {
            //查询单价
            List<VirtualMachineModel> vmTemplates = new ArrayList<>();
            if (virtualMachine.getTemplateId() != null) {
                // Filters use the form field#EQUAL#value. When templateId is null the list stays
                // empty and the warning below is logged.
                vmTemplates = vmTemplateManager.getByFilter("id#EQUAL#" + virtualMachine.getTemplateId());
            }
            if (vmTemplates.size() == 0) {
                logger.warn("{} 未发现关联的模板，无法执行扣费！", virtualMachine.getName());
            } else {
                // Only the first matching template is used, even if the filter returns more than
                // one.
                VirtualMachineModel vmTemplate = vmTemplates.get(0);
                VirtualMachineModelPrice target = null;
                // The two conditions are joined with "_&_", so the row must match both the model
                // id and the group. The runners in this class always pass "default" as the group.
                List<VirtualMachineModelPrice> vmPrices = vmPriceManager.getByFilter("virtualMachineModelId#EQUAL#" + vmTemplate.getId() + "_&_groupId#EQUAL#" + groupId);
                if (vmPrices.size() == 0) {
                    // When no price row exists for this model and group, one is saved with every
                    // price set to -1, so the model and group pair now has a stored row.
                    // instancePrice is still -1, so this call yields no charge.
                    VirtualMachineModelPrice vmPrice = new VirtualMachineModelPrice();
                    vmPrice.setCpuPrice(-1.0);
                    vmPrice.setGpuPrice(-1.0);
                    vmPrice.setCpuDprice(-1.0);
                    vmPrice.setGpuDprice(-1.0);
                    vmPrice.setCpuMprice(-1.0);
                    vmPrice.setGpuMprice(-1.0);
                    vmPrice.setGroupId(groupId);
                    vmPrice.setVirtualMachineModelId(vmTemplate.getId());
                    vmPrice = vmPriceManager.saveOrUpdate(vmPrice);
                } else {
                    target = vmPrices.get(0);
                    // The hourly price is cores times the per-core price plus GPUs times the
                    // per-GPU price. For example, 8 cores at 0.5 plus 2 GPUs at 3.0 gives 4.0 +
                    // 6.0 = 10.0. demand reads the *Dprice fields, package the plain *Price fields
                    // and month the *Mprice fields.
                    BigDecimal cpuCore = BigDecimal.valueOf(vmTemplate.getCpuCore());
                    BigDecimal gpuCore = BigDecimal.valueOf(vmTemplate.getGpuNum());
                    switch (billType) {
                        case "demand":
                            instancePrice = cpuCore.multiply(BigDecimal.valueOf(target.getCpuDprice())).add(gpuCore.multiply(BigDecimal.valueOf(target.getGpuDprice())));
                            break;
                        case "package":
                            instancePrice = cpuCore.multiply(BigDecimal.valueOf(target.getCpuPrice())).add(gpuCore.multiply(BigDecimal.valueOf(target.getGpuPrice())));
                            break;
                        case "month":
                            instancePrice = cpuCore.multiply(BigDecimal.valueOf(target.getCpuMprice())).add(gpuCore.multiply(BigDecimal.valueOf(target.getGpuMprice())));
                            break;
                        // Any other billType string leaves instancePrice at -1, which callers
                        // later read as unconfigured.
                        default:
                            //未发现有效收费模式，无法执行扣费
                            break;
                    }
                }
            }
            //保存模板价格到数据库
            if (instancePrice.doubleValue() > 0) {
                // Only a positive price is cached, so the -1 sentinel is never written to the
                // record. The next "bill" call then takes the cached branch above.
                userVm.setPrice(instancePrice.doubleValue());
                userVm = userVmManager.saveOrUpdate(userVm);
            }
        }
        // A stored discount of 0 is changed to 1.0 and saved. Without this, the discount step
        // below would turn a valid price into 0.
        if (userVm.getDiscount() == 0) {
            userVm.setDiscount(1.0);
            userVm = userVmManager.saveOrUpdate(userVm);
        }
        // Only on a bill type change is the fresh price multiplied by the discount, e.g. 5.0 × 0.8
        // = 4.0. The discounted price then replaces the one cached just above.
        if (instancePrice.doubleValue() > 0 && getSource.compareToIgnoreCase("billTypeChange") == 0) {
            //计费方式变更且有效单价可收费时，由于UserVm实体中的单价已刷新，此处需要根据折扣重新刷新单价
            instancePrice = instancePrice.multiply(BigDecimal.valueOf(userVm.getDiscount()));
            userVm.setPrice(instancePrice.doubleValue());
            userVm = userVmManager.saveOrUpdate(userVm);
        }
        // Source and target start with the same price. runStrategyPreAccount receives the payload
        // together with the record, and the target price of the payload it returns is the value
        // given back to the runner.
        StrategyPayload payload = new StrategyPayload();
        payload.setSourcePrice(instancePrice);
        payload.setTargetPrice(instancePrice);
        payload = strategyService.runStrategyPreAccount(runStrategies, payload, userVm);
        return payload.getTargetPrice();
    }

    /**
     * 获取工作站交易账单
     */
    private WaterBills getWaterBills(Group targetGroup, User targetUser, String targetId, UserVm userVm, VirtualMachine virtualMachine, ExternalOrder externalOrder, DateTime startTime, DateTime endTime, BigDecimal money, BigDecimal price, String billType) {
        // Builds an unsaved spend row for one charge. Callers fill in the balance afterwards and
        // persist it through WaterBillsManager; this method saves nothing.
        WaterBills waterBills = new WaterBills();
        waterBills.setGroupName(targetGroup.getName());
        waterBills.setUserName(targetUser.getUsername());
        waterBills.setProductCode("PRO03");
        waterBills.setProductName("共享云工作站");
        waterBills.setProductType("共享云工作站");
        waterBills.setUserResourceId(userVm.getId());
        waterBills.setResourceId(userVm.getVmId());
        // userId is taken from targetId, not from targetUser. Callers pass either the user id or
        // the group id, so the same builder produces both the user-side and the group-side ledger
        // rows.
        waterBills.setUserId(targetId);
        waterBills.setResourceName("共享云工作站：" + virtualMachine.getName());
        waterBills.setExternalOrderId(externalOrder == null ? null : externalOrder.getId());
        waterBills.setCtype("spend");
        // The period is the month in which the span starts. A span that runs from the end of one
        // month into the next is booked entirely to the first month.
        waterBills.setPeriod(DateUtil.formatDate(startTime.toDate(), "yyyy-MM"));
        waterBills.setBillType(billType);
        waterBills.setTimerange(DateUtil.formatDate(startTime.toDate(), "yyyy-MM-dd HH:mm:ss") + " 到 " + DateUtil.formatDate(endTime.toDate(), "yyyy-MM-dd HH:mm:ss"));
        // The amount is rounded to two places with HALF_UP, e.g. 12.345 becomes 12.35. The account
        // debit is rounded separately by each caller, so the row amount and the balance change are
        // each rounded on their own.
        waterBills.setMoney(money.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
        waterBills.setDescri("共享云工作站：" + virtualMachine.getName());
        // The remark shows the bill label and the unit price rounded to two places, e.g. a price
        // of 7.456 appears as 7.46 per hour.
        waterBills.setRemark(billType + "，结算单价：" + price.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "元/每小时");
        waterBills.setCreateTime(new Date());
        return waterBills;
    }

    /**
     * 获取磁盘计费绑定
     */
    private List<UserLocalDisk> getLinkedLocalDisk(String parentResourceId) {
        UserLocalDiskManager userLocalDiskManager = SpringContextHelper.getBean(UserLocalDiskManager.class);
        // Returns local disks whose parentResourceId equals the given id and whose link flag is
        // true; the query string uses the same "_&_" join as the price lookup.
        return userLocalDiskManager.getByFilter("parentResourceId#EQUAL#" + parentResourceId + "_&_link#EQUAL#true");
    }

    /**
     * 获取IP计费绑定
     */
    private List<UserBind> getLinkedBind(String parentResourceId) {
        UserBindManager userBindManager = SpringContextHelper.getBean(UserBindManager.class);
        // Same filter as the disk lookup, applied to IP bindings.
        return userBindManager.getByFilter("parentResourceId#EQUAL#" + parentResourceId + "_&_link#EQUAL#true");
    }

    /**
     * 获取License计费绑定
     */
    private List<UserAppLicense> getLinkedAppLicense(String parentResourceId) {
        //暂不返回内容
        return new ArrayList<UserAppLicense>();
    }


    @Override
    public void packageAccounter() {
        logger.info("UserVm 包年包月计费服务启动中...");
        try {
            UserVmManager userVmManager = SpringContextHelper.getBean(UserVmManager.class);
            // Only records in package mode with startBill true are charged. Records whose
            // startBill is false are never loaded here.
            List<UserVm> userVms = userVmManager.getByFilter("billType#EQUAL#package_&_startBill#EQUAL#true");
            List<UserVm> newUserVms = new ArrayList<>();
            for (UserVm userVm : userVms) {
                newUserVms.add(userVm);
            }
            // Returning early also avoids creating a fixed pool of zero threads, which the JDK
            // rejects.
            if (newUserVms.size() == 0) {
                return;
            }
            // The latch counts every record, and the pool is capped at ten threads. For example,
            // 25 records give a latch of 25 and a pool of 10, so later runners queue until a
            // thread is free.
            CountDownLatch latch = new CountDownLatch(newUserVms.size());
            ExecutorService executorService = Executors.newFixedThreadPool(newUserVms.size() > 10 ? 10 : newUserVms.size());
            for (UserVm userVm : newUserVms) {
                PackageUserVmAccountRunner packageUserVmAccountRunner = new PackageUserVmAccountRunner(userVm, latch, this);
                executorService.submit(packageUserVmAccountRunner);
                try {
                    // The 100 ms pause spreads out the submissions: 25 records take about 2.5 s to
                    // submit, during which earlier runners are already working.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The wait is at most one minute per record, so 25 records allow up to 25 minutes. The
            // boolean result of await is ignored, so shutdown runs either way. shutdown lets
            // queued and running runners finish rather than interrupting them.
            latch.await(newUserVms.size(), TimeUnit.MINUTES);
            executorService.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("UserVm 包年包月计费服务出错：" + e.getMessage());
        }
        logger.info("UserVm 包年包月计费服务已结束...");
    }

    /**
     * Performs one package-mode charge for one UserVm. It shares the latch with its batch and
     * calls back into the enclosing accounter for prices, accounts, coupons, notifications and
     * income.
     */
    public static class PackageUserVmAccountRunner implements Runnable {

        public static Logger logger = LoggerFactory.getLogger(PackageUserVmAccountRunner.class);
        /**
         * Reassigned to each saveOrUpdate result during run, so after a run it holds the last
         * persisted copy of the record.
         */
        private UserVm userVm;
        private CountDownLatch latch;
        private UserVmAccount parent;

        public PackageUserVmAccountRunner(UserVm userVm, CountDownLatch latch, UserVmAccount parent) {
            this.userVm = userVm;
            this.latch = latch;
            this.parent = parent;
        }

        /**
         * The no-argument constructor leaves all three fields null. The setters must supply them
         * before run, or the latch in the finally block is null.
         */
        public PackageUserVmAccountRunner() {
        }

        @Override
        public void run() {
            //服务对象
            UserVmManager userVmManager = SpringContextHelper.getBean(UserVmManager.class);
            UserManager userManager = SpringContextHelper.getBean(UserManager.class);
            GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
            VirtualMachineManager virtualMachineManager = SpringContextHelper.getBean(VirtualMachineManager.class);
            AccountManager accountManager = SpringContextHelper.getBean(AccountManager.class);
            WaterBillsManager waterBillsManager = SpringContextHelper.getBean(WaterBillsManager.class);
            StrategyService strategyService = SpringContextHelper.getBean(StrategyService.class);
            CouponService couponService = SpringContextHelper.getBean(CouponService.class);
            // Any exception from here to the inner try is caught by the outer catch, which only
            // prints it. Whatever was saved before the failure stays saved.
            try {
                //保存计费参数
                parent.saveAcountLog(userVm.getUserId(), userVm.getTargetId(), userVm.getId(), userVm.getVmId(),
                        "共享云工作站", "包年包月", "调用成功");
                //冻结计费
                if (!userVm.getActive() && userVm.getBillTime() != null) {
                    // A record that was frozen (inactive) loses its bill time. The initialisation
                    // below then restarts charging from the current moment, so nothing is charged
                    // for the frozen gap.
                    userVm.setBillTime(null);
                    userVm = userVmManager.saveOrUpdate(userVm);
                }
                //计费过期
                if (System.currentTimeMillis() >= userVm.getExpireTime().getTime()) {
                    // Once expired, the record is marked inactive and the run stops. This check
                    // comes before the bill time checks, so an expired record is always
                    // deactivated even if it was fully paid.
                    userVm.setActive(false);
                    userVm = userVmManager.saveOrUpdate(userVm);
                    return;
                }
                // 截至时间反超，不进行资源计费
                if (userVm.getBillTime() != null && userVm.getBillTime() >= userVm.getExpireTime().getTime()) {
                    // A bill time at or past expiry means the span up to expiry has already been
                    // charged, so package mode has nothing left to bill.
                    return;
                }
                // 锁定周期之前不计费
                if (userVm.getBillTime() != null && System.currentTimeMillis() < userVm.getBillTime()) {
                    // A bill time in the future means the record is paid up to that point. Runs
                    // before then return here without any change.
                    return;
                }
                //获取基础参数
                VirtualMachine virtualMachine = virtualMachineManager.getById(userVm.getVmId());
                User targetUser = userManager.getById(userVm.getUserId());
                // The group is found through the user's groupId. The group's account and
                // accountType decide who pays for users outside the public cloud.
                Group targetGroup = groupManager.getById(targetUser.getGroupId());
                //初始化计费
                if (userVm.getBillTime() == null) {
                    // First charge for this record, or the first after a freeze: the span starts
                    // now.
                    userVm.setBillTime(System.currentTimeMillis());
                }
                // The bill time is saved before the price lookup, so a start time set just above
                // is kept even if a later step returns.
                userVm = userVmManager.saveOrUpdate(userVm);
                //设定开始时间
                DateTime startTime = new DateTime(userVm.getBillTime());
                //设定结束时间
                DateTime endTime = new DateTime(userVm.getExpireTime());
                //相差小时
                BigDecimal hours = BigDecimal.valueOf(endTime.getMillis() - startTime.getMillis()).divide(BigDecimal.valueOf(3600 * 1000), 6, BigDecimal.ROUND_HALF_UP);
                //检查单价合法性
                boolean canAccount = true;
                //检查收费策略
                List<RunStrategy> runStrategies = strategyService.getRunStrategies(userVm.getId(), "PRO03", "package");
                //获取收费单价
                BigDecimal price = parent.getVmTemplatePrice(userVm, "default", "package", runStrategies, "bill");
                //无效单价处理
                if (price.doubleValue() < 0) {
                    // A negative price from getVmTemplatePrice means no price is configured. The
                    // user is notified asynchronously, and the charge is skipped below.
                    logger.warn("工作站单价未配置，无法执行扣费！");
                    parent.reportPriceNotConfigedAsync(targetUser.getUsername(), "包年计费", "共享云工作站", virtualMachine.getName(), userVm.getId());
                    canAccount = false;
                }
                //收费标准无效，跳过
                if (!canAccount) {
                    // The bill time is rewritten to the start of the span, so the next run retries
                    // the same span once a price exists. The active flag is left unchanged.
                    userVm.setBillTime(startTime.getMillis());
                    userVm = userVmManager.saveOrUpdate(userVm);
                    return;
                }
                //查询最近的最新订单
                ExternalOrder externalOrder = parent.getExternalOrder(userVm);
                // Set to true only after the user account has been saved with the debit. The inner
                // catch reads it to decide whether the span counts as paid.
                boolean debited = false;
                //累加计费额
                try {
                    //单位内货币
                    BigDecimal money = price.multiply(hours);
                    //公司私有云单位时，获取部门/公司账户
                    Account targetUserAccount = parent.getUserAccount(targetUser.getId());
                    // Both accounts are loaded for every user. Which one is checked below depends
                    // on whether the user is in the public cloud and, if not, on the group's
                    // accountType.
                    Account targetGroupAccount = parent.getUserAccount(targetGroup.getId());
                    //判断是否允许欠费执行
                    boolean accountOK = false;
                    // When arrears are allowed, every balance check is skipped and the full amount
                    // is charged, even if the balance goes negative.
                    Boolean preferArrearage = parent.getPreferArrearage(targetUser, targetGroup);
                    if (preferArrearage) {
                        accountOK = true;
                    } else {
                        // Public cloud users are always checked against their own account,
                        // whatever the group's accountType says.
                        if (CloudUtils.isPublicCloudUser(targetUser)) {
                            //校验账户余额情况：如果余额=0不允许执行计费
                            if (targetUserAccount.getBalance() > 0) {
                                accountOK = true;
                            }
                            //本次计费及在结算结束时，账户总价值
                            BigDecimal balanceAndCoupon = parent.getUserOrGroupAvaliableMoney(targetUserAccount, "package");
                            //检查可用余额是否足够更新计费周期：如果余额大于0，但是计费失败，则更新计费周期
                            if (targetUserAccount.getBalance() > 0 && balanceAndCoupon.doubleValue() < money.doubleValue()) {
                                // If the balance is positive but the available amount (balance
                                // plus coupon value, as computed by getUserOrGroupAvaliableMoney)
                                // is less than the full charge, the span is shortened to what that
                                // amount covers. For example, price 2.0 and 100 available give 50
                                // hours, so endTime becomes start plus 180,000,000 ms and money
                                // becomes 100. A balance of zero or less leaves accountOK false
                                // instead.
                                BigDecimal newHours = balanceAndCoupon.divide(price, 6, BigDecimal.ROUND_HALF_UP);
                                DateTime newEndTime = new DateTime(startTime.getMillis() + newHours.multiply(BigDecimal.valueOf(1000)).multiply(BigDecimal.valueOf(3600)).setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
                                endTime = newEndTime;
                                hours = newHours;
                                money = balanceAndCoupon;
                                //通知新的计费周期
                                parent.reportLocktimeChangeAsync(targetUser, "包年计费", "共享云工作站", virtualMachine.getName(), newEndTime.toString("yyyy-MM-dd HH:mm:ss"), new DateTime(userVm.getExpireTime().getTime()).toString("yyyy-MM-dd HH:mm:ss"));
                            }
                        } else {
                            //设定账户类型
                            String accountType = "global";
                            // A group with no accountType is given "global", and the value is
                            // persisted on the group, so later runs read it from the stored
                            // record.
                            if (targetGroup.getAccountType() == null || targetGroup.getAccountType().isEmpty()) {
                                targetGroup.setAccountType(accountType);
                                targetGroup = groupManager.saveOrUpdate(targetGroup);
                            } else {
                                // "global" charges against the group account and "single" against
                                // the user's own account. Any other value matches neither block,
                                // so accountOK stays false and the charge fails.
                                accountType = targetGroup.getAccountType();
                            }
                            //全局账户类型
                            if (accountType.compareToIgnoreCase("global") == 0) {
                                //校验账户余额情况：如果余额=0不允许执行计费
                                if (targetGroupAccount.getBalance() > 0) {
                                    accountOK = true;
                                }
                                //本次计费及在结算结束时，账户总价值
                                BigDecimal balanceAndCoupon = parent.getUserOrGroupAvaliableMoney(targetGroupAccount, "package");
                                //检查可用余额是否足够更新计费周期：如果余额大于0，但是计费失败，则更新计费周期
                                if (targetGroupAccount.getBalance() > 0 && balanceAndCoupon.doubleValue() < money.doubleValue()) {
                                    // The same shortening as for public cloud users, measured
                                    // against the group account.
                                    BigDecimal newHours = balanceAndCoupon.divide(price, 6, BigDecimal.ROUND_HALF_UP);
                                    DateTime newEndTime = new DateTime(startTime.getMillis() + newHours.multiply(BigDecimal.valueOf(1000)).multiply(BigDecimal.valueOf(3600)).setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
                                    endTime = newEndTime;
                                    hours = newHours;
                                    money = balanceAndCoupon;
                                    //通知新的计费周期
                                    parent.reportLocktimeChangeAsync(targetUser, "包年计费", "共享云工作站", virtualMachine.getName(), newEndTime.toString("yyyy-MM-dd HH:mm:ss"), new DateTime(userVm.getExpireTime().getTime()).toString("yyyy-MM-dd HH:mm:ss"));
                                }
                            }
                            //private-single
                            if (accountType.compareToIgnoreCase("single") == 0) {
                                //校验账户余额情况：如果余额=0不允许执行计费
                                if (targetUserAccount.getBalance() > 0) {
                                    accountOK = true;
                                }
                                //本次计费及在结算结束时，账户总价值
                                BigDecimal balanceAndCoupon = parent.getUserOrGroupAvaliableMoney(targetUserAccount, "package");
                                //检查可用余额是否足够更新计费周期：如果余额大于0，但是计费失败，则更新计费周期
                                if (targetUserAccount.getBalance() > 0 && balanceAndCoupon.doubleValue() < money.doubleValue()) {
                                    // The same shortening, measured against the user account of a
                                    // "single" group member.
                                    BigDecimal newHours = balanceAndCoupon.divide(price, 6, BigDecimal.ROUND_HALF_UP);
                                    DateTime newEndTime = new DateTime(startTime.getMillis() + newHours.multiply(BigDecimal.valueOf(1000)).multiply(BigDecimal.valueOf(3600)).setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
                                    endTime = newEndTime;
                                    hours = newHours;
                                    money = balanceAndCoupon;
                                    //通知新的计费周期
                                    parent.reportLocktimeChangeAsync(targetUser, "包年计费", "共享云工作站", virtualMachine.getName(), newEndTime.toString("yyyy-MM-dd HH:mm:ss"), new DateTime(userVm.getExpireTime().getTime()).toString("yyyy-MM-dd HH:mm:ss"));
                                }
                            }
                        }
                    }
                    if (accountOK) {
                        // isUserAccount decides which side owns the coupon: the user's account
                        // when true, the group's account when false.
                        boolean userAccount = parent.isUserAccount(targetUser, targetGroup);
                        BigDecimal source_couponMoney = null;
                        BigDecimal source_newMoney = null;
                        BigDecimal couponMoney = null;
                        BigDecimal newMoney = null;
                        //生成这段时间的工作站账单
                        if (userAccount && parent.isCouponAvaliable(targetUser.getId(), "package")) {
                            // The coupon share is money times the scale returned by
                            // getCouponScale. For example, money 100 and scale 0.2 give
                            // couponMoney 20 and newMoney 80.
                            couponMoney = money.multiply(parent.getCouponScale(targetUserAccount, targetUser.getId(), "package"));
                            newMoney = money.subtract(couponMoney);
                        } else if (!userAccount && parent.isCouponAvaliable(targetGroup.getId(), "package")) {
                            couponMoney = money.multiply(parent.getCouponScale(targetGroupAccount, targetGroup.getId(), "package"));
                            newMoney = money.subtract(couponMoney);
                        } else {
                            // With no coupon available on the owning side, the whole amount is
                            // charged.
                            couponMoney = BigDecimal.ZERO;
                            newMoney = money;
                        }
                        // A snapshot taken before runCoupon changes newMoney, so the group-side
                        // ledger below starts from the split as it was before the user-side
                        // adjustment.
                        source_couponMoney = couponMoney;
                        source_newMoney = newMoney;
                        // The first row is always the user-side row. Its amount is the
                        // coupon-reduced charge when the user owns the account, otherwise the full
                        // amount.
                        WaterBills waterBills = parent.getWaterBills(targetGroup, targetUser, targetUser.getId(), userVm, virtualMachine, externalOrder, startTime, endTime, userAccount ? newMoney : money, price, "包年包月");
                        //将优惠券抵掉的部分退回余额
                        if (userAccount && parent.isCouponAvaliable(targetUser.getId(), "package")) {
                            // The value returned by runCoupon is added to the charge and the row
                            // is rebuilt with the new amount. For example, newMoney 80 plus a
                            // result of 5 charges 85.
                            BigDecimal result = couponService.runCoupon(targetUser.getId(), "package", couponMoney, waterBills);
                            newMoney = newMoney.add(result);
                            waterBills = parent.getWaterBills(targetGroup, targetUser, targetUser.getId(), userVm, virtualMachine, externalOrder, startTime, endTime, newMoney, price, "包年包月");
                        }
                        // The user account is debited by newMoney, with the result rounded to two
                        // places. For example, 100.00 minus 85.4567 gives 14.54.
                        targetUserAccount.setBalance(BigDecimal.valueOf(targetUserAccount.getBalance()).subtract(newMoney).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
                        targetUserAccount = accountManager.saveOrUpdate(targetUserAccount);
                        // From this point on the user side counts as paid, even if the group-side
                        // steps below throw.
                        debited = true;
                        // Each ledger row records the balance of its own account as it stands
                        // right after the debit.
                        waterBills.setBalance(targetUserAccount.getBalance());
                        waterBills = waterBillsManager.saveOrUpdate(waterBills);
                        //公共云用户不记录双账号台账
                        if (!CloudUtils.isPublicCloudUser(targetUser)) {
                            // The pre-coupon split is restored, so the group-side coupon is worked
                            // out from the same starting values as the user side, not from the
                            // adjusted charge.
                            couponMoney = source_couponMoney;
                            newMoney = source_newMoney;
                            // The group-side row uses the group id as its owner. Its amount is the
                            // coupon-reduced charge only when the group owns the account,
                            // otherwise the full amount.
                            waterBills = parent.getWaterBills(targetGroup, targetUser, targetGroup.getId(), userVm, virtualMachine, externalOrder, startTime, endTime, !userAccount ? newMoney : money, price, "包年包月");
                            //将优惠券抵掉的部分退回余额
                            if (!userAccount && parent.isCouponAvaliable(targetGroup.getId(), "package")) {
                                BigDecimal result = couponService.runCoupon(targetGroup.getId(), "package", couponMoney, waterBills);
                                newMoney = newMoney.add(result);
                                waterBills = parent.getWaterBills(targetGroup, targetUser, targetGroup.getId(), userVm, virtualMachine, externalOrder, startTime, endTime, newMoney, price, "包年包月");
                            }
                            // The group balance is reduced by the group-side newMoney and rounded
                            // to two places, independently of the user-side debit.
                            targetGroupAccount.setBalance(BigDecimal.valueOf(targetGroupAccount.getBalance()).subtract(newMoney).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
                            targetGroupAccount = accountManager.saveOrUpdate(targetGroupAccount);
                            waterBills.setBalance(targetGroupAccount.getBalance());
                            waterBills = waterBillsManager.saveOrUpdate(waterBills);
                        }
                        //锁定周期
                        userVm.setLockTime(endTime.toDate());
                        //更新计费
                        userVm.setBillTime(endTime.getMillis());
                        // Bill time and lock time move to endTime. In package mode this is expiry,
                        // so later runs stop at the "bill time at or past expiry" check. If the
                        // span was shortened to fit the balance, runs skip until that earlier
                        // endTime passes, and the remainder is charged then.
                        userVm.setActive(true);
                        userVm = userVmManager.saveOrUpdate(userVm);
                        //提交收益
                        parent.commitIncome(price, userVm, "package", startTime, endTime, hours);
                        //执行计费后策略
                        strategyService.runStrategyPostAccount(runStrategies, userVm);
                    } else {
                        // The user receives an account.accountFail message, the bill time goes
                        // back to the span start and the record is deactivated. On the next run
                        // the frozen-record check clears the bill time, so charging restarts from
                        // that moment rather than from the failed start.
                        List<User> reportUsers = new ArrayList<>();
                        reportUsers.add(targetUser);
                        MessageBuilder.MESSAGE("account.accountFail").setTitleFormat().setMessageFormat("共享云工作站：" + virtualMachine.getName()).report(reportUsers);
                        userVm.setBillTime(startTime.getMillis());
                        userVm.setActive(false);
                        userVm = userVmManager.saveOrUpdate(userVm);
                    }
                } catch (Exception e) {
                    // Only failures inside the charging block reach this catch. Bill time and the
                    // state from the gating steps are already saved, so only the decision below is
                    // applied.
                    e.printStackTrace();
                    // Bill time returns to the period start, unless the account was already
                    // debited, so an unpaid span is tried on the next run.
                    if (debited) {
                        // When the user account was already debited, lock time and active state
                        // are set as on success, so that later runs do not charge the same span
                        // again.
                        userVm.setLockTime(endTime.toDate());
                        userVm.setActive(true);
                    }
                    userVm.setBillTime(debited ? endTime.getMillis() : startTime.getMillis());
                    userVm = userVmManager.saveOrUpdate(userVm);
                    return;
                }
            } catch (Exception e) {
                // Failures before the charging block, such as a null expire time or a missing
                // user, are only printed. The record keeps whatever was saved before the failure.
                e.printStackTrace();
            } finally {
                // The count-down is in finally, so every early return and every exception releases
                // the batch waiter exactly once for this record.
                latch.countDown();
            }
        }

        public UserVm getUserVm() {
            return userVm;
        }

        public void setUserVm(UserVm userVm) {
            this.userVm = userVm;
        }

        public CountDownLatch getLatch() {
            return latch;
        }

        public void setLatch(CountDownLatch latch) {
            this.latch = latch;
        }

        public UserVmAccount getParent() {
            return parent;
        }

        public void setParent(UserVmAccount parent) {
            this.parent = parent;
        }
    }

    @Override
    public void monthAccounter() {
        logger.info("UserVm 连续包月计费服务启动中...");
        try {
            UserVmManager userVmManager = SpringContextHelper.getBean(UserVmManager.class);
            // Loads records in continuous-month mode with startBill true, and schedules them with
            // the same pool size, staggering and wait limit as the package batch.
            List<UserVm> userVms = userVmManager.getByFilter("billType#EQUAL#month_&_startBill#EQUAL#true");
            List<UserVm> newUserVms = new ArrayList<>();
            for (UserVm userVm : userVms) {
                newUserVms.add(userVm);
            }
            if (newUserVms.size() == 0) {
                return;
            }
            CountDownLatch latch = new CountDownLatch(newUserVms.size());
            // As in the package batch, the pool has min(count, 10) threads; for example, 4 records
            // get 4 threads.
            ExecutorService executorService = Executors.newFixedThreadPool(newUserVms.size() > 10 ? 10 : newUserVms.size());
            for (UserVm userVm : newUserVms) {
                MonthUserVmAccountRunner monthUserVmAccountRunner = new MonthUserVmAccountRunner(userVm, latch, this);
                executorService.submit(monthUserVmAccountRunner);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Waits up to one minute per record, then shuts the pool down whatever the outcome of
            // await.
            latch.await(newUserVms.size(), TimeUnit.MINUTES);
            executorService.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("UserVm 连续包月计费服务出错：" + e.getMessage());
        }
        logger.info("UserVm 连续包月计费服务已结束...");
    }

    /**
     * Runs one continuous-month charge for a UserVm. The flow matches the package runner, except
     * that each run charges one fixed slice instead of the whole span to expiry, so repeated runs
     * advance the record month by month.
     */
    public static class MonthUserVmAccountRunner implements Runnable {

        public static Logger logger = LoggerFactory.getLogger(PackageUserVmAccountRunner.class);
        private UserVm userVm;
        private CountDownLatch latch;
        private UserVmAccount parent;

        /**
         * Every constructed runner must count down the latch it receives, because the batch waits
         * on the total count.
         */
        public MonthUserVmAccountRunner(UserVm userVm, CountDownLatch latch, UserVmAccount parent) {
            this.userVm = userVm;
            this.latch = latch;
            this.parent = parent;
        }

        public MonthUserVmAccountRunner() {
        }

        @Override
        public void run() {
            //服务对象
            UserVmManager userVmManager = SpringContextHelper.getBean(UserVmManager.class);
            UserManager userManager = SpringContextHelper.getBean(UserManager.class);
            GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
            VirtualMachineManager virtualMachineManager = SpringContextHelper.getBean(VirtualMachineManager.class);
            AccountManager accountManager = SpringContextHelper.getBean(AccountManager.class);
            WaterBillsManager waterBillsManager = SpringContextHelper.getBean(WaterBillsManager.class);
            StrategyService strategyService = SpringContextHelper.getBean(StrategyService.class);
            CouponService couponService = SpringContextHelper.getBean(CouponService.class);
            try {
                //保存计费参数
                parent.saveAcountLog(userVm.getUserId(), userVm.getTargetId(), userVm.getId(), userVm.getVmId(),
                        "共享云工作站", "连续包月", "调用成功");
                //冻结计费
                if (!userVm.getActive() && userVm.getBillTime() != null) {
                    // A frozen record's bill time is cleared, so the next slice starts from the
                    // moment of reactivation.
                    userVm.setBillTime(null);
                    userVm = userVmManager.saveOrUpdate(userVm);
                }
                //计费过期
                if (System.currentTimeMillis() >= userVm.getExpireTime().getTime()) {
                    // Expiry is checked before slicing, so no slice is ever started after expiry.
                    userVm.setActive(false);
                    userVm = userVmManager.saveOrUpdate(userVm);
                    return;
                }
                // 截至时间反超，不进行资源计费
                if (userVm.getBillTime() != null && userVm.getBillTime() >= userVm.getExpireTime().getTime()) {
                    return;
                }
                // 锁定周期之前不计费
                if (userVm.getBillTime() != null && System.currentTimeMillis() < userVm.getBillTime()) {
                    // Runs inside a slice that is already paid return here; the next charge
                    // happens once the clock passes the stored bill time.
                    return;
                }
                //获取基础参数
                VirtualMachine virtualMachine = virtualMachineManager.getById(userVm.getVmId());
                User targetUser = userManager.getById(userVm.getUserId());
                Group targetGroup = groupManager.getById(targetUser.getGroupId());
                //初始化计费
                if (userVm.getBillTime() == null) {
                    userVm.setBillTime(System.currentTimeMillis());
                }
                // The bill time is saved before the slice is computed, so a new start survives an
                // early return caused by the price check.
                userVm = userVmManager.saveOrUpdate(userVm);
                //设定开始时间
                DateTime startTime = new DateTime(userVm.getBillTime());
                //设定结束时间：30.4天
                DateTime endTime = startTime.plusDays(30).plusMillis(34560000);
                // 34,560,000 ms is 9.6 hours, so a slice is 30 days plus 9.6 hours, i.e. 30.4 days
                // or 729.6 hours. The slice is capped at expiry: with 10 days left, endTime is the
                // expire time and the charge covers 240 hours.
                if (endTime.getMillis() > userVm.getExpireTime().getTime()) {
                    endTime = new DateTime(userVm.getExpireTime().getTime());
                }
                //相差小时
                BigDecimal hours = BigDecimal.valueOf(endTime.getMillis() - startTime.getMillis()).divide(BigDecimal.valueOf(3600 * 1000), 6, BigDecimal.ROUND_HALF_UP);
                //检查单价合法性
                boolean canAccount = true;
                //检查收费策略
                List<RunStrategy> runStrategies = strategyService.getRunStrategies(userVm.getId(), "PRO03", "month");
                //获取收费单价
                BigDecimal price = parent.getVmTemplatePrice(userVm, "default", "month", runStrategies, "bill");
                //无效单价处理
                if (price.doubleValue() < 0) {
                    // A negative price means nothing is configured for the "month" bill type; the
                    // charge is skipped below.
                    logger.warn("工作站单价未配置，无法执行扣费！");
                    parent.reportPriceNotConfigedAsync(targetUser.getUsername(), "连续包月计费", "共享云工作站", virtualMachine.getName(), userVm.getId());
                    canAccount = false;
                }
                //收费标准无效，跳过
                if (!canAccount) {
                    // The bill time is reset to the slice start, so the same slice is retried on
                    // the next run.
                    userVm.setBillTime(startTime.getMillis());
                    userVm = userVmManager.saveOrUpdate(userVm);
                    return;
                }
                //查询最近的最新订单
                ExternalOrder externalOrder = parent.getExternalOrder(userVm);
                // Read by the inner catch to decide whether the user account was already debited.
                boolean debited = false;
                //累加计费额
                try {
                    //单位内货币
                    BigDecimal money = price.multiply(hours);
                    //公司私有云单位时，获取部门/公司账户
                    Account targetUserAccount = parent.getUserAccount(targetUser.getId());
                    // Loaded for every user; the accountType checks below choose which account is
                    // used.
                    Account targetGroupAccount = parent.getUserAccount(targetGroup.getId());
                    //检查可否欠费
                    Boolean preferArrearage = parent.getPreferArrearage(targetUser, targetGroup);
                    boolean accountOK = false;
                    // Allowing arrears skips both the balance check and the shortening, so the
                    // full slice is charged.
                    if (preferArrearage) {
                        accountOK = true;
                    } else {
                        if (CloudUtils.isPublicCloudUser(targetUser)) {
                            //校验账户余额情况：如果余额=0不允许执行计费
                            if (targetUserAccount.getBalance() > 0) {
                                accountOK = true;
                            }
                            //本次计费及在结算结束时，账户总价值
                            BigDecimal balanceAndCoupon = parent.getUserOrGroupAvaliableMoney(targetUserAccount, "month");
                            //检查可用余额是否足够更新计费周期：如果余额大于0，但是计费失败，则更新计费周期
                            if (targetUserAccount.getBalance() > 0 && balanceAndCoupon.doubleValue() < money.doubleValue()) {
                                // The slice is shortened to what the available amount buys. For
                                // example, 50 available at a price of 0.5 gives 100 hours. Unlike
                                // the package runner, no notification about the new end time is
                                // sent.
                                BigDecimal newHours = balanceAndCoupon.divide(price, 6, BigDecimal.ROUND_HALF_UP);
                                DateTime newEndTime = new DateTime(startTime.getMillis() + newHours.multiply(BigDecimal.valueOf(1000)).multiply(BigDecimal.valueOf(3600)).setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
                                endTime = newEndTime;
                                hours = newHours;
                                money = balanceAndCoupon;
                            }
                        } else {
                            //设定账户类型
                            String accountType = "global";
                            // An empty or missing accountType is saved as "global", the same
                            // default used by the package runner.
                            if (targetGroup.getAccountType() == null || targetGroup.getAccountType().isEmpty()) {
                                targetGroup.setAccountType(accountType);
                                targetGroup = groupManager.saveOrUpdate(targetGroup);
                            } else {
                                accountType = targetGroup.getAccountType();
                            }
                            //全局账户类型
                            if (accountType.compareToIgnoreCase("global") == 0) {
                                //校验账户余额情况：如果余额=0不允许执行计费
                                if (targetGroupAccount.getBalance() > 0) {
                                    // Group-paid ("global") members pass only when the group
                                    // balance is positive; the shortening below measures against
                                    // the group account.
                                    accountOK = true;
                                }
                                //本次计费及在结算结束时，账户总价值
                                BigDecimal balanceAndCoupon = parent.getUserOrGroupAvaliableMoney(targetGroupAccount, "month");
                                //检查可用余额是否足够更新计费周期：如果余额大于0，但是计费失败，则更新计费周期
                                if (targetGroupAccount.getBalance() > 0 && balanceAndCoupon.doubleValue() < money.doubleValue()) {
                                    BigDecimal newHours = balanceAndCoupon.divide(price, 6, BigDecimal.ROUND_HALF_UP);
                                    DateTime newEndTime = new DateTime(startTime.getMillis() + newHours.multiply(BigDecimal.valueOf(1000)).multiply(BigDecimal.valueOf(3600)).setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
                                    endTime = newEndTime;
                                    hours = newHours;
                                    money = balanceAndCoupon;
                                }
                            }
                            //private-single
                            if (accountType.compareToIgnoreCase("single") == 0) {
                                //校验账户余额情况：如果余额=0不允许执行计费
                                if (targetUserAccount.getBalance() > 0) {
                                    // "single" members pass only on their own positive balance.
                                    accountOK = true;
                                }
                                //本次计费及在结算结束时，账户总价值
                                BigDecimal balanceAndCoupon = parent.getUserOrGroupAvaliableMoney(targetUserAccount, "month");
                                //检查可用余额是否足够更新计费周期：如果余额大于0，但是计费失败，则更新计费周期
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
                        // Coupon ownership follows isUserAccount, exactly as in the package
                        // runner, but with the "month" coupon type.
                        boolean userAccount = parent.isUserAccount(targetUser, targetGroup);
                        BigDecimal source_couponMoney = null;
                        BigDecimal source_newMoney = null;
                        BigDecimal couponMoney = null;
                        BigDecimal newMoney = null;
                        //生成这段时间的工作站账单
                        if (userAccount && parent.isCouponAvaliable(targetUser.getId(), "month")) {
                            // For example, money 729.6 at scale 0.1 gives couponMoney 72.96 and
                            // newMoney 656.64.
                            couponMoney = money.multiply(parent.getCouponScale(targetUserAccount, targetUser.getId(), "month"));
                            newMoney = money.subtract(couponMoney);
                        } else if (!userAccount && parent.isCouponAvaliable(targetGroup.getId(), "month")) {
                            couponMoney = money.multiply(parent.getCouponScale(targetGroupAccount, targetGroup.getId(), "month"));
                            newMoney = money.subtract(couponMoney);
                        } else {
                            couponMoney = BigDecimal.ZERO;
                            newMoney = money;
                        }
                        // Taken before the user-side runCoupon changes newMoney, so the group side
                        // starts from the same split.
                        source_couponMoney = couponMoney;
                        source_newMoney = newMoney;
                        WaterBills waterBills = parent.getWaterBills(targetGroup, targetUser, targetUser.getId(), userVm, virtualMachine, externalOrder, startTime, endTime, userAccount ? newMoney : money, price, "连续包月");
                        //将优惠券抵掉的部分退回余额
                        if (userAccount && parent.isCouponAvaliable(targetUser.getId(), "month")) {
                            // The runCoupon result is added to the charge, and the user-side row
                            // is rebuilt with the adjusted amount.
                            BigDecimal result = couponService.runCoupon(targetUser.getId(), "month", couponMoney, waterBills);
                            newMoney = newMoney.add(result);
                            waterBills = parent.getWaterBills(targetGroup, targetUser, targetUser.getId(), userVm, virtualMachine, externalOrder, startTime, endTime, newMoney, price, "连续包月");
                        }
                        // The user account is debited and the balance rounded to two places, then
                        // saved; the debited flag follows immediately.
                        targetUserAccount.setBalance(BigDecimal.valueOf(targetUserAccount.getBalance()).subtract(newMoney).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
                        targetUserAccount = accountManager.saveOrUpdate(targetUserAccount);
                        debited = true;
                        waterBills.setBalance(targetUserAccount.getBalance());
                        waterBills = waterBillsManager.saveOrUpdate(waterBills);
                        //公共云用户不记录双账号台账
                        if (!CloudUtils.isPublicCloudUser(targetUser)) {
                            // The split values are restored before the group-side ledger is
                            // computed.
                            couponMoney = source_couponMoney;
                            newMoney = source_newMoney;
                            waterBills = parent.getWaterBills(targetGroup, targetUser, targetGroup.getId(), userVm, virtualMachine, externalOrder, startTime, endTime, !userAccount ? newMoney : money, price, "连续包月");
                            //将优惠券抵掉的部分退回余额
                            if (!userAccount && parent.isCouponAvaliable(targetGroup.getId(), "month")) {
                                BigDecimal result = couponService.runCoupon(targetGroup.getId(), "month", couponMoney, waterBills);
                                newMoney = newMoney.add(result);
                                waterBills = parent.getWaterBills(targetGroup, targetUser, targetGroup.getId(), userVm, virtualMachine, externalOrder, startTime, endTime, newMoney, price, "连续包月");
                            }
                            // The group balance is reduced by the group-side amount and saved.
                            // This happens only for users outside the public cloud.
                            targetGroupAccount.setBalance(BigDecimal.valueOf(targetGroupAccount.getBalance()).subtract(newMoney).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
                            targetGroupAccount = accountManager.saveOrUpdate(targetGroupAccount);
                            waterBills.setBalance(targetGroupAccount.getBalance());
                            waterBills = waterBillsManager.saveOrUpdate(waterBills);
                        }
                        //锁定周期
                        userVm.setLockTime(endTime.toDate());
                        //更新计费
                        userVm.setBillTime(endTime.getMillis());
                        // Bill time and lock time move to the slice end, so the next charge begins
                        // exactly where this slice stopped, with no gap and no overlap between
                        // months.
                        userVm.setActive(true);
                        userVm = userVmManager.saveOrUpdate(userVm);
                        //提交收益
                        parent.commitIncome(price, userVm, "month", startTime, endTime, hours);
                        //执行计费后策略
                        strategyService.runStrategyPostAccount(runStrategies, userVm);
                    } else {
                        // On a failed balance check the user is notified, and the record is reset
                        // to the slice start and deactivated. The next run then clears the bill
                        // time and starts a fresh slice from that moment.
                        List<User> reportUsers = new ArrayList<>();
                        reportUsers.add(targetUser);
                        MessageBuilder.MESSAGE("account.accountFail").setTitleFormat().setMessageFormat("共享云工作站：" + virtualMachine.getName()).report(reportUsers);
                        userVm.setBillTime(startTime.getMillis());
                        userVm.setActive(false);
                        userVm = userVmManager.saveOrUpdate(userVm);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A debit that was already saved counts as paid for the slice. Otherwise the
                    // bill time returns to the slice start, so the slice is retried.
                    if (debited) {
                        userVm.setLockTime(endTime.toDate());
                        userVm.setActive(true);
                    }
                    userVm.setBillTime(debited ? endTime.getMillis() : startTime.getMillis());
                    userVm = userVmManager.saveOrUpdate(userVm);
                    return;
                }
            } catch (Exception e) {
                // Failures before the charging block are only printed; the finally block still
                // releases the latch.
                e.printStackTrace();
            } finally {
                // Releases this record's share of the batch latch on every path.
                latch.countDown();
            }
        }

        public UserVm getUserVm() {
            return userVm;
        }

        public void setUserVm(UserVm userVm) {
            this.userVm = userVm;
        }

        public CountDownLatch getLatch() {
            return latch;
        }

        public void setLatch(CountDownLatch latch) {
            this.latch = latch;
        }

        public UserVmAccount getParent() {
            return parent;
        }

        public void setParent(UserVmAccount parent) {
            this.parent = parent;
        }
    }

    @Override
    public void demandAccounter() {
        logger.info("UserVm 按需计费服务启动中...");
        try {
            UserVmManager userVmManager = SpringContextHelper.getBean(UserVmManager.class);
            // Loads demand-mode records with startBill true. Each runner later works through that
            // record's hourly time ranges.
            List<UserVm> userVms = userVmManager.getByFilter("billType#EQUAL#demand_&_startBill#EQUAL#true");
            List<UserVm> newUserVms = new ArrayList<>();
            for (UserVm userVm : userVms) {
                newUserVms.add(userVm);
            }
            if (newUserVms.size() == 0) {
                return;
            }
            CountDownLatch latch = new CountDownLatch(newUserVms.size());
            ExecutorService executorService = Executors.newFixedThreadPool(newUserVms.size() > 10 ? 10 : newUserVms.size());
            for (UserVm userVm : newUserVms) {
                // Records whose wiseServerId marks a private resource are not charged. Their latch
                // count is released immediately so that the await does not wait on them.
                if (!isPrivateResource(userVm.getWiseServerId())) {
                    DemandUserVmAccountRunner demandUserVmAccountRunner = new DemandUserVmAccountRunner(userVm, latch, this);
                    executorService.submit(demandUserVmAccountRunner);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    //私有资源不计费，直接释放计数
                    latch.countDown();
                }
            }
            // The wait limit counts skipped private records too, since it is based on the total
            // list size.
            latch.await(newUserVms.size(), TimeUnit.MINUTES);
            executorService.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("UserVm 按需计费服务出错：" + e.getMessage());
        }
        logger.info("UserVm 按需计费服务已结束...");
    }

    /**
     * Charges one demand-mode UserVm hour by hour, from the TimeRange rows recorded for it, and
     * can repeat within one run until every uncharged hour up to the current hour is billed.
     */
    public static class DemandUserVmAccountRunner implements Runnable {

        public static Logger logger = LoggerFactory.getLogger(DemandUserVmAccountRunner.class);
        private UserVm userVm;
        private CountDownLatch latch;
        private UserVmAccount parent;

        public DemandUserVmAccountRunner(UserVm userVm, CountDownLatch latch, UserVmAccount parent) {
            this.userVm = userVm;
            this.latch = latch;
            this.parent = parent;
        }

        public DemandUserVmAccountRunner() {
        }

        /**
         * singleRun catches Exception itself and may call itself again, but the latch is counted
         * down only here, so it drops once per record however many hours are billed.
         */
        @Override
        public void run() {
            singleRun();
            latch.countDown();
        }

        /**
         * Charges the earliest uncharged hour for this record, then calls itself again while more
         * uncharged hours remain.
         */
        private void singleRun() {
            //服务对象
            VirtualMachineManager virtualMachineManager = SpringContextHelper.getBean(VirtualMachineManager.class);
            WaterBillsManager waterBillsManager = SpringContextHelper.getBean(WaterBillsManager.class);
            AccountManager accountManager = SpringContextHelper.getBean(AccountManager.class);
            GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
            UserManager userManager = SpringContextHelper.getBean(UserManager.class);
            UserVmManager userVmManager = SpringContextHelper.getBean(UserVmManager.class);
            TimeRangeManager timeRangeManager = SpringContextHelper.getBean(TimeRangeManager.class);
            StrategyService strategyService = SpringContextHelper.getBean(StrategyService.class);
            CouponService couponService = SpringContextHelper.getBean(CouponService.class);
            try {
                //保存计费参数
                parent.saveAcountLog(userVm.getUserId(), userVm.getTargetId(), userVm.getId(), userVm.getVmId(),
                        "共享云工作站", "按需计费", "调用成功");
                //冻结计费
                if (!userVm.getActive() && userVm.getBillTime() != null) {
                    // A frozen record's bill time is cleared; the hour-range query below still
                    // finds any uncharged ranges.
                    userVm.setBillTime(null);
                    userVm = userVmManager.saveOrUpdate(userVm);
                }
                //计费过期
                if (System.currentTimeMillis() >= userVm.getExpireTime().getTime()) {
                    userVm.setActive(false);
                    userVm = userVmManager.saveOrUpdate(userVm);
                    return;
                }
                // 截至时间反超，不进行资源计费
                if (userVm.getBillTime() != null && userVm.getBillTime() >= userVm.getExpireTime().getTime()) {
                    return;
                }
                // 锁定周期之前不计费
                if (userVm.getBillTime() != null && System.currentTimeMillis() < userVm.getBillTime()) {
                    // A bill time in the future means the record is locked until the next hour
                    // boundary; runs before then return here.
                    return;
                }
                //获取时间范围
                DateTime currentTime = DateTime.parse(DateUtil.formatDate(new Date(), "yyyy-MM-dd HH") + ":00:00", DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
                String searchPeriod = DateUtil.formatDate(currentTime.toDate(), "yyyy-MM-dd HH:mm:ss");
                // Selects this record's ranges whose timerange key is at or before the current
                // hour and whose level is 2. Ranges that have been charged are set to level 3
                // below, which removes them from this query.
                List<TimeRange> timeRanges = timeRangeManager.getByFilter("userResourceId#EQUAL#" + userVm.getId() + "_&_timerange#LE_OR_EQ#" + searchPeriod + "_&_level#EQUAL#2");
                //下次计费时间
                DateTime nextTime = currentTime.plusHours(1);
                //处理空计费
                if (timeRanges.size() == 0) {
                    // With nothing to charge, the record is locked until the next hour, e.g. from
                    // 14:37 until 15:00, and kept active.
                    userVm.setLockTime(nextTime.toDate());
                    userVm.setBillTime(nextTime.getMillis());
                    userVm.setActive(true);
                    userVm = userVmManager.saveOrUpdate(userVm);
                    return;
                }
                // Ranges are grouped by their timerange key, so each group holds every power-on
                // range recorded for one hour.
                Map<String, List<TimeRange>> timeRangeGroup = timeRanges.stream().collect(Collectors.groupingBy(TimeRange::getTimerange));
                //寻找期间
                DateTime periodTime = null;
                //连续计费runonce
                int retry = timeRangeGroup.keySet().size();
                //计费日期启动
                for (String date : timeRangeGroup.keySet()) {
                    // Picks the earliest key, so older hours are always billed first; for example,
                    // keys 09:00 and 11:00 give 09:00.
                    if (periodTime == null) {
                        periodTime = DateTime.parse(date, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
                    } else {
                        if (periodTime.isAfter(DateTime.parse(date, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")))) {
                            periodTime = DateTime.parse(date, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
                        }
                    }
                }
                //当前小时内的时间段
                timeRanges = timeRangeGroup.get(periodTime.toString(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")));
                //重设开始/结束/下次计费时间
                DateTime startTime = periodTime.minusHours(1);
                // The key marks the end of the hour being billed: key 11:00 bills 10:00 to 11:00,
                // and the next charge is due at 12:00.
                DateTime endTime = periodTime;
                nextTime = periodTime.plusHours(1);
                //获取基础参数
                VirtualMachine virtualMachine = virtualMachineManager.getById(userVm.getVmId());
                User targetUser = userManager.getById(userVm.getUserId());
                Group targetGroup = groupManager.getById(targetUser.getGroupId());
                //初始化时长
                BigDecimal hours = BigDecimal.valueOf(0.0);
                // Collects every power-on span for the hour, and the text is appended to both
                // ledger rows.
                String remark = "开机时段：";
                //累加小时时长
                for (TimeRange timeRange : timeRanges) {
                    if (timeRange.getStartTime() == timeRange.getEndTime()) continue;
                    // Hours are the sum of the range lengths at six decimal places. For example,
                    // 10:05–10:35 and 10:40–11:00 give 0.500000 + 0.333333 = 0.833333 hours.
                    hours = hours.add(BigDecimal.valueOf(timeRange.getEndTime() - timeRange.getStartTime()).divide(BigDecimal.valueOf(3600 * 1000), 6, BigDecimal.ROUND_HALF_UP));
                    remark += DateUtil.formatDate(new Date(timeRange.getStartTime()), "yyyy-MM-dd HH:mm:ss") + "~" + DateUtil.formatDate(new Date(timeRange.getEndTime()), "yyyy-MM-dd HH:mm:ss") + ";";
                }
                //检查单价合法性
                boolean canAccount = true;
                //检查收费策略
                List<RunStrategy> runStrategies = strategyService.getRunStrategies(userVm.getId(), "PRO03", "demand");
                //获取收费单价
                BigDecimal price = parent.getVmTemplatePrice(userVm, "default", "demand", runStrategies, "bill");
                //无效单价处理
                if (price.doubleValue() < 0) {
                    // A negative price means the demand price is not configured; the user is
                    // notified and the hour is skipped.
                    logger.warn("工作站单价未配置，无法执行扣费！");
                    parent.reportPriceNotConfigedAsync(targetUser.getUsername(), "按需计费", "共享云工作站", virtualMachine.getName(), userVm.getId());
                    canAccount = false;
                }
                //收费标准无效，跳过
                if (!canAccount) {
                    // Unlike package and month, the bill time moves to the period end, which is
                    // already past, so the next run passes the lock check. The ranges stay at
                    // level 2 and are picked up again.
                    userVm.setBillTime(endTime.getMillis());
                    userVm = userVmManager.saveOrUpdate(userVm);
                    return;
                }
                //查询最近的最新订单
                ExternalOrder externalOrder = parent.getExternalOrder(userVm);
                //累加计费额
                try {
                    //单位内货币
                    BigDecimal money = price.multiply(hours);
                    //公司私有云单位时，获取部门/公司账户
                    Account targetUserAccount = parent.getUserAccount(targetUser.getId());
                    Account targetGroupAccount = parent.getUserAccount(targetGroup.getId());
                    //检查可否欠费
                    Boolean preferArrearage = parent.getPreferArrearage(targetUser, targetGroup);
                    boolean accountOK = false;
                    if (preferArrearage) {
                        // With arrears allowed, the hour is charged whatever the balance.
                        accountOK = true;
                    } else {
                        if (CloudUtils.isPublicCloudUser(targetUser)) {
                            //校验账户余额
                            if (targetUserAccount.getBalance() > 0 && targetUserAccount.getBalance() >= money.doubleValue()) {
                                accountOK = true;
                            }
                        } else {
                            //设定账户类型
                            String accountType = "global";
                            if (targetGroup.getAccountType() == null || targetGroup.getAccountType().isEmpty()) {
                                targetGroup.setAccountType(accountType);
                                targetGroup = groupManager.saveOrUpdate(targetGroup);
                            } else {
                                accountType = targetGroup.getAccountType();
                            }
                            //private-global
                            if (accountType.compareToIgnoreCase("global") == 0) {
                                // Group-paid members need a group balance strictly greater than
                                // the charge, so 5.00 against 5.00 fails here. Demand never
                                // shortens the charge: the hour is either paid in full or fails.
                                if (targetGroupAccount.getBalance() > 0 && targetGroupAccount.getBalance() > money.doubleValue()) {
                                    accountOK = true;
                                }
                            }
                            //private-single
                            if (accountType.compareToIgnoreCase("single") == 0) {
                                // The strict comparison also applies to the user account of
                                // "single" members.
                                if (targetUserAccount.getBalance() > 0 && targetUserAccount.getBalance() > money.doubleValue()) {
                                    accountOK = true;
                                }
                            }
                        }
                    }
                    if (accountOK) {
                        // Coupon ownership follows isUserAccount, with the "demand" coupon type.
                        boolean userAccount = parent.isUserAccount(targetUser, targetGroup);
                        BigDecimal source_couponMoney = null;
                        BigDecimal source_newMoney = null;
                        BigDecimal couponMoney = null;
                        BigDecimal newMoney = null;
                        //生成这段时间的工作站账单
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
                        // A snapshot of the split before runCoupon adjusts the user side; the
                        // group side restarts from it.
                        source_couponMoney = couponMoney;
                        source_newMoney = newMoney;
                        WaterBills waterBills = parent.getWaterBills(targetGroup, targetUser, targetUser.getId(), userVm, virtualMachine, externalOrder, startTime, endTime, userAccount ? newMoney : money, price, "按需使用");
                        //将优惠券抵掉的部分退回
                        if (userAccount && parent.isCouponAvaliable(targetUser.getId(), "demand")) {
                            // The runCoupon result is added to the charge and the row rebuilt. The
                            // remark with the power-on spans is appended only after this rebuild,
                            // so it is not lost.
                            BigDecimal result = couponService.runCoupon(targetUser.getId(), "demand", couponMoney, waterBills);
                            newMoney = newMoney.add(result);
                            waterBills = parent.getWaterBills(targetGroup, targetUser, targetUser.getId(), userVm, virtualMachine, externalOrder, startTime, endTime, newMoney, price, "按需使用");
                        }
                        // The user account is debited and rounded to two places. Demand keeps no
                        // debited flag, so a failure after this point is handled only by moving
                        // the bill time.
                        targetUserAccount.setBalance(BigDecimal.valueOf(targetUserAccount.getBalance()).subtract(newMoney).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
                        targetUserAccount = accountManager.saveOrUpdate(targetUserAccount);
                        // The user-side row gets the list of power-on spans after the unit price
                        // remark.
                        waterBills.setRemark(waterBills.getRemark() + ", " + remark);
                        waterBills.setBalance(targetUserAccount.getBalance());
                        waterBills = waterBillsManager.saveOrUpdate(waterBills);
                        //公共云用户不记录双账号台账
                        if (!CloudUtils.isPublicCloudUser(targetUser)) {
                            couponMoney = source_couponMoney;
                            newMoney = source_newMoney;
                            waterBills = parent.getWaterBills(targetGroup, targetUser, targetGroup.getId(), userVm, virtualMachine, externalOrder, startTime, endTime, !userAccount ? newMoney : money, price, "按需使用");
                            //将优惠券抵掉的部分退回
                            if (!userAccount && parent.isCouponAvaliable(targetGroup.getId(), "demand")) {
                                BigDecimal result = couponService.runCoupon(targetGroup.getId(), "demand", couponMoney, waterBills);
                                newMoney = newMoney.add(result);
                                waterBills = parent.getWaterBills(targetGroup, targetUser, targetGroup.getId(), userVm, virtualMachine, externalOrder, startTime, endTime, newMoney, price, "按需使用");
                            }
                            // The group-side row is given the same list of power-on spans.
                            waterBills.setRemark(waterBills.getRemark() + ", " + remark);
                            targetGroupAccount.setBalance(BigDecimal.valueOf(targetGroupAccount.getBalance()).subtract(newMoney).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
                            targetGroupAccount = accountManager.saveOrUpdate(targetGroupAccount);
                            waterBills.setBalance(targetGroupAccount.getBalance());
                            waterBills = waterBillsManager.saveOrUpdate(waterBills);
                        }
                        //锁定周期
                        userVm.setLockTime(nextTime.toDate());
                        //更新计费
                        userVm.setBillTime(nextTime.getMillis());
                        // Bill time and lock time move to one hour after the billed period, e.g.
                        // period 11:00 gives 12:00. If the clock is already past that, a recursive
                        // call can proceed straight away.
                        userVm.setActive(true);
                        userVm = userVmManager.saveOrUpdate(userVm);
                        //设置计费状态
                        for (TimeRange timeRange : timeRanges) {
                            // Each billed range is marked level 3, which takes it out of the
                            // uncharged query, so the same hour is not charged twice.
                            timeRange.setLevel(3);
                            timeRange = timeRangeManager.saveOrUpdate(timeRange);
                        }
                        //提交收益
                        parent.commitIncome(price, userVm, "demand", startTime, endTime, hours);
                        //执行计费后策略
                        strategyService.runStrategyPostAccount(runStrategies, userVm);
                        // retry is the number of distinct hours found by this call. Each recursive
                        // call queries again, so the count drops by one per billed hour: three
                        // pending hours give three calls, and the last stops with retry 1. A
                        // failure branch ends the chain.
                        if (retry > 1) {
                            singleRun();
                        }
                    } else {
                        List<User> reportUsers = new ArrayList<>();
                        reportUsers.add(targetUser);
                        MessageBuilder.MESSAGE("account.accountFail").setTitleFormat().setMessageFormat("共享云工作站：" + virtualMachine.getName()).report(reportUsers);
                        // On a failed balance check the user is notified and the record is
                        // deactivated with the bill time at the period end. The ranges stay at
                        // level 2, so the hour is charged again on a later run.
                        userVm.setBillTime(endTime.getMillis());
                        userVm.setActive(false);
                        userVm = userVmManager.saveOrUpdate(userVm);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // An exception during charging also moves the bill time to the period end;
                    // whether the account was already debited is not tracked here.
                    userVm.setBillTime(endTime.getMillis());
                    userVm = userVmManager.saveOrUpdate(userVm);
                    return;
                }
            } catch (Exception e) {
                // Failures before the charging block are only printed; run still counts down the
                // latch after singleRun returns.
                e.printStackTrace();
            }
        }

        public UserVm getUserVm() {
            return userVm;
        }

        public void setUserVm(UserVm userVm) {
            this.userVm = userVm;
        }

        public CountDownLatch getLatch() {
            return latch;
        }

        public void setLatch(CountDownLatch latch) {
            this.latch = latch;
        }

        public UserVmAccount getParent() {
            return parent;
        }

        public void setParent(UserVmAccount parent) {
            this.parent = parent;
        }
    }

    /**
     * 包年包月计费
     */
    @Override
    public void packageAccounter(String userResourceId) {
        logger.info("UserVm 包年包月计费服务启动中...");
        try {
            UserVmManager userVmManager = SpringContextHelper.getBean(UserVmManager.class);
            // Loads one record by id without checking its billType or startBill flag, then runs a
            // single package runner on a one-thread pool and waits up to one minute.
            UserVm userVm = userVmManager.getById(userResourceId);
            CountDownLatch latch = new CountDownLatch(1);
            ExecutorService executorService = Executors.newFixedThreadPool(1);
            PackageUserVmAccountRunner packageUserVmAccountRunner = new PackageUserVmAccountRunner(userVm, latch, this);
            executorService.submit(packageUserVmAccountRunner);
            latch.await(1, TimeUnit.MINUTES);
            executorService.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("UserVm 包年包月计费服务出错：" + e.getMessage());
        }
        logger.info("UserVm 包年包月计费服务已结束...");
    }

    /**
     * 连续包月计费
     */
    @Override
    public void monthAccounter(String userResourceId) {
        logger.info("UserVm 连续包月计费服务启动中...");
        try {
            UserVmManager userVmManager = SpringContextHelper.getBean(UserVmManager.class);
            // Same single-record path for continuous-month mode, with a one-count latch and a
            // one-minute wait.
            UserVm userVm = userVmManager.getById(userResourceId);
            CountDownLatch latch = new CountDownLatch(1);
            ExecutorService executorService = Executors.newFixedThreadPool(1);
            MonthUserVmAccountRunner packageUserVmAccountRunner = new MonthUserVmAccountRunner(userVm, latch, this);
            executorService.submit(packageUserVmAccountRunner);
            latch.await(1, TimeUnit.MINUTES);
            executorService.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("UserVm 连续包月计费服务出错：" + e.getMessage());
        }
        logger.info("UserVm 连续包月计费服务已结束...");
    }

    /**
     * 按需计费
     */
    @Override
    public void demandAccounter(String userResourceId) {
        logger.info("UserVm 按需计费服务启动中...");
        try {
            UserVmManager userVmManager = SpringContextHelper.getBean(UserVmManager.class);
            // Same single-record path for demand mode. Unlike the batch, there is no
            // private-resource check here, so the record is charged whatever its wiseServerId.
            UserVm userVm = userVmManager.getById(userResourceId);
            CountDownLatch latch = new CountDownLatch(1);
            ExecutorService executorService = Executors.newFixedThreadPool(1);
            DemandUserVmAccountRunner packageUserVmAccountRunner = new DemandUserVmAccountRunner(userVm, latch, this);
            executorService.submit(packageUserVmAccountRunner);
            latch.await(1, TimeUnit.MINUTES);
            executorService.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("UserVm 按需计费服务出错：" + e.getMessage());
        }
        logger.info("UserVm 按需计费服务已结束...");
    }
}

/*
 * Charges group-owned network disks (GroupDisk records) to their group's account for the "package"
 * and "month" billing modes, while the on-demand hooks do nothing. The scheduler entry points load
 * every disk with the matching billType whose startBill is true. Each disk goes to a runner on a
 * pool of at most ten threads, and the entry point waits on a shared CountDownLatch that each
 * runner counts down in its finally block. A runner decides from billTime, expireTime and active
 * whether a span is due, prices it through getDiskPackagePrice, checks the account and applies
 * coupons. It then writes a WaterBills record and the new balance and moves billTime to the end of
 * the charged span; a pending package change on an already paid disk is settled by handleGap
 * instead.
 */
package com.norvalio.main.center.finance.account;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.account.Account;
import com.norvalio.main.api.model.billing.account.WaterBills;
import com.norvalio.main.api.model.billing.monitor.Accounter;
import com.norvalio.main.api.model.billing.price.DiskPrice;
import com.norvalio.main.api.model.billing.strategy.RunStrategy;
import com.norvalio.main.api.model.billing.strategy.StrategyPayload;
import com.norvalio.main.api.model.console.DiskPackage;
import com.norvalio.main.api.model.external.ExternalOrder;
import com.norvalio.main.api.model.resource.GroupDisk;
import com.norvalio.main.center.finance.CouponService;
import com.norvalio.main.center.strategy.StrategyService;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.billing.AccountManager;
import com.norvalio.main.module.billing.WaterBillsManager;
import com.norvalio.main.module.billing.price.DiskPriceManager;
import com.norvalio.main.module.console.DiskPackageManager;
import com.norvalio.main.module.resource.GroupDiskManager;
import com.norvalio.main.utils.CloudUtils;
import com.norvalio.main.utils.DateUtil;
import com.norvalio.main.utils.MessageBuilder;
import com.norvalio.main.utils.SpringContextHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each method fetches its managers from SpringContextHelper at call time, so no bean references
 * are held in fields; the static runner classes reach the private helpers here through the parent
 * reference they are given.
 */
public class GroupDiskAccount extends Accounter {
    public static final String RES_TYPE_GROUPDISK = "groupDisk";
    private Logger logger = LoggerFactory.getLogger(GroupDiskAccount.class);

    /**
     * Returns the hourly unit price after discount and pre-account strategies, or a negative value
     * when no usable price exists; it may also save the disk to cache a price or default its
     * discount.
     */
    private BigDecimal getDiskPackagePrice(GroupDisk groupDisk, boolean lastDisk, String groupId, String billType, List<RunStrategy> runStrategies) {
        DiskPriceManager diskPriceManager = SpringContextHelper.getBean(DiskPriceManager.class);
        GroupDiskManager groupDiskManager = SpringContextHelper.getBean(GroupDiskManager.class);
        DiskPackageManager diskPackageManager = SpringContextHelper.getBean(DiskPackageManager.class);
        StrategyService strategyService = SpringContextHelper.getBean(StrategyService.class);
        // -1 marks "no price found"; it stays -1 when the package is missing, when no DiskPrice
        // row exists, or when billType matches none of the three cases, and callers test the
        // returned value for < 0.
        BigDecimal instancePrice = BigDecimal.valueOf(-1D);
        // A positive price already stored on the disk wins over the price table; it is the
        // undiscounted value cached at the save step below, so the discount is applied afresh on
        // every call.
        if (groupDisk.getPrice() != null && groupDisk.getPrice() > 0) {
            instancePrice = BigDecimal.valueOf(groupDisk.getPrice());
        } else {
            // lastDisk selects the package the disk had before its latest change, which handleGap
            // needs in order to price the old configuration.
            DiskPackage diskPackage = diskPackageManager.getById(lastDisk ? groupDisk.getLastDiskPackageId() : groupDisk.getDiskPackageId());
            if (diskPackage == null) {
                logger.warn("{} 未发现关联的DiskPackage，无法执行扣费！", groupDisk.getId());
            } else {
                DiskPrice target = null;
                List<DiskPrice> diskPrices = diskPriceManager.getByFilter("diskId#EQUAL#" + diskPackage.getId() + "_&_groupId#EQUAL#" + groupId);
                // With no row for this package and group, a placeholder row with all three prices
                // at -1 is saved and instancePrice stays -1; later calls find that row and read -1
                // from it until it is edited.
                if (diskPrices.size() == 0) {
                    DiskPrice diskPrice = new DiskPrice();
                    diskPrice.setPrice(-1.d); // 表示价格还未配置！
                    diskPrice.setDprice(-1.d);
                    diskPrice.setMprice(-1.d);
                    diskPrice.setGroupId(groupId);
                    diskPrice.setDiskId(diskPackage.getId());
                    diskPrice = diskPriceManager.saveOrUpdate(diskPrice);
                } else {
                    // Only the first matching row is used; billType "demand", "package" and
                    // "month" read dprice, price and mprice respectively.
                    target = diskPrices.get(0);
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
                        default:
                            break;
                    }
                }
            }
            // Only a positive looked-up price is cached on the disk and saved, so the next call
            // takes the stored-price path above.
            if (instancePrice.doubleValue() > 0) {
                groupDisk.setPrice(instancePrice.doubleValue());
                groupDisk = groupDiskManager.saveOrUpdate(groupDisk);
            }
        }

        // A discount of 0 is treated as unset and saved as 1, so an undiscounted disk is not
        // priced at zero.
        if (groupDisk.getDiscount() == 0) {
            groupDisk.setDiscount(1.D);
            groupDisk = groupDiskManager.saveOrUpdate(groupDisk);
        }
        // Example: base price 2.0 with discount 0.8 gives 1.6 before strategies; a negative marker
        // is left unscaled so it stays negative.
        if (instancePrice.doubleValue() > 0) {
            instancePrice = instancePrice.multiply(BigDecimal.valueOf(groupDisk.getDiscount()));
        }
        // Source and target both start at the discounted price; runStrategyPreAccount may replace
        // the payload's target, and only the target is returned.
        StrategyPayload payload = new StrategyPayload();
        payload.setSourcePrice(instancePrice);
        payload.setTargetPrice(instancePrice);
        payload = strategyService.runStrategyPreAccount(runStrategies, payload, groupDisk);
        return payload.getTargetPrice();
    }

    /**
     * Builds an unsaved spend record for one charged span; callers set the balance and save it,
     * and handleGap may change ctype and prefix the remark. The group's id goes in userId and
     * userName is left empty.
     */
    private WaterBills getWaterBills(Group targetGroup, GroupDisk groupDisk, DiskPackage diskPackage, ExternalOrder externalOrder, DateTime startTime, DateTime endTime, BigDecimal money, BigDecimal price, String billType) {
        WaterBills waterBills = new WaterBills();
        waterBills.setGroupName(targetGroup.getName());
        waterBills.setUserName("");
        waterBills.setProductCode("PRO06");
        waterBills.setProductName("区块链网盘");
        waterBills.setProductType("区块链网盘");
        waterBills.setUserResourceId(groupDisk.getId());
        waterBills.setResourceId(groupDisk.getDiskPackageId());
        waterBills.setUserId(targetGroup.getId());
        waterBills.setResourceName("区块链网盘：" + diskPackage.getName());
        waterBills.setExternalOrderId(externalOrder == null ? null : externalOrder.getId());
        waterBills.setCtype("spend");
        // The period key is the year and month of the span's start, so a span crossing a month
        // boundary is filed under its first month.
        waterBills.setPeriod(DateUtil.formatDate(startTime.toDate(), "yyyy-MM"));
        waterBills.setBillType(billType);
        waterBills.setTimerange(DateUtil.formatDate(startTime.toDate(), "yyyy-MM-dd HH:mm:ss") + " 到 " + DateUtil.formatDate(endTime.toDate(), "yyyy-MM-dd HH:mm:ss"));
        // Money and the unit price are rounded half-up to two decimals only for the record, e.g.
        // 12.345 becomes 12.35; the caller updates the account separately.
        waterBills.setMoney(money.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
        waterBills.setDescri("区块链网盘：" + diskPackage.getName() + " 预扣费");
        waterBills.setRemark(billType + "，单价：" + price.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "元/每小时");
        waterBills.setCreateTime(new Date());
        return waterBills;
    }

    /**
     * 处理变配差价：升级时按剩余时长补扣差价，降级时按剩余时长退回差价
     */
    private void handleGap(GroupDisk groupDisk, ExternalOrder externalOrder, String billType, String billTypeDescri) {
        // Runners call this only when the disk is paid up to a future billTime and
        // lastDiskPackageId is still set; it settles the price difference for the time left until
        // billTime.
        UserManager userManager = SpringContextHelper.getBean(UserManager.class);
        GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
        DiskPackageManager diskPackageManager = SpringContextHelper.getBean(DiskPackageManager.class);
        WaterBillsManager waterBillsManager = SpringContextHelper.getBean(WaterBillsManager.class);
        AccountManager accountManager = SpringContextHelper.getBean(AccountManager.class);
        GroupDiskManager groupDiskManager = SpringContextHelper.getBean(GroupDiskManager.class);
        Group targetGroup = groupManager.getById(groupDisk.getGroupId());
        DiskPackage diskPackage = diskPackageManager.getById(groupDisk.getDiskPackageId());
        Account targetGroupAccount = getUserAccount(targetGroup.getId());
        DiskPackage currentDiskPackage = diskPackageManager.getById(groupDisk.getDiskPackageId());
        DiskPackage lastDiskPackage = diskPackageManager.getById(groupDisk.getLastDiskPackageId());
        // Hours left in the paid span, to six decimals; example billTime 10 hours after now gives
        // 36000000 / 3600000 = 10.000000.
        BigDecimal hours = BigDecimal.valueOf(groupDisk.getBillTime() - System.currentTimeMillis()).divide(BigDecimal.valueOf(1000 * 3600), 6, BigDecimal.ROUND_HALF_UP);
        // Clearing the cached price forces each lookup to read the price table for the "default"
        // group with no strategies; the old package is priced first, so the current package's
        // positive price is the one left cached on the disk.
        groupDisk.setPrice(null);
        BigDecimal lastPrice = getDiskPackagePrice(groupDisk, true, "default", "package", new ArrayList<>());
        groupDisk.setPrice(null);
        BigDecimal currentPrice = getDiskPackagePrice(groupDisk, false, "default", "package", new ArrayList<>());
        BigDecimal money = null;
        BigDecimal gap = null;
        Boolean drawBack = false;
        // Only a strictly larger current size counts as an upgrade; equal sizes go to the refund
        // branch, where gap is last minus current.
        if (currentDiskPackage.getSize() > lastDiskPackage.getSize()) { // 使用变配方式实现升级
            gap = currentPrice.subtract(lastPrice);
            drawBack = false;
            // Example: current price 3, last price 2 and 10 hours left give gap 1 and money 10 to
            // deduct; with the sizes reversed the same 10 is refunded.
            money = hours.multiply(gap);
        } else { // 需要退钱
            gap = lastPrice.subtract(currentPrice);
            drawBack = true;
            money = hours.multiply(gap);
        }
        WaterBills waterBills;
        // The record spans now to billTime and quotes the current unit price; its ctype and remark
        // prefix are then set by direction.
        waterBills = getWaterBills(targetGroup, groupDisk, diskPackage, externalOrder, DateTime.now(), new DateTime(groupDisk.getBillTime()), money, currentPrice, billTypeDescri);
        if (drawBack) {
            waterBills.setCtype("income");
            waterBills.setRemark("资源费用退回," + waterBills.getRemark());
        } else {
            waterBills.setCtype("spend");
            waterBills.setRemark("资源费用补差价," + waterBills.getRemark());
        }
        if (drawBack) {
            // Balance is adjusted with BigDecimal and rounded half-up to two decimals before being
            // stored back as a double; the bill then records that balance.
            targetGroupAccount.setBalance(BigDecimal.valueOf(targetGroupAccount.getBalance()).add(money).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
        } else {
            targetGroupAccount.setBalance(BigDecimal.valueOf(targetGroupAccount.getBalance()).subtract(money).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
        }
        waterBills.setBalance(targetGroupAccount.getBalance());
        waterBills = waterBillsManager.saveOrUpdate(waterBills);
        targetGroupAccount = accountManager.saveOrUpdate(targetGroupAccount);
        // Clearing lastDiskPackageId ends the gap state, since runners call handleGap only while
        // it is non-null.
        groupDisk.setLastDiskPackageId(null);
        groupDisk = groupDiskManager.saveOrUpdate(groupDisk);
        if (drawBack) {
            // Refunds pass both unit prices and the refunded total; upgrades pass the hourly gap
            // with the hours.
            commitDrawback(lastPrice, currentPrice, groupDisk, billType, DateTime.now(), new DateTime(groupDisk.getBillTime()), money);
        } else {
            // The gap is booked for the hours left. For example, a gap of 1 for 10 hours gives 10.
            commitIncome(gap, groupDisk, billType, DateTime.now(), new DateTime(groupDisk.getBillTime()), hours);
        }
    }

    /**
     * 包年包月的计费原理
     */
    @Override
    public void packageAccounter() {
        logger.info("GroupDisk 包年包月计费服务启动中...");
        try {
            GroupDiskManager groupDiskManager = SpringContextHelper.getBean(GroupDiskManager.class); // 查询所有正在运作的包年包月资源
            // Only disks with billType package and startBill true are charged; an empty list
            // returns before any pool is made.
            List<GroupDisk> userDisks = groupDiskManager.getByFilter("billType#EQUAL#package_&_startBill#EQUAL#true");
            if (userDisks.size() == 0)
                return;
            // One latch count per disk; each runner counts down in its finally block, even when it
            // fails.
            CountDownLatch latch = new CountDownLatch(userDisks.size());
            // Pool size is the disk count capped at 10; example 25 disks give 10 threads and the
            // other 15 queue.
            ExecutorService executorService = Executors.newFixedThreadPool(userDisks.size() > 10 ? 10 : userDisks.size());
            for (GroupDisk groupDisk : userDisks) { // 遍历每一个包年包月资源，进行独立的计费工作
                PackageGroupDiskAccountRunner packageGroupDiskAccountRunner = new PackageGroupDiskAccountRunner(groupDisk, latch, this);
                executorService.submit(packageGroupDiskAccountRunner);
                try {
                    // Submissions are spaced 100 ms apart, so queuing N disks takes at least N ×
                    // 100 ms.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupted sleep is only printed; the loop keeps submitting.
                    e.printStackTrace();
                }
            }
            // Waits up to one minute per disk (25 disks, 25 minutes); on timeout the method goes
            // on, and shutdown still lets running and queued tasks finish in the background.
            latch.await(userDisks.size(), TimeUnit.MINUTES);
            executorService.shutdown();
        } catch (Exception e) {
            // Any failure, including an interrupted wait, is logged here rather than thrown to the
            // scheduler.
            e.printStackTrace();
            logger.error("GroupDisk 包年包月计费服务出错：" + e.getMessage());
        }
        logger.info("GroupDisk 包年包月计费服务已结束...");
    }

    /**
     * Charges one package-mode disk for the whole span from billTime, or now, to expireTime. It
     * holds its own GroupDisk reference and replaces it with each saveOrUpdate result, while the
     * parent supplies pricing, account and bill helpers.
     */
    public static class PackageGroupDiskAccountRunner implements Runnable {
        public static Logger logger = LoggerFactory.getLogger(PackageGroupDiskAccountRunner.class);
        private GroupDisk groupDisk;
        private CountDownLatch latch;
        private GroupDiskAccount parent;

        public PackageGroupDiskAccountRunner(GroupDisk groupDisk, CountDownLatch latch, GroupDiskAccount parent) {
            this.groupDisk = groupDisk;
            this.latch = latch;
            this.parent = parent;
        }

        @Override
        public void run() {
            GroupDiskManager groupDiskManager = SpringContextHelper.getBean(GroupDiskManager.class);
            GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
            DiskPackageManager diskPackageManager = SpringContextHelper.getBean(DiskPackageManager.class);
            WaterBillsManager waterBillsManager = SpringContextHelper.getBean(WaterBillsManager.class);
            AccountManager accountManager = SpringContextHelper.getBean(AccountManager.class);
            StrategyService strategyService = SpringContextHelper.getBean(StrategyService.class);
            CouponService couponService = SpringContextHelper.getBean(CouponService.class);
            try {
                DiskPackage diskPackage = diskPackageManager.getById(groupDisk.getDiskPackageId());
                ExternalOrder externalOrder = parent.getExternalOrder(groupDisk);
                // A stopped disk with a billTime loses it, so a later charge starts from the time
                // of that run rather than resuming the old span.
                if (!groupDisk.getActive() && groupDisk.getBillTime() != null) { // 网盘已停止
                    groupDisk.setBillTime(null);
                    groupDisk = groupDiskManager.saveOrUpdate(groupDisk);
                }
                // Past expiry the disk is only deactivated; nothing is charged.
                if (System.currentTimeMillis() >= groupDisk.getExpireTime().getTime()) { // 网盘已到期
                    groupDisk.setActive(false);
                    groupDiskManager.saveOrUpdate(groupDisk);
                    return;
                }
                // billTime at or beyond expiry means the whole term is already paid.
                if (groupDisk.getBillTime() != null && groupDisk.getBillTime() >= groupDisk.getExpireTime().getTime()) // 网盘已经扣费到期
                    return;
                // Still inside a paid span: the only work is settling a pending package change,
                // then the runner returns without charging.
                if (groupDisk.getBillTime() != null && System.currentTimeMillis() < groupDisk.getBillTime()) { // 网盘已经扣费但还未到期
                    if (groupDisk.getLastDiskPackageId() != null) { // 网盘已经变配但是还未处理差价
                        parent.handleGap(groupDisk, externalOrder, "package", "包年包月");
                    }
                    return;
                }

                Group targetGroup = groupManager.getById(groupDisk.getGroupId());

                // A disk never charged, or cleared above, starts its span now; a leftover
                // lastDiskPackageId is dropped because the charge below prices the current package
                // for the whole span.
                if (groupDisk.getBillTime() == null)
                    groupDisk.setBillTime(System.currentTimeMillis());
                if (groupDisk.getLastDiskPackageId() != null)
                    groupDisk.setLastDiskPackageId(null);
                groupDisk = groupDiskManager.saveOrUpdate(groupDisk);
                DateTime startTime = new DateTime(groupDisk.getBillTime());
                DateTime endTime = new DateTime(groupDisk.getExpireTime());
                // Package mode bills to expiry in one go; example 48 hours to expireTime gives
                // 172800000 / 3600000 = 48.000000 hours.
                BigDecimal hours = BigDecimal.valueOf(endTime.getMillis() - startTime.getMillis()).divide(BigDecimal.valueOf(1000 * 3600), 6, BigDecimal.ROUND_HALF_UP);
                boolean canAccount = true;

                // Strategies for this disk are fetched once and used both to adjust the price
                // before charging and in runStrategyPostAccount after it.
                List<RunStrategy> runStrategies = strategyService.getRunStrategies(groupDisk.getId(), "PRO06", "package");
                BigDecimal price = parent.getDiskPackagePrice(groupDisk, false, "default", "package", runStrategies);
                // A negative price means no usable price; managers are told asynchronously,
                // billTime is saved at the span start and active is left as it was, so the next
                // run tries again.
                if (price.doubleValue() < 0) {
                    logger.warn("DiskPackage单价未配置，无法执行扣费！");
                    parent.reportPriceNotConfigedAsync(targetGroup.getName(),"包年计费","区块链网盘",diskPackage.getName(),groupDisk.getId());
                    canAccount = false;
                }
                if (!canAccount) { // 价格未配置
                    groupDisk.setBillTime(startTime.getMillis());
                    groupDisk = groupDiskManager.saveOrUpdate(groupDisk);
                    return;
                }
                boolean charged = false;
                try {
                    // The full charge is the hourly price times the hours of the span, before any
                    // balance check.
                    BigDecimal money = price.multiply(hours);
                    Account targetGroupAccount = parent.getUserAccount(targetGroup.getId());
                    Boolean preferArrearage = parent.getPreferArrearage(targetGroup); // 是否有资格透支

                    boolean accountOK = false;

                    // A group allowed to go into arrears is charged whatever its balance.
                    if (preferArrearage) { // 有资格的，算
                        accountOK = true;
                    } else {
                        // A missing or empty accountType is saved on the group as "global"; any
                        // type other than global leaves accountOK false, and "single" sets it
                        // false explicitly.
                        String accountType = "global";
                        if (targetGroup.getAccountType() != null && !targetGroup.getAccountType().isEmpty()) {
                            accountType = targetGroup.getAccountType();
                        } else {
                            targetGroup.setAccountType(accountType);
                            targetGroup = groupManager.saveOrUpdate(targetGroup);
                        }
                        // Global accounts pass with any positive balance. If balance plus coupons
                        // cannot cover the full charge, the span shrinks to what they buy: 50
                        // available at price 2 gives 25 hours, endTime start + 90000000 ms and
                        // money 50.
                        if (accountType.compareToIgnoreCase("global") == 0) {
                            if (targetGroupAccount.getBalance() > 0) {
                                accountOK = true;
                            }
                            BigDecimal balanceAndCoupon = parent.getUserOrGroupAvaliableMoney(targetGroupAccount, "package");
                            if (targetGroupAccount.getBalance() > 0 && balanceAndCoupon.doubleValue() < money.doubleValue()) {
                                BigDecimal newHours = balanceAndCoupon.divide(price,6, BigDecimal.ROUND_HALF_UP);
                                DateTime newEndTime = new DateTime(startTime.getMillis() + newHours.multiply(BigDecimal.valueOf(1000)).multiply(BigDecimal.valueOf(3600)).setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
                                endTime = newEndTime;
                                hours = newHours;
                                money = balanceAndCoupon;
                            }
                        }
                        if (accountType.compareToIgnoreCase("single") == 0) {
                            accountOK = false;
                        }
                    }
                    if (accountOK) {
                        BigDecimal couponMoney = null;
                        BigDecimal newMoney = null;
                        // When coupons apply, getCouponScale gives the share of money set aside
                        // for coupons; example money 100 at scale 0.3 gives couponMoney 30 and
                        // newMoney 70.
                        if (parent.isCouponAvaliable(targetGroup.getId(), "package")) {
                            couponMoney = money.multiply(parent.getCouponScale(targetGroupAccount, targetGroup.getId(), "package"));
                            newMoney = money.subtract(couponMoney);
                        } else {
                            couponMoney = BigDecimal.ZERO;
                            newMoney = money;
                        }
                        WaterBills waterBills = parent.getWaterBills(targetGroup, groupDisk, diskPackage, externalOrder, startTime, endTime, newMoney, price, "包年包月");
                        // runCoupon receives the coupon share and the draft bill; whatever it
                        // returns is added to the charged amount and the bill is rebuilt with that
                        // total, e.g. 70 plus 5 gives 75.
                        if (parent.isCouponAvaliable(targetGroup.getId(), "package")) {
                            BigDecimal result = couponService.runCoupon(targetGroup.getId(), "package", couponMoney, waterBills);
                            newMoney = newMoney.add(result);
                            waterBills = parent.getWaterBills(targetGroup, groupDisk, diskPackage, externalOrder, startTime, endTime, newMoney, price, "包年包月");
                        }

                        // The account is saved before the bill, and charged turns true only after
                        // that save; the catch block below reads it to know whether money has
                        // already left the account.
                        targetGroupAccount.setBalance(BigDecimal.valueOf(targetGroupAccount.getBalance()).subtract(newMoney).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
                        targetGroupAccount = accountManager.saveOrUpdate(targetGroupAccount);
                        charged = true;
                        waterBills.setBalance(targetGroupAccount.getBalance());
                        waterBills = waterBillsManager.saveOrUpdate(waterBills);

                        // lockTime and billTime both move to the span end, so runs before then
                        // take the paid-span branch above.
                        groupDisk.setLockTime(endTime.toDate());
                        groupDisk.setBillTime(endTime.getMillis());
                        groupDisk.setActive(true);
                        groupDisk = groupDiskManager.saveOrUpdate(groupDisk);
                        // commitIncome receives the unit price with the span and hours, and the
                        // strategies' post-account hooks run last.
                        parent.commitIncome(price, groupDisk, "package", startTime, endTime, hours);
                        strategyService.runStrategyPostAccount(runStrategies, groupDisk);
                    } else { // 扣费不过，发消息提醒！
                        // Refused charge: the group's enterprise managers are messaged, billTime
                        // returns to the span start and the disk is deactivated; the next run then
                        // clears billTime through the stopped-disk check at the top.
                        List<User> reportUsers = CloudUtils.getEnterpriseManager(targetGroup);
                        MessageBuilder.MESSAGE("account.accountFail").setTitleFormat().setMessageFormat("区块链网盘：" + diskPackage.getName()).report(reportUsers);
                        groupDisk.setBillTime(startTime.getMillis());
                        groupDisk.setActive(false);
                        groupDisk = groupDiskManager.saveOrUpdate(groupDisk);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // After the account was saved, billTime still moves to the span end so the
                    // same span is not charged twice; otherwise the disk is stopped with billTime
                    // back at the span start.
                    if (!charged) groupDisk.setActive(false);
                    groupDisk.setBillTime(charged ? endTime.getMillis() : startTime.getMillis());
                    groupDisk = groupDiskManager.saveOrUpdate(groupDisk);
                }
            } catch (Exception e) {
                // Failures outside the charging block, such as a lookup error, are only printed.
                e.printStackTrace();
            } finally {
                // Counted down on every exit so the waiting accounter is not held until its
                // timeout.
                latch.countDown();
            }
        }

        /**
         * Leaves every field null; groupDisk, latch and parent must be set through the setters
         * before run, which uses all three.
         */
        public PackageGroupDiskAccountRunner() {
        }

        public GroupDisk getGroupDisk() {
            return groupDisk;
        }

        public CountDownLatch getLatch() {
            return latch;
        }

        public GroupDiskAccount getParent() {
            return parent;
        }

        public void setGroupDisk(GroupDisk groupDisk) {
            this.groupDisk = groupDisk;
        }

        public void setLatch(CountDownLatch latch) {
            this.latch = latch;
        }

        public void setParent(GroupDiskAccount parent) {
            this.parent = parent;
        }
    }

    @Override
    public void monthAccounter() {
        logger.info("GroupDisk 连续包月计费服务启动中...");
        try {
            GroupDiskManager groupDiskManager = SpringContextHelper.getBean(GroupDiskManager.class);
            // Same scheduling as the package accounter, for disks with billType month and
            // startBill true, with one month runner per disk.
            List<GroupDisk> userDisks = groupDiskManager.getByFilter("billType#EQUAL#month_&_startBill#EQUAL#true");
            if (userDisks.size() == 0)
                return;
            CountDownLatch latch = new CountDownLatch(userDisks.size());
            ExecutorService executorService = Executors.newFixedThreadPool(userDisks.size() > 10 ? 10 : userDisks.size());
            for (GroupDisk groupDisk : userDisks) {
                MonthGroupDiskAccountRunner monthGroupDiskAccountRunner = new MonthGroupDiskAccountRunner(groupDisk, latch, this);
                executorService.submit(monthGroupDiskAccountRunner);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            latch.await(userDisks.size(), TimeUnit.MINUTES);
            executorService.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("GroupDisk 连续包月计费服务出错：" + e.getMessage());
        }
        logger.info("GroupDisk 连续包月计费服务已结束...");
    }

    /**
     * Follows the same checks, pricing, account rules, coupons and save order as the package
     * runner, but each run charges at most one month-long span instead of the whole term.
     */
    public static class MonthGroupDiskAccountRunner implements Runnable {
        public static Logger logger = LoggerFactory.getLogger(MonthGroupDiskAccountRunner.class);
        private GroupDisk groupDisk;
        private CountDownLatch latch;
        private GroupDiskAccount parent;

        public MonthGroupDiskAccountRunner(GroupDisk groupDisk, CountDownLatch latch, GroupDiskAccount parent) {
            this.groupDisk = groupDisk;
            this.latch = latch;
            this.parent = parent;
        }

        @Override
        public void run() {
            GroupDiskManager groupDiskManager = SpringContextHelper.getBean(GroupDiskManager.class);
            GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
            DiskPackageManager diskPackageManager = SpringContextHelper.getBean(DiskPackageManager.class);
            AccountManager accountManager = SpringContextHelper.getBean(AccountManager.class);
            WaterBillsManager waterBillsManager = SpringContextHelper.getBean(WaterBillsManager.class);
            StrategyService strategyService = SpringContextHelper.getBean(StrategyService.class);
            CouponService couponService = SpringContextHelper.getBean(CouponService.class);
            try {
                ExternalOrder externalOrder = parent.getExternalOrder(groupDisk);
                if (!groupDisk.getActive() && groupDisk.getBillTime() != null) { // 网盘已停止
                    groupDisk.setBillTime(null);
                    groupDisk = groupDiskManager.saveOrUpdate(groupDisk);
                }
                if (System.currentTimeMillis() >= groupDisk.getExpireTime().getTime()) { // 网盘已到期
                    groupDisk.setActive(false);
                    groupDiskManager.saveOrUpdate(groupDisk);
                    return;
                }
                if (groupDisk.getBillTime() != null && groupDisk.getBillTime() >= groupDisk.getExpireTime().getTime()) // 网盘已经扣费到期
                    return;
                if (groupDisk.getBillTime() != null && System.currentTimeMillis() < groupDisk.getBillTime()) { // 网盘已经扣费但还未到期
                    if (groupDisk.getLastDiskPackageId() != null) { // 网盘已经变配但是还未处理差价
                        parent.handleGap(groupDisk, externalOrder, "month", "连续包月");
                    }
                    return;
                }

                // Package and group are loaded only after the early returns, so a disk that is
                // expired or already paid needs neither lookup.
                DiskPackage diskPackage = diskPackageManager.getById(groupDisk.getDiskPackageId());
                Group targetGroup = groupManager.getById(groupDisk.getGroupId());

                if (groupDisk.getBillTime() == null)
                    groupDisk.setBillTime(System.currentTimeMillis());
                if (groupDisk.getLastDiskPackageId() != null)
                    groupDisk.setLastDiskPackageId(null);
                groupDisk = groupDiskManager.saveOrUpdate(groupDisk);
                DateTime startTime = new DateTime(groupDisk.getBillTime());
                // Example: 30 days is 2592000000 ms, plus 34560000 gives 2626560000 ms, which the
                // hours step turns into 729.6 hours.
                DateTime endTime = startTime.plusDays(30).plusMillis(34560000); // 30 天再加 0.4 天
                // The span never runs past expireTime; example expiry 100 hours after start caps
                // hours at 100.000000.
                if (endTime.getMillis() > groupDisk.getExpireTime().getTime())
                    endTime = new DateTime(groupDisk.getExpireTime().getTime());
                BigDecimal hours = BigDecimal.valueOf(endTime.getMillis() - startTime.getMillis()).divide(BigDecimal.valueOf(1000 * 3600), 6, BigDecimal.ROUND_HALF_UP);
                boolean canAccount = true;

                // Strategies and the price table are read for "month", so the DiskPrice mprice
                // column is used.
                List<RunStrategy> runStrategies = strategyService.getRunStrategies(groupDisk.getId(), "PRO06", "month");
                BigDecimal price = parent.getDiskPackagePrice(groupDisk, false, "default", "month", runStrategies);
                if (price.doubleValue() < 0) {
                    logger.warn("DiskPackage单价未配置，无法执行扣费！");
                    parent.reportPriceNotConfigedAsync(targetGroup.getName(),"连续包月计费","区块链网盘",diskPackage.getName(),groupDisk.getId());
                    canAccount = false;
                }

                if (!canAccount) { // 价格未配置
                    groupDisk.setBillTime(startTime.getMillis());
                    groupDisk = groupDiskManager.saveOrUpdate(groupDisk);
                    return;
                }
                boolean charged = false;
                try {
                    BigDecimal money = price.multiply(hours);
                    Account targetGroupAccount = parent.getUserAccount(targetGroup.getId());
                    Boolean preferArrearage = parent.getPreferArrearage(targetGroup); // 是否有资格透支

                    boolean accountOK = false;

                    if (preferArrearage) { // 有资格的，算
                        accountOK = true;
                    } else {
                        String accountType = "global";
                        if (targetGroup.getAccountType() != null && !targetGroup.getAccountType().isEmpty()) {
                            accountType = targetGroup.getAccountType();
                        } else {
                            targetGroup.setAccountType(accountType);
                            targetGroup = groupManager.saveOrUpdate(targetGroup);
                        }
                        if (accountType.compareToIgnoreCase("global") == 0) {
                            if (targetGroupAccount.getBalance() > 0) {
                                accountOK = true;
                            }
                            BigDecimal balanceAndCoupon = parent.getUserOrGroupAvaliableMoney(targetGroupAccount, "month");
                            // The same shortening applies here: a group whose balance and coupons
                            // cover only part of the month is charged up to that point, and
                            // billTime ends there.
                            if (targetGroupAccount.getBalance() > 0 && balanceAndCoupon.doubleValue() < money.doubleValue()) {
                                BigDecimal newHours = balanceAndCoupon.divide(price,6, BigDecimal.ROUND_HALF_UP);
                                DateTime newEndTime = new DateTime(startTime.getMillis() + newHours.multiply(BigDecimal.valueOf(1000)).multiply(BigDecimal.valueOf(3600)).setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
                                endTime = newEndTime;
                                hours = newHours;
                                money = balanceAndCoupon;
                            }
                        }
                        if (accountType.compareToIgnoreCase("single") == 0) {
                            accountOK = false;
                        }
                    }

                    if (accountOK) {
                        BigDecimal couponMoney = null;
                        BigDecimal newMoney = null;
                        if (parent.isCouponAvaliable(targetGroup.getId(), "month")) {
                            couponMoney = money.multiply(parent.getCouponScale(targetGroupAccount, targetGroup.getId(), "month"));
                            newMoney = money.subtract(couponMoney);
                        } else {
                            couponMoney = BigDecimal.ZERO;
                            newMoney = money;
                        }
                        WaterBills waterBills = parent.getWaterBills(targetGroup, groupDisk, diskPackage, externalOrder, startTime, endTime, newMoney, price, "连续包月");
                        if (parent.isCouponAvaliable(targetGroup.getId(), "month")) {
                            BigDecimal result = couponService.runCoupon(targetGroup.getId(), "month", couponMoney, waterBills);
                            newMoney = newMoney.add(result);
                            waterBills = parent.getWaterBills(targetGroup, groupDisk, diskPackage, externalOrder, startTime, endTime, newMoney, price, "连续包月");
                        }

                        // Account saved first, then charged set, then the bill recorded with the
                        // new balance, matching the package runner.
                        targetGroupAccount.setBalance(BigDecimal.valueOf(targetGroupAccount.getBalance()).subtract(newMoney).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
                        targetGroupAccount = accountManager.saveOrUpdate(targetGroupAccount);
                        charged = true;

                        waterBills.setBalance(targetGroupAccount.getBalance());
                        waterBills = waterBillsManager.saveOrUpdate(waterBills);

                        groupDisk.setLockTime(endTime.toDate());
                        // billTime at the month end means the next charge starts exactly where
                        // this one stopped.
                        groupDisk.setBillTime(endTime.getMillis());
                        groupDisk.setActive(true);
                        groupDisk = groupDiskManager.saveOrUpdate(groupDisk);
                        parent.commitIncome(price, groupDisk, "month", startTime, endTime, hours);
                        strategyService.runStrategyPostAccount(runStrategies, groupDisk);
                    } else { // 扣费不过，发消息提醒！
                        // On refusal the disk stops; a later run clears billTime and starts a
                        // fresh month from its own time.
                        List<User> reportUsers = CloudUtils.getEnterpriseManager(targetGroup);
                        MessageBuilder.MESSAGE("account.accountFail").setTitleFormat().setMessageFormat("区块链网盘：" + diskPackage.getName()).report(reportUsers);
                        groupDisk.setBillTime(startTime.getMillis());
                        groupDisk.setActive(false);
                        groupDisk = groupDiskManager.saveOrUpdate(groupDisk);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // On error before the balance is saved, billTime goes back to the period start and
                    // the disk is stopped; after it, billTime moves to the charged end.
                    groupDisk.setBillTime(charged ? endTime.getMillis() : startTime.getMillis());
                    if (!charged) groupDisk.setActive(false);
                    groupDisk = groupDiskManager.saveOrUpdate(groupDisk);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Counted down on every exit so the waiting accounter is released.
                latch.countDown();
            }
        }

        /**
         * Leaves every field null; groupDisk, latch and parent must be set through the setters
         * before run.
         */
        public MonthGroupDiskAccountRunner() {
        }

        public GroupDisk getGroupDisk() {
            return groupDisk;
        }

        public CountDownLatch getLatch() {
            return latch;
        }

        public GroupDiskAccount getParent() {
            return parent;
        }

        public void setGroupDisk(GroupDisk groupDisk) {
            this.groupDisk = groupDisk;
        }

        public void setLatch(CountDownLatch latch) {
            this.latch = latch;
        }

        public void setParent(GroupDiskAccount parent) {
            this.parent = parent;
        }
    }

    /**
     * On-demand charging does nothing for group disks; the method returns at once.
     */
    @Override
    public void demandAccounter() {

    }

    /**
     * Charges a single disk by id on a one-thread pool and waits at most one minute; no billType
     * or startBill filter is applied, so the caller chooses the disk.
     */
    @Override
    public void packageAccounter(String userResourceId) {
        logger.info("GroupDisk 包年包月计费服务启动中...");
        try {
            GroupDiskManager groupDiskManager = SpringContextHelper.getBean(GroupDiskManager.class);
            GroupDisk groupDisk = groupDiskManager.getById(userResourceId);
            CountDownLatch latch = new CountDownLatch(1);
            ExecutorService executorService = Executors.newFixedThreadPool(1);
            PackageGroupDiskAccountRunner packageGroupDiskAccountRunner = new PackageGroupDiskAccountRunner(groupDisk, latch, this);
            executorService.submit(packageGroupDiskAccountRunner);
            latch.await(1, TimeUnit.MINUTES);
            executorService.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("GroupDisk 包年包月计费服务出错：" + e.getMessage());
        }
        logger.info("GroupDisk 包年包月计费服务已结束...");
    }

    /**
     * Same single-disk path as above, running the month runner.
     */
    @Override
    public void monthAccounter(String userResourceId) {
        logger.info("GroupDisk 连续包月计费服务启动中...");
        try {
            GroupDiskManager groupDiskManager = SpringContextHelper.getBean(GroupDiskManager.class);
            GroupDisk groupDisk = groupDiskManager.getById(userResourceId);
            CountDownLatch latch = new CountDownLatch(1);
            ExecutorService executorService = Executors.newFixedThreadPool(1);
            MonthGroupDiskAccountRunner monthGroupDiskAccountRunner = new MonthGroupDiskAccountRunner(groupDisk, latch, this);
            executorService.submit(monthGroupDiskAccountRunner);
            latch.await(1, TimeUnit.MINUTES);
            executorService.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("GroupDisk 连续包月计费服务出错：" + e.getMessage());
        }
        logger.info("GroupDisk 连续包月计费服务已结束...");
    }

    /**
     * On-demand charging by id also does nothing for group disks.
     */
    @Override
    public void demandAccounter(String userResourceId) {

    }
}

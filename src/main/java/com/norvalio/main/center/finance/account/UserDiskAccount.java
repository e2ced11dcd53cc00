/*
 * Prepaid billing for user disks under the package plan (one charge from the bill time to expiry)
 * and the month plan (rolling periods of just over 30 days), with the on-demand entry points left
 * empty. The batch entry points load disks whose bill type matches and whose startBill flag is
 * true, keep those larger than 100, and hand each one to a runner on a pool of at most ten threads
 * that share one latch. The single-resource entry points do the same for one disk looked up by id.
 * Each runner reads expireTime, billTime, active and lastDiskPackageId to decide whether to expire
 * the disk, settle a package change through handleGap, or bill a new period priced by
 * getDiskPackagePrice, possibly shortened to what the account can pay, and recorded through
 * getWaterBills. billTime works as the billing cursor: after a debit it moves to the period end,
 * so later passes skip the disk until that moment has passed.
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
import com.norvalio.main.api.model.resource.UserDisk;
import com.norvalio.main.center.finance.CouponService;
import com.norvalio.main.center.strategy.StrategyService;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.billing.AccountManager;
import com.norvalio.main.module.billing.WaterBillsManager;
import com.norvalio.main.module.billing.price.DiskPriceManager;
import com.norvalio.main.module.console.DiskPackageManager;
import com.norvalio.main.module.resource.UserDiskManager;
import com.norvalio.main.utils.CloudUtils;
import com.norvalio.main.utils.DateUtil;
import com.norvalio.main.utils.MessageBuilder;
import com.norvalio.main.utils.SpringContextHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
 * getUserAccount, saveAcountLog, commitIncome, commitDrawback and the coupon and report helpers
 * called below are not declared here, so they come from Accounter.
 */
public class UserDiskAccount extends Accounter {

	public static final String RES_TYPE_USERDISK = "userDisk";

	/**
	 * Used by the dispatch methods and getDiskPackagePrice; the two runner classes log through
	 * their own static loggers instead.
	 */
	private Logger logger = LoggerFactory.getLogger(UserDiskAccount.class);

	/**
	 * Returns the hourly price of the disk's current package (lastDisk false) or its previous
	 * package (lastDisk true) for the given group id and bill type, after the disk's discount and
	 * the pre-account strategies. A result of -1 marks a price that could not be found, and
	 * callers test for a negative value before charging.
	 */
	private BigDecimal getDiskPackagePrice(UserDisk userDisk, boolean lastDisk, String groupId, String billType,
			List<RunStrategy> runStrategies) {
		DiskPriceManager diskPriceManager = SpringContextHelper.getBean(DiskPriceManager.class);
		UserDiskManager userDiskManager = SpringContextHelper.getBean(UserDiskManager.class);
		DiskPackageManager diskPackageManager = SpringContextHelper.getBean(DiskPackageManager.class);
		StrategyService strategyService = SpringContextHelper.getBean(StrategyService.class);
		// Stays -1 when the package is missing, when no price row exists, or when billType is none
		// of the three known values.
		BigDecimal instancePrice = BigDecimal.valueOf(-1D);
		// A positive price already stored on the disk wins for the current package; the previous
		// package, or a missing or non-positive price, sends the lookup to the price table.
		if (lastDisk || userDisk.getPrice() == null || userDisk.getPrice() <= 0D) {
			// lastDisk only selects which package id is looked up; the group id and bill type
			// filter the price rows the same way for both packages.
			DiskPackage diskPackage = diskPackageManager
					.getById(lastDisk ? userDisk.getLastDiskPackageId() : userDisk.getDiskPackageId());
			if (diskPackage == null) {
				logger.warn("{} 未发现关联的DiskPackage，无法执行扣费！", userDisk.getId());
			} else {
				DiskPrice target = null;
				List<DiskPrice> diskPrices = diskPriceManager
						.getByFilter("diskId#EQUAL#" + diskPackage.getId() + "_&_groupId#EQUAL#" + groupId);
				// With no row, a placeholder holding -1 in all three price columns is saved, so
				// later lookups find a row and read -1 from it; instancePrice keeps its -1 for
				// this call.
				if (diskPrices.size() == 0) {
					DiskPrice diskPrice = new DiskPrice();
					diskPrice.setPrice(-1D);
					diskPrice.setDprice(-1D);
					diskPrice.setMprice(-1D);
					diskPrice.setGroupId(groupId);
					diskPrice.setDiskId(diskPackage.getId());
					diskPrice = diskPriceManager.saveOrUpdate(diskPrice);
				} else {
					// When several rows match the package and group, the first one returned is
					// used.
					target = diskPrices.get(0);
					// demand reads dprice, package reads price and month reads mprice; any other
					// value leaves instancePrice at -1.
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
			// Only a positive price of the current package is stored on the disk, so the -1 marker
			// is never cached and the table lookup repeats on the next call.
			if (!lastDisk && instancePrice.doubleValue() > 0D) {
				userDisk.setPrice(instancePrice.doubleValue());
				userDisk = userDiskManager.saveOrUpdate(userDisk);
			}
		} else {
			// The cached value was saved before the discount step below, so applying the discount
			// on each call does not apply it twice.
			instancePrice = BigDecimal.valueOf(userDisk.getPrice());
		}
		// A discount of 0 is treated as unset and persisted as 1, so it can never turn a price
		// into zero.
		if (userDisk.getDiscount() == 0D) {
			userDisk.setDiscount(1D);
			userDisk = userDiskManager.saveOrUpdate(userDisk);
		}
		// Only a positive price is discounted, so the -1 marker reaches the strategies unchanged.
		// Example: a table price of 0.50 with discount 0.8 gives 0.40.
		if (instancePrice.doubleValue() > 0D) {
			instancePrice = instancePrice.multiply(BigDecimal.valueOf(userDisk.getDiscount()));
		}
		// The strategies receive the same price as source and target, and their target is what is
		// returned; handleGap passes an empty strategy list.
		StrategyPayload payload = new StrategyPayload();
		payload.setSourcePrice(instancePrice);
		payload.setTargetPrice(instancePrice);
		payload = strategyService.runStrategyPreAccount(runStrategies, payload, userDisk);
		return payload.getTargetPrice();
	}

	/**
	 * Builds a spend record without saving it; targetId becomes the record's userId, so the same
	 * builder serves both the user ledger and the group ledger. Money and price are rounded to two
	 * places with HALF_UP, for example 3.14159 becomes 3.14.
	 */
	private WaterBills getWaterBills(Group targetGroup, User targetUser, String targetId, UserDisk userDisk,
			DiskPackage diskPackage, ExternalOrder externalOrder, DateTime startTime, DateTime endTime, BigDecimal money,
			BigDecimal price, String billType) {
		WaterBills waterBills = new WaterBills();
		waterBills.setGroupName(targetGroup.getName());
		waterBills.setUserName(targetUser.getUsername());
		waterBills.setProductCode("PRO06");
		waterBills.setProductName("区块链网盘");
		waterBills.setProductType("区块链网盘");
		waterBills.setUserResourceId(userDisk.getId());
		waterBills.setResourceId(userDisk.getDiskPackageId());
		waterBills.setUserId(targetId);
		waterBills.setResourceName("区块链网盘：" + diskPackage.getName());
		waterBills.setExternalOrderId(externalOrder == null ? null : externalOrder.getId());
		waterBills.setCtype("spend");
		// The period is the year and month of the start time, even when the time range runs into
		// the next month.
		waterBills.setPeriod(DateUtil.formatDate(startTime.toDate(), "yyyy-MM"));
		waterBills.setBillType(billType);
		waterBills.setTimerange(DateUtil.formatDate(startTime.toDate(), "yyyy-MM-dd HH:mm:ss") + " 到 "
				+ DateUtil.formatDate(endTime.toDate(), "yyyy-MM-dd HH:mm:ss"));
		waterBills.setMoney(money.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
		waterBills.setDescri("区块链网盘：" + diskPackage.getName() + " 预扣费");
		waterBills.setRemark(billType + "，单价：" + price.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "元/每小时");
		waterBills.setCreateTime(new Date());
		return waterBills;
	}

	/**
	 * Called by a runner only while billTime is still in the future and lastDiskPackageId is set,
	 * that is, after a package change within a prepaid period. It charges or refunds the price
	 * difference for the hours left until billTime, on the user account and, for non-public-cloud
	 * users, also on the group account.
	 */
	private void handleGap(UserDisk userDisk, ExternalOrder externalOrder, String billType, String billTypeDescri) {
		UserManager userManager = SpringContextHelper.getBean(UserManager.class);
		GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
		DiskPackageManager diskPackageManager = SpringContextHelper.getBean(DiskPackageManager.class);
		WaterBillsManager waterBillsManager = SpringContextHelper.getBean(WaterBillsManager.class);
		AccountManager accountManager = SpringContextHelper.getBean(AccountManager.class);
		UserDiskManager userDiskManager = SpringContextHelper.getBean(UserDiskManager.class);
		User targetUser = userManager.getById(userDisk.getUserId());
		Group targetGroup = groupManager.getById(targetUser.getGroupId());
		DiskPackage diskPackage = diskPackageManager.getById(userDisk.getDiskPackageId());
		Account targetUserAccount = getUserAccount(targetUser.getId());
		Account targetGroupAccount = getUserAccount(targetGroup.getId());
		DiskPackage currentDiskPackage = diskPackageManager.getById(userDisk.getDiskPackageId());
		DiskPackage lastDiskPackage = diskPackageManager.getById(userDisk.getLastDiskPackageId());
		// Hours left in the prepaid period, from now to billTime at six places; a billTime 5.5
		// hours ahead gives 5.500000.
		BigDecimal hours = BigDecimal.valueOf(userDisk.getBillTime() - System.currentTimeMillis()).divide(
				BigDecimal.valueOf(3600000L), 6, BigDecimal.ROUND_HALF_UP);
		// A price stored on the disk may be the previous package's, so it is looked up again.
		userDisk.setPrice(null);
		// Both prices use the default group and the package column whatever the plan, with no
		// strategies; with lastDisk true the result is not stored on the disk.
		BigDecimal currentPrice = getDiskPackagePrice(userDisk, false, "default", "package", new ArrayList<>());
		BigDecimal lastPrice = getDiskPackagePrice(userDisk, true, "default", "package", new ArrayList<>());
		BigDecimal money = null;
		BigDecimal gap = null;
		Boolean drawBack = false;
		// A larger current package pays the difference; an equal or smaller one is refunded.
		// Example: current 0.8, previous 0.5, 10 hours left gives a gap of 0.3 and a charge of
		// 3.0; the same prices swapped give a refund of 3.0.
		if (currentDiskPackage.getSize() > lastDiskPackage.getSize()) {
			gap = currentPrice.subtract(lastPrice);
			drawBack = false;
			money = hours.multiply(gap);
		} else {
			gap = lastPrice.subtract(currentPrice);
			drawBack = true;
			money = hours.multiply(gap);
		}
		// The record spans now to billTime, with the current price in its remark and
		// billTypeDescri as its bill type label.
		WaterBills waterBills = getWaterBills(targetGroup, targetUser, targetUser.getId(), userDisk, diskPackage,
				externalOrder, DateTime.now(), new DateTime(userDisk.getBillTime()), money, currentPrice, billTypeDescri);
		if (drawBack) {
			waterBills.setCtype("income");
			waterBills.setRemark("资源费用退回," + waterBills.getRemark());
		} else {
			waterBills.setCtype("spend");
			waterBills.setRemark("资源费用补差价," + waterBills.getRemark());
		}
		// A refund adds money and a charge subtracts it, both rounded to two places before saving.
		if (drawBack) {
			targetUserAccount.setBalance(BigDecimal.valueOf(targetUserAccount.getBalance()).add(money)
					.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
		} else {
			targetUserAccount.setBalance(BigDecimal.valueOf(targetUserAccount.getBalance()).subtract(money)
					.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
		}
		targetUserAccount = accountManager.saveOrUpdate(targetUserAccount);
		waterBills.setBalance(targetUserAccount.getBalance());
		waterBills = waterBillsManager.saveOrUpdate(waterBills);
		// Non-public-cloud users get a second record of the same amount on the group account, with
		// the same sign.
		if (!CloudUtils.isPublicCloudUser(targetUser)) {
			waterBills = getWaterBills(targetGroup, targetUser, targetGroup.getId(), userDisk, diskPackage,
					externalOrder, DateTime.now(), new DateTime(userDisk.getBillTime()), money, currentPrice,
					billTypeDescri);
			if (drawBack) {
				waterBills.setCtype("income");
				waterBills.setRemark("资源费用退回," + waterBills.getRemark());
			} else {
				waterBills.setCtype("spend");
				waterBills.setRemark("资源费用补差价," + waterBills.getRemark());
			}
			if (drawBack) {
				targetGroupAccount.setBalance(BigDecimal.valueOf(targetGroupAccount.getBalance()).add(money)
						.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
			} else {
				targetGroupAccount.setBalance(BigDecimal.valueOf(targetGroupAccount.getBalance()).subtract(money)
						.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
			}
			targetGroupAccount = accountManager.saveOrUpdate(targetGroupAccount);
			waterBills.setBalance(targetGroupAccount.getBalance());
			waterBills = waterBillsManager.saveOrUpdate(waterBills);
		}
		// Clearing the previous package means later passes return without calling handleGap again
		// for this change; billTime is left as it was, so the prepaid end does not move.
		userDisk.setLastDiskPackageId(null);
		userDisk = userDiskManager.saveOrUpdate(userDisk);
		// A refund reports both prices and the refunded amount; a charge reports the gap as the
		// price together with the hours.
		if (drawBack) {
			commitDrawback(lastPrice, currentPrice, userDisk, billType, DateTime.now(),
					new DateTime(userDisk.getBillTime()), money);
		} else {
			commitIncome(gap, userDisk, billType, DateTime.now(), new DateTime(userDisk.getBillTime()),
					hours);
		}
	}

	/**
	 * Runs one billing pass over every started package-plan disk, blocking until all runners
	 * finish or the wait runs out.
	 */
	@Override
	public void packageAccounter() {

		logger.info("UserDisk 包年包月计费服务启动中...");

		try {
			UserDiskManager userDiskManager = SpringContextHelper.getBean(UserDiskManager.class);

			List<UserDisk> userDisks = userDiskManager.getByFilter("billType#EQUAL#package_&_startBill#EQUAL#true");

			List<UserDisk> newUserDisks = new ArrayList<>();
			for (UserDisk userDisk : userDisks) {
				// Disks of size 100 or less are not billed by this pass.
				if (userDisk.getSize() > 100) {
					newUserDisks.add(userDisk);
				}
			}
			if (newUserDisks.size() == 0)
				return;
			// One latch count per disk, and the pool is capped at ten threads; 25 disks give ten
			// threads and a wait of at most 25 minutes.
			CountDownLatch latch = new CountDownLatch(newUserDisks.size());
			ExecutorService executorService = Executors
					.newFixedThreadPool(newUserDisks.size() > 10 ? 10 : newUserDisks.size());
			for (UserDisk userDisk : newUserDisks) {
				PackageUserDiskAccountRunner packageUserDiskAccountRunner = new PackageUserDiskAccountRunner(userDisk,
						latch, this);
				executorService.submit(packageUserDiskAccountRunner);
				try {
					// The 100 ms pause staggers runner start times; an interruption is only
					// printed and the loop goes on submitting.
					Thread.sleep(100L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// The wait returns early once every runner has counted down. shutdown lets queued and
			// running tasks finish without accepting new ones, and it does not interrupt runners
			// still working after the timeout.
			latch.await(newUserDisks.size(), TimeUnit.MINUTES);
			executorService.shutdown();

		} catch (Exception e) {
			e.printStackTrace();
			logger.error("UserDisk 包年包月计费服务出错：" + e.getMessage());
		}

		logger.info("UserDisk 包年包月计费服务已结束...");
	}

	/**
	 * Bills one disk under the package plan, using the parent instance for pricing, bill building
	 * and the inherited account helpers.
	 */
	public static class PackageUserDiskAccountRunner implements Runnable {

		public static Logger logger = LoggerFactory.getLogger(PackageUserDiskAccountRunner.class);

		@Override
		public void run() {
			// The beans are looked up on each run, on the pool thread.
			UserDiskManager userDiskManager = SpringContextHelper.getBean(UserDiskManager.class);
			UserManager userManager = SpringContextHelper.getBean(UserManager.class);
			GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
			DiskPackageManager diskPackageManager = SpringContextHelper.getBean(DiskPackageManager.class);
			WaterBillsManager waterBillsManager = SpringContextHelper.getBean(WaterBillsManager.class);
			AccountManager accountManager = SpringContextHelper.getBean(AccountManager.class);
			StrategyService strategyService = SpringContextHelper.getBean(StrategyService.class);
			CouponService couponService = SpringContextHelper.getBean(CouponService.class);
			try {
				// Called before any check, so runs that return early are logged as well.
				parent.saveAcountLog(userDisk.getUserId(), userDisk.getTargetId(), userDisk.getId(),
						userDisk.getDiskPackageId(), "区块链磁盘包", "包年包月", "调用成功");
				DiskPackage diskPackage = diskPackageManager.getById(userDisk.getDiskPackageId());
				// getWaterBills accepts a null order and then stores a null order id.
				ExternalOrder externalOrder = parent.getExternalOrder(userDisk);
				// A disk left inactive, for example after a failed debit, loses its cursor, so
				// billing restarts from the current time instead of the old period start.
				if (!userDisk.getActive() && userDisk.getBillTime() != null) {
					userDisk.setBillTime(null);
					userDisk = userDiskManager.saveOrUpdate(userDisk);
				}
				// Expired disks are only marked inactive; no bill is made.
				if (System.currentTimeMillis() >= userDisk.getExpireTime().getTime()) {
					userDisk.setActive(false);
					userDisk = userDiskManager.saveOrUpdate(userDisk);
					return;
				}
				// 已经计算过费用，防止BUG引起的重复计费，这里理论上不会触发的
				if (userDisk.getBillTime() != null && userDisk.getBillTime() >= userDisk.getExpireTime().getTime()) {
					return;
				}
				// 套餐变更过
				if (userDisk.getBillTime() != null && System.currentTimeMillis() < userDisk.getBillTime()) {
					// Either way the run returns, because the time up to billTime is already paid.
					if (userDisk.getLastDiskPackageId() != null) {
						parent.handleGap(userDisk, externalOrder, "package", "包年包月");
					}
					return;
				}
				// The group is the user's group, and its account may be the one whose balance is
				// checked below.
				User targetUser = userManager.getById(userDisk.getUserId());
				Group targetGroup = groupManager.getById(targetUser.getGroupId());
				// A disk billed for the first time starts its period now.
				if (userDisk.getBillTime() == null) {
					userDisk.setBillTime(System.currentTimeMillis());
				}
				// Prepaid time has run out here, so there is no remaining gap to settle for an
				// earlier package change.
				if (userDisk.getLastDiskPackageId() != null) {
					userDisk.setLastDiskPackageId(null);
				}
				// Saved before pricing so the chosen start survives later failures.
				userDisk = userDiskManager.saveOrUpdate(userDisk);
				DateTime startTime = new DateTime(userDisk.getBillTime());
				DateTime endTime = new DateTime(userDisk.getExpireTime());
				// The package plan bills from the cursor to expiry in one go; a start 72 hours
				// before expiry gives 72.000000 hours.
				BigDecimal hours = BigDecimal.valueOf(endTime.getMillis() - startTime.getMillis()).divide(
						BigDecimal.valueOf(3600000L), 6,
						BigDecimal.ROUND_HALF_UP);
				boolean canAccount = true; // 是否具备计费条件
				List<RunStrategy> runStrategies = strategyService.getRunStrategies(userDisk.getId(), "PRO06",
						"package");
				// The group id is fixed to default here, and the disk's strategies act on the
				// price before charging.
				BigDecimal price = parent.getDiskPackagePrice(userDisk, false, "default", "package", runStrategies);
				// A negative price means no usable price; the disk keeps its active flag, its
				// cursor is written back unchanged, and the next pass tries again.
				if (price.doubleValue() < 0D) {
					logger.warn("DiskPackage单价未配置，无法执行扣费！");
					parent.reportPriceNotConfigedAsync(targetUser.getUsername(), "包年计费", "区块链网盘",
							diskPackage.getName(), userDisk.getId());
					canAccount = false;
				}
				if (canAccount) {
					boolean debited = false;
					try {
						BigDecimal money = price.multiply(hours); // 计费时长*单价
						// Both accounts are loaded; the account type rules below decide which
						// balance is checked.
						Account targetUserAccount = parent.getUserAccount(targetUser.getId());
						Account targetGroupAccount = parent.getUserAccount(targetGroup.getId());
						// When arrears are preferred, the charge goes ahead regardless of balance
						// and the period is never shortened.
						Boolean preferArrearage = parent.getPreferArrearage(targetUser, targetGroup);
						boolean accountOK = false;
						if (preferArrearage) {
							accountOK = true;
						} else if (CloudUtils.isPublicCloudUser(targetUser)) {
							if (targetUserAccount.getBalance() > 0f)
								accountOK = true;
							BigDecimal balanceAndCoupon = parent.getUserOrGroupAvaliableMoney(targetUserAccount,
									"package");
							if (targetUserAccount.getBalance() > 0f
									&& balanceAndCoupon.doubleValue() < money.doubleValue()) {
								// Example: price 0.5 per hour, 72 hours costing 36 and 10
								// available gives 20.000000 hours, an end 72,000,000 ms after the
								// start, and a charge of 10.
								BigDecimal newHours = balanceAndCoupon.divide(price, 6, BigDecimal.ROUND_HALF_UP);
								DateTime newEndTime = new DateTime(
										startTime.getMillis() + newHours.multiply(BigDecimal.valueOf(1000))
												.multiply(BigDecimal.valueOf(3600)).setScale(0, RoundingMode.HALF_UP)
												.longValue());
								endTime = newEndTime;
								hours = newHours;
								money = balanceAndCoupon;
								// The user is told the new lock time alongside the disk's expiry
								// time.
								parent.reportLocktimeChangeAsync(targetUser, "包年计费", "区块链网盘", diskPackage.getName(),
										newEndTime.toString("yyyy-MM-dd HH:mm:ss"),
										new DateTime(userDisk.getExpireTime().getTime())
												.toString("yyyy-MM-dd HH:mm:ss"));
							}
						} else {
							// An empty account type on the group is saved as global before it is
							// used.
							String accountType = "global";
							if (targetGroup.getAccountType() == null || targetGroup.getAccountType().isEmpty()) {
								targetGroup.setAccountType(accountType);
								targetGroup = groupManager.saveOrUpdate(targetGroup);
							} else {
								accountType = targetGroup.getAccountType();
							}
							// Global checks the group account's balance, with the same shortening
							// rule as above.
							if (accountType.compareToIgnoreCase("global") == 0) {
								if (targetGroupAccount.getBalance() > 0f)
									accountOK = true;
								BigDecimal balanceAndCoupon = parent.getUserOrGroupAvaliableMoney(targetGroupAccount,
										"package");
								if (targetGroupAccount.getBalance() > 0f
										&& balanceAndCoupon.doubleValue() < money.doubleValue()) {
									BigDecimal newHours = balanceAndCoupon.divide(price, 6, BigDecimal.ROUND_HALF_UP);
									DateTime newEndTime = new DateTime(
											startTime.getMillis() + newHours.multiply(BigDecimal.valueOf(1000))
													.multiply(BigDecimal.valueOf(3600)).setScale(0, RoundingMode.HALF_UP)
													.longValue());
									endTime = newEndTime;
									hours = newHours;
									money = balanceAndCoupon;
									parent.reportLocktimeChangeAsync(targetUser, "包年计费", "区块链网盘",
											diskPackage.getName(), newEndTime.toString("yyyy-MM-dd HH:mm:ss"),
											new DateTime(userDisk.getExpireTime().getTime())
													.toString("yyyy-MM-dd HH:mm:ss"));
								}
							}
							// Single checks the user's own balance; a type matching neither value
							// leaves accountOK false and sends the disk to the failure branch.
							if (accountType.compareToIgnoreCase("single") == 0) {
								if (targetUserAccount.getBalance() > 0f)
									accountOK = true;
								BigDecimal balanceAndCoupon = parent.getUserOrGroupAvaliableMoney(targetUserAccount,
										"package");
								if (targetUserAccount.getBalance() > 0f
										&& balanceAndCoupon.doubleValue() < money.doubleValue()) {
									BigDecimal newHours = balanceAndCoupon.divide(price, 6, BigDecimal.ROUND_HALF_UP);
									DateTime newEndTime = new DateTime(
											startTime.getMillis() + newHours.multiply(BigDecimal.valueOf(1000))
													.multiply(BigDecimal.valueOf(3600)).setScale(0, RoundingMode.HALF_UP)
													.longValue());
									endTime = newEndTime;
									hours = newHours;
									money = balanceAndCoupon;
									parent.reportLocktimeChangeAsync(targetUser, "包年计费", "区块链网盘",
											diskPackage.getName(), newEndTime.toString("yyyy-MM-dd HH:mm:ss"),
											new DateTime(userDisk.getExpireTime().getTime())
													.toString("yyyy-MM-dd HH:mm:ss"));
								}
							}
						}
						if (accountOK) {
							// Decides whose coupons apply: the user's when true, the group's
							// otherwise.
							boolean userAccount = parent.isUserAccount(targetUser, targetGroup);
							BigDecimal source_couponMoney = null;
							BigDecimal source_newMoney = null;
							BigDecimal couponMoney = null;
							BigDecimal newMoney = null;
							// The coupon covers money times the coupon scale; money 10 with scale
							// 0.2 gives couponMoney 2 and newMoney 8.
							if (userAccount && parent.isCouponAvaliable(targetUser.getId(), "package")) {
								couponMoney = money.multiply(
										parent.getCouponScale(targetUserAccount, targetUser.getId(), "package"));
								newMoney = money.subtract(couponMoney);
							} else if (!userAccount && parent.isCouponAvaliable(targetGroup.getId(), "package")) {
								couponMoney = money.multiply(
										parent.getCouponScale(targetGroupAccount, targetGroup.getId(), "package"));
								newMoney = money.subtract(couponMoney);
							} else {
								couponMoney = BigDecimal.ZERO;
								newMoney = money;
							}
							// Snapshots taken before runCoupon changes newMoney, so the group
							// ledger below starts from the same split.
							source_couponMoney = couponMoney;
							source_newMoney = newMoney;
							// The user record carries the coupon-reduced amount only when the
							// user's coupons apply; otherwise it carries the full money.
							WaterBills waterBills = parent.getWaterBills(targetGroup, targetUser, targetUser.getId(),
									userDisk, diskPackage, externalOrder, startTime, endTime,
									userAccount ? newMoney : money, price, "包年包月");
							BigDecimal result = null;
							// Whatever runCoupon returns is added back to the amount charged, and
							// the record is rebuilt so it carries that final amount.
							if (userAccount && parent.isCouponAvaliable(targetUser.getId(), "package")) {
								result = couponService.runCoupon(targetUser.getId(), "package", couponMoney, waterBills);
								newMoney = newMoney.add(result);
								waterBills = parent.getWaterBills(targetGroup, targetUser, targetUser.getId(), userDisk,
										diskPackage, externalOrder, startTime, endTime, newMoney, price, "包年包月");
							}
							// debited is set only after the save, so the catch below knows whether
							// the balance has already changed.
							targetUserAccount.setBalance(BigDecimal.valueOf(targetUserAccount.getBalance())
									.subtract(newMoney).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
							targetUserAccount = accountManager.saveOrUpdate(targetUserAccount);
							debited = true;
							waterBills.setBalance(targetUserAccount.getBalance());
							waterBills = waterBillsManager.saveOrUpdate(waterBills);

							// Non-public-cloud users also get the charge on the group account,
							// with its own record and the group's coupons.
							if (!CloudUtils.isPublicCloudUser(targetUser)) {
								couponMoney = source_couponMoney;
								newMoney = source_newMoney;
								waterBills = parent.getWaterBills(targetGroup, targetUser, targetGroup.getId(), userDisk,
										diskPackage, externalOrder, startTime, endTime, !userAccount ? newMoney : money,
										price, "包年包月");
								if (!userAccount && parent.isCouponAvaliable(targetGroup.getId(), "package")) {
									result = couponService.runCoupon(targetGroup.getId(), "package", couponMoney,
											waterBills);
									newMoney = newMoney.add(result);
									waterBills = parent.getWaterBills(targetGroup, targetUser, targetGroup.getId(),
											userDisk, diskPackage, externalOrder, startTime, endTime, newMoney, price,
											"包年包月");
								}
								targetGroupAccount.setBalance(BigDecimal.valueOf(targetGroupAccount.getBalance())
										.subtract(newMoney).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
								targetGroupAccount = accountManager.saveOrUpdate(targetGroupAccount);
								waterBills.setBalance(targetGroupAccount.getBalance());
								waterBills = waterBillsManager.saveOrUpdate(waterBills);
							}
							// The cursor and lock time move to the period end, so later passes
							// skip the disk until then; commitIncome and the post-account
							// strategies run only after a successful debit.
							userDisk.setLockTime(endTime.toDate());
							userDisk.setBillTime(endTime.getMillis());
							userDisk.setActive(true);
							userDisk = userDiskManager.saveOrUpdate(userDisk);
							parent.commitIncome(price, userDisk, "package", startTime, endTime, hours);
							strategyService.runStrategyPostAccount(runStrategies, userDisk);
						} else {
							// The user is notified, the cursor goes back to the start and the disk
							// becomes inactive; the next pass then clears the cursor and bills
							// from that later time.
							List<User> reportUsers = new ArrayList<>();
							reportUsers.add(targetUser);
							MessageBuilder.MESSAGE("account.accountFail").setTitleFormat().setMessageFormat("区块链网盘：" + diskPackage.getName())
									.report(reportUsers);
							userDisk.setBillTime(startTime.getMillis());
							userDisk.setActive(false);
							userDisk = userDiskManager.saveOrUpdate(userDisk);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// An exception keeps the active flag. Before the debit the bill time is reset, so
						// the same period is retried; after it, the bill time moves to the period end.
						userDisk.setBillTime(debited ? endTime.getMillis() : startTime.getMillis());
						userDisk = userDiskManager.saveOrUpdate(userDisk);
					}
				} else {
					userDisk.setBillTime(startTime.getMillis());
					userDisk = userDiskManager.saveOrUpdate(userDisk);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				// Counting down in finally releases the waiting dispatcher on early returns and
				// exceptions too, not only after a completed bill.
				latch.countDown();
			}
		}

		/**
		 * The form used by the dispatch methods; the latch is shared by all runners of one pass.
		 */
		public PackageUserDiskAccountRunner(UserDisk userDisk, CountDownLatch latch, UserDiskAccount parent) {
			this.userDisk = userDisk;
			this.latch = latch;
			this.parent = parent;
		}

		/**
		 * run uses the disk, the latch and the parent without checking them, so all three setters
		 * must be called before it runs.
		 */
		public PackageUserDiskAccountRunner() {
		}

		public UserDisk getUserDisk() {
			return userDisk;
		}

		public CountDownLatch getLatch() {
			return latch;
		}

		public UserDiskAccount getParent() {
			return parent;
		}

		public void setUserDisk(UserDisk userDisk) {
			this.userDisk = userDisk;
		}

		public void setLatch(CountDownLatch latch) {
			this.latch = latch;
		}

		public void setParent(UserDiskAccount parent) {
			this.parent = parent;
		}

		/**
		 * Reassigned during run to each saved copy, so later steps work on the latest state.
		 */
		private UserDisk userDisk;
		private CountDownLatch latch;
		private UserDiskAccount parent;
	}

	/**
	 * Same batch pattern as packageAccounter, over started month-plan disks.
	 */
	@Override
	public void monthAccounter() {

		logger.info("userDisk 连续包月计费服务启动中...");

		try {
			UserDiskManager userDiskManager = SpringContextHelper.getBean(UserDiskManager.class);

			List<UserDisk> userDisks = userDiskManager.getByFilter("billType#EQUAL#month_&_startBill#EQUAL#true");

			List<UserDisk> newUserDisks = new ArrayList<>();
			for (UserDisk userDisk : userDisks) {
				// Disks of size 100 or less are not billed by this pass either.
				if (userDisk.getSize() > 100) {
					newUserDisks.add(userDisk);
				}
			}

			if (newUserDisks.size() == 0)
				return;
			CountDownLatch latch = new CountDownLatch(newUserDisks.size());
			ExecutorService executorService = Executors
					.newFixedThreadPool(newUserDisks.size() > 10 ? 10 : newUserDisks.size());
			for (UserDisk userDisk : newUserDisks) {
				MonthUserDiskAccountRunner packageUserVmAccountRunner = new MonthUserDiskAccountRunner(userDisk, latch,
						this);
				executorService.submit(packageUserVmAccountRunner);
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Same bounded wait and shutdown as the package pass.
			latch.await(newUserDisks.size(), TimeUnit.MINUTES);
			executorService.shutdown();
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("userDisk 连续包月计费服务出错：" + e.getMessage());
		}

		logger.info("userDisk 连续包月计费服务已结束...");
	}

	/**
	 * Bills one disk under the month plan; it differs from the package runner in period length, in
	 * reading the month price column, in sending no lock-time notice when a period is shortened,
	 * and in loading the package only once billing goes ahead.
	 */
	public static class MonthUserDiskAccountRunner implements Runnable {

		public static Logger logger = LoggerFactory.getLogger(MonthUserDiskAccountRunner.class);

		@Override
		public void run() {
			UserDiskManager userDiskManager = SpringContextHelper.getBean(UserDiskManager.class);
			UserManager userManager = SpringContextHelper.getBean(UserManager.class);
			GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
			DiskPackageManager diskPackageManager = SpringContextHelper.getBean(DiskPackageManager.class);
			AccountManager accountManager = SpringContextHelper.getBean(AccountManager.class);
			WaterBillsManager waterBillsManager = SpringContextHelper.getBean(WaterBillsManager.class);
			StrategyService strategyService = SpringContextHelper.getBean(StrategyService.class);
			CouponService couponService = SpringContextHelper.getBean(CouponService.class);
			try {
				parent.saveAcountLog(userDisk.getUserId(), userDisk.getTargetId(), userDisk.getId(),
						userDisk.getDiskPackageId(), "区块链磁盘包", "连续包月", "调用成功");
				ExternalOrder externalOrder = parent.getExternalOrder(userDisk);
				// As in the package runner, an inactive disk restarts its billing from now.
				if (!userDisk.getActive() && userDisk.getBillTime() != null) {
					userDisk.setBillTime(null);
					userDisk = userDiskManager.saveOrUpdate(userDisk);
				}
				// Expired disks are marked inactive and not billed.
				if (System.currentTimeMillis() >= userDisk.getExpireTime().getTime()) {
					userDisk.setActive(false);
					userDisk = userDiskManager.saveOrUpdate(userDisk);
					return;
				}
				// 已经被计算过费用，防止BUG引起的重复计费，这里理论上是不会触发的
				if (userDisk.getBillTime() != null && userDisk.getBillTime() >= userDisk.getExpireTime().getTime()) {
					return;
				}
				// 套餐变更过
				if (userDisk.getBillTime() != null && System.currentTimeMillis() < userDisk.getBillTime()) {
					// A pending package change is settled over the remaining prepaid hours with
					// the month label.
					if (userDisk.getLastDiskPackageId() != null) {
						parent.handleGap(userDisk, externalOrder, "month", "连续包月");
					}
					return;
				}
				// Loaded only after the early returns, since nothing before this needs it.
				DiskPackage diskPackage = diskPackageManager.getById(userDisk.getDiskPackageId());
				User targetUser = userManager.getById(userDisk.getUserId());
				Group targetGroup = groupManager.getById(targetUser.getGroupId());
				// A first bill starts its period now.
				if (userDisk.getBillTime() == null) {
					userDisk.setBillTime(System.currentTimeMillis());
				}
				if (userDisk.getLastDiskPackageId() != null) {
					userDisk.setLastDiskPackageId(null);
				}

				userDisk = userDiskManager.saveOrUpdate(userDisk);
				DateTime startTime = new DateTime(userDisk.getBillTime());
				// A period is 30 days plus 34,560,000 ms (9.6 hours), 729.6 hours in all, cut at
				// expiry; with expiry 100 hours away it bills 100.000000 hours.
				DateTime endTime = startTime.plusDays(30).plusMillis(34560000);
				if (endTime.getMillis() > userDisk.getExpireTime().getTime()) {
					endTime = new DateTime(userDisk.getExpireTime().getTime());
				}
				BigDecimal hours = BigDecimal.valueOf(endTime.getMillis() - startTime.getMillis()).divide(
						BigDecimal.valueOf(3600000L), 6,
						BigDecimal.ROUND_HALF_UP);
				boolean canAccount = true; // 是否具备计费条件
				List<RunStrategy> runStrategies = strategyService.getRunStrategies(userDisk.getId(), "PRO06",
						"month");
				// Reads the mprice column of the default group's price row.
				BigDecimal price = parent.getDiskPackagePrice(userDisk, false, "default", "month", runStrategies);
				if (price.doubleValue() < 0D) {
					logger.warn("DiskPackage单价未配置，无法执行扣费！");
					parent.reportPriceNotConfigedAsync(targetUser.getUsername(), "连续包月计费", "区块链网盘",
							diskPackage.getName(), userDisk.getId());
					canAccount = false;
				}
				if (canAccount) {
					boolean debited = false;
					try {
						BigDecimal money = price.multiply(hours); // 计费时长*单价
						Account targetUserAccount = parent.getUserAccount(targetUser.getId());
						Account targetGroupAccount = parent.getUserAccount(targetGroup.getId());
						Boolean preferArrearage = parent.getPreferArrearage(targetUser, targetGroup);
						boolean accountOK = false;
						// Preferred arrears skip the balance checks and the shortening.
						if (preferArrearage) {
							accountOK = true;
						} else if (CloudUtils.isPublicCloudUser(targetUser)) {
							if (targetUserAccount.getBalance() > 0f)
								accountOK = true;
							BigDecimal balanceAndCoupon = parent.getUserOrGroupAvaliableMoney(targetUserAccount,
									"month");
							if (targetUserAccount.getBalance() > 0f
									&& balanceAndCoupon.doubleValue() < money.doubleValue()) {
								// Same shortening arithmetic as the package runner: available
								// money divided by the price gives the hours, and the end moves to
								// match.
								BigDecimal newHours = balanceAndCoupon.divide(price, 6, BigDecimal.ROUND_HALF_UP);
								DateTime newEndTime = new DateTime(
										startTime.getMillis() + newHours.multiply(BigDecimal.valueOf(1000))
												.multiply(BigDecimal.valueOf(3600)).setScale(0, RoundingMode.HALF_UP)
												.longValue());
								endTime = newEndTime;
								hours = newHours;
								money = balanceAndCoupon;
							}
						} else {
							String accountType = "global";
							if (targetGroup.getAccountType() == null || targetGroup.getAccountType().isEmpty()) {
								targetGroup.setAccountType(accountType);
								targetGroup = groupManager.saveOrUpdate(targetGroup);
							} else {
								accountType = targetGroup.getAccountType();
							}
							// Global judges the group account's balance, single the user's; any
							// other type leaves accountOK false.
							if (accountType.compareToIgnoreCase("global") == 0) {
								if (targetGroupAccount.getBalance() > 0f)
									accountOK = true;
								BigDecimal balanceAndCoupon = parent.getUserOrGroupAvaliableMoney(targetGroupAccount,
										"month");
								if (targetGroupAccount.getBalance() > 0f
										&& balanceAndCoupon.doubleValue() < money.doubleValue()) {
									BigDecimal newHours = balanceAndCoupon.divide(price, 6, BigDecimal.ROUND_HALF_UP);
									DateTime newEndTime = new DateTime(
											startTime.getMillis() + newHours.multiply(BigDecimal.valueOf(1000))
													.multiply(BigDecimal.valueOf(3600)).setScale(0, RoundingMode.HALF_UP)
													.longValue());
									endTime = newEndTime;
									hours = newHours;
									money = balanceAndCoupon;
								}
							}
							if (accountType.compareToIgnoreCase("single") == 0) {
								if (targetUserAccount.getBalance() > 0f)
									accountOK = true;
								BigDecimal balanceAndCoupon = parent.getUserOrGroupAvaliableMoney(targetUserAccount,
										"month");
								if (targetUserAccount.getBalance() > 0f
										&& balanceAndCoupon.doubleValue() < money.doubleValue()) {
									BigDecimal newHours = balanceAndCoupon.divide(price, 6, BigDecimal.ROUND_HALF_UP);
									DateTime newEndTime = new DateTime(
											startTime.getMillis() + newHours.multiply(BigDecimal.valueOf(1000))
													.multiply(BigDecimal.valueOf(3600)).setScale(0, RoundingMode.HALF_UP)
													.longValue());
									endTime = newEndTime;
									hours = newHours;
									money = balanceAndCoupon;
								}
							}
						}
						if (accountOK) {
							boolean userAccount = parent.isUserAccount(targetUser, targetGroup);
							BigDecimal source_couponMoney = null;
							BigDecimal source_newMoney = null;
							BigDecimal couponMoney = null;
							BigDecimal newMoney = null;
							// The coupon split follows the same rule as the package runner, with
							// month coupons.
							if (userAccount && parent.isCouponAvaliable(targetUser.getId(), "month")) {
								couponMoney = money.multiply(
										parent.getCouponScale(targetUserAccount, targetUser.getId(), "month"));
								newMoney = money.subtract(couponMoney);
							} else if (!userAccount && parent.isCouponAvaliable(targetGroup.getId(), "month")) {
								couponMoney = money.multiply(
										parent.getCouponScale(targetGroupAccount, targetGroup.getId(), "month"));
								newMoney = money.subtract(couponMoney);
							} else {
								couponMoney = BigDecimal.ZERO;
								newMoney = money;
							}
							// Kept so the group ledger is computed from the amounts before the
							// user's coupon run.
							source_couponMoney = couponMoney;
							source_newMoney = newMoney;
							WaterBills waterBills = parent.getWaterBills(targetGroup, targetUser, targetUser.getId(),
									userDisk, diskPackage, externalOrder, startTime, endTime,
									userAccount ? newMoney : money, price, "连续包月");
							BigDecimal result = null;
							if (userAccount && parent.isCouponAvaliable(targetUser.getId(), "month")) {
								result = couponService.runCoupon(targetUser.getId(), "month", couponMoney, waterBills);
								newMoney = newMoney.add(result);
								waterBills = parent.getWaterBills(targetGroup, targetUser, targetUser.getId(), userDisk,
										diskPackage, externalOrder, startTime, endTime, newMoney, price, "连续包月");
							}
							// The user balance is reduced by the final amount and rounded to two
							// places before saving.
							targetUserAccount.setBalance(BigDecimal.valueOf(targetUserAccount.getBalance())
									.subtract(newMoney).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
							targetUserAccount = accountManager.saveOrUpdate(targetUserAccount);
							debited = true;
							waterBills.setBalance(targetUserAccount.getBalance());
							waterBills = waterBillsManager.saveOrUpdate(waterBills);

							// Non-public-cloud users are charged on the group account as well.
							if (!CloudUtils.isPublicCloudUser(targetUser)) {
								couponMoney = source_couponMoney;
								newMoney = source_newMoney;
								waterBills = parent.getWaterBills(targetGroup, targetUser, targetGroup.getId(), userDisk,
										diskPackage, externalOrder, startTime, endTime, !userAccount ? newMoney : money,
										price, "连续包月");
								if (!userAccount && parent.isCouponAvaliable(targetGroup.getId(), "month")) {
									result = couponService.runCoupon(targetGroup.getId(), "month", couponMoney,
											waterBills);
									newMoney = newMoney.add(result);
									waterBills = parent.getWaterBills(targetGroup, targetUser, targetGroup.getId(),
											userDisk, diskPackage, externalOrder, startTime, endTime, newMoney, price,
											"连续包月");
								}
								targetGroupAccount.setBalance(BigDecimal.valueOf(targetGroupAccount.getBalance())
										.subtract(newMoney).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
								targetGroupAccount = accountManager.saveOrUpdate(targetGroupAccount);
								waterBills.setBalance(targetGroupAccount.getBalance());
								waterBills = waterBillsManager.saveOrUpdate(waterBills);
							}

							// Moving the cursor to the period end is what stops the next pass from
							// charging the same period again.
							userDisk.setLockTime(endTime.toDate());
							userDisk.setBillTime(endTime.getMillis());
							userDisk.setActive(true);
							userDisk = userDiskManager.saveOrUpdate(userDisk);
							parent.commitIncome(price, userDisk, "month", startTime, endTime, hours);
							strategyService.runStrategyPostAccount(runStrategies, userDisk);
						} else {
							// Failure marks the disk inactive and resets the cursor to the start,
							// as in the package runner.
							List<User> reportUsers = new ArrayList<>();
							reportUsers.add(targetUser);
							MessageBuilder.MESSAGE("account.accountFail").setTitleFormat().setMessageFormat("区块链网盘：" + diskPackage.getName())
									.report(reportUsers);
							userDisk.setBillTime(startTime.getMillis());
							userDisk.setActive(false);
							userDisk = userDiskManager.saveOrUpdate(userDisk);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// The same rule as the package runner: the cursor goes to the period end
						// only when the balance has already been debited.
						userDisk.setBillTime(debited ? endTime.getMillis() : startTime.getMillis());
						userDisk = userDiskManager.saveOrUpdate(userDisk);
					}
				} else {
					// A missing price writes back the unchanged start and keeps the disk active,
					// so the next pass retries.
					userDisk.setBillTime(startTime.getMillis());
					userDisk = userDiskManager.saveOrUpdate(userDisk);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Always counted down so the dispatcher's wait ends as soon as this disk is done.
				latch.countDown();
			}
		}

		/**
		 * Built by monthAccounter and monthAccounter(String), with the shared latch of that pass.
		 */
		public MonthUserDiskAccountRunner(UserDisk userDisk, CountDownLatch latch, UserDiskAccount parent) {
			this.userDisk = userDisk;
			this.latch = latch;
			this.parent = parent;
		}

		/**
		 * All three fields must be set through the setters before run.
		 */
		public MonthUserDiskAccountRunner() {
		}

		public UserDisk getUserDisk() {
			return userDisk;
		}

		public CountDownLatch getLatch() {
			return latch;
		}

		public UserDiskAccount getParent() {
			return parent;
		}

		public void setUserDisk(UserDisk userDisk) {
			this.userDisk = userDisk;
		}

		public void setLatch(CountDownLatch latch) {
			this.latch = latch;
		}

		public void setParent(UserDiskAccount parent) {
			this.parent = parent;
		}

		/**
		 * Replaced by each saved copy while run proceeds.
		 */
		private UserDisk userDisk;
		private CountDownLatch latch;
		private UserDiskAccount parent;

	}

	/**
	 * On-demand billing takes no action for disks.
	 */
	@Override
	public void demandAccounter() {

	}

	/**
	 * Bills one disk by id with the package runner; unlike the batch pass, it applies no size,
	 * bill type or startBill filter, and it waits at most one minute.
	 */
	@Override
	public void packageAccounter(String userResourceId) {

		logger.info("UserDisk 包年包月计费服务启动中...");

		try {
			UserDiskManager userDiskManager = SpringContextHelper.getBean(UserDiskManager.class);

			UserDisk userDisk = userDiskManager.getById(userResourceId);
			CountDownLatch latch = new CountDownLatch(1);
			ExecutorService executorService = Executors.newFixedThreadPool(1);
			PackageUserDiskAccountRunner packageUserVmAccountRunner = new PackageUserDiskAccountRunner(userDisk, latch,
					this);
			executorService.submit(packageUserVmAccountRunner);
			latch.await(1, TimeUnit.MINUTES);
			executorService.shutdown();
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("UserDisk 包年包月计费服务出错：" + e.getMessage());
		}

		logger.info("UserDisk 包年包月计费服务已结束...");
	}

	/**
	 * Bills one disk by id with the month runner, again without the batch filters, and waits at
	 * most one minute.
	 */
	@Override
	public void monthAccounter(String userResourceId) {

		logger.info("UserDisk 连续包月计费服务启动中...");

		try {
			UserDiskManager userDiskManager = SpringContextHelper.getBean(UserDiskManager.class);

			UserDisk userDisk = userDiskManager.getById(userResourceId);
			CountDownLatch latch = new CountDownLatch(1);
			ExecutorService executorService = Executors.newFixedThreadPool(1);
			MonthUserDiskAccountRunner packageUserVmAccountRunner = new MonthUserDiskAccountRunner(userDisk, latch,
					this);
			executorService.submit(packageUserVmAccountRunner);
			latch.await(1, TimeUnit.MINUTES);
			executorService.shutdown();
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("UserDisk 连续包月计费服务出错：" + e.getMessage());
		}

		logger.info("UserDisk 连续包月计费服务已结束...");
	}

	/**
	 * On-demand billing of a single disk takes no action either.
	 */
	@Override
	public void demandAccounter(String userResourceId) {

	}
}

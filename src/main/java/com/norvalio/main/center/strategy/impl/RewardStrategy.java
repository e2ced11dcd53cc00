/*
 * Counts how many consecutive months a single resource is billed, and once the count reaches the
 * configured month it rebates earlier months and discounts later prices. postAccount and
 * preAccount both turn the resource object into its id and share the per-resource count stored
 * through RewardStrategyStateManager. postAccount advances or resets that count; at the threshold
 * it credits the user's or group's account and writes income bills. preAccount reads the same
 * count to lower the target price. parseConfig replaces the month and discount setting that both
 * methods read, and getConfigJson serializes it back.
 */
package com.norvalio.main.center.strategy.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.account.Account;
import com.norvalio.main.api.model.billing.account.WaterBills;
import com.norvalio.main.api.model.billing.strategy.RewardStrategyState;
import com.norvalio.main.api.model.billing.strategy.Strategy;
import com.norvalio.main.api.model.billing.strategy.StrategyPayload;
import com.norvalio.main.api.model.resource.UserApp;
import com.norvalio.main.api.model.resource.UserAppServer;
import com.norvalio.main.api.model.resource.UserPhysicsServer;
import com.norvalio.main.api.model.resource.UserVm;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.billing.AccountManager;
import com.norvalio.main.module.billing.RewardStrategyStateManager;
import com.norvalio.main.module.billing.WaterBillsManager;
import com.norvalio.main.utils.DateUtil;
import com.norvalio.main.utils.SpringContextHelper;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class RewardStrategy extends Strategy {
	public static final String RewardStrategyTitle = "满{0}个月折扣返现活动";
	public static final String RewardStrategyDesc = "连续包月满{0}个月，在第{1}个月按照{2}折扣进行返现，后续单价持续进行该折扣计算";

	/**
	 * Holds the threshold month and the discount factor; the defaults of 9 and 0.85 apply until
	 * parseConfig replaces the whole object, and the no-argument constructor lets Jackson build it
	 * from JSON.
	 */
	public static class RewardStrategySetting {
		private int month = 9;
		/**
		 * Multiplier on the price, not the share taken off: 0.85 charges 85% and rebates 15%.
		 */
		private double discount = 0.85;

		public int getMonth() {
			return month;
		}

		public double getDiscount() {
			return discount;
		}

		public void setMonth(int month) {
			this.month = month;
		}

		public void setDiscount(double discount) {
			this.discount = discount;
		}

		public RewardStrategySetting(int month, double discount) {
			this.month = month;
			this.discount = discount;
		}

		public RewardStrategySetting() {
		}
	}

	/**
	 * Shared by preAccount, postAccount and getConfigJson, so one parseConfig call changes the
	 * threshold and discount for every later call.
	 */
	private RewardStrategySetting strategyState = new RewardStrategySetting();
	private ObjectMapper objectMapper = new ObjectMapper();

	public RewardStrategy() {
		// Fills the title and description templates with placeholder letters until parseConfig
		// supplies real values; the settings sample is the JSON of the default 9-month, 0.85
		// setting.
		super(MessageFormat.format(RewardStrategyTitle, "n"), MessageFormat.format(RewardStrategyDesc, "n", "n", "m"),
				new String[] { "PRO01", "PRO03", "PRO04", "PRO08" }, RewardStrategy.class.getSimpleName(),
				new String[] { "month" });
		setSettingSample(getConfigJson());
	}

	/**
	 * Returns the first account whose targetId matches, creating and saving one with zero balance
	 * when none exists, so the caller always gets an account to credit.
	 */
	private Account getUserAccount(String targetId) {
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
	 * 统计连续包月月数，满足条件时返还此前各月的折扣金额
	 */
	@Override
	public void postAccount(Object userResource) {
		UserManager userManager = SpringContextHelper.getBean(UserManager.class);
		GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
		AccountManager accountManager = SpringContextHelper.getBean(AccountManager.class);
		WaterBillsManager waterBillsManager = SpringContextHelper.getBean(WaterBillsManager.class);
		RewardStrategyStateManager rewardStrategyStateManager = SpringContextHelper
				.getBean(RewardStrategyStateManager.class);

		// Stays empty when the resource is none of the four handled types, and then the method
		// changes nothing.
		String resourceId = "";
		String userId = "";
		if (userResource instanceof UserApp) {
			UserApp userApp = (UserApp) userResource;
			resourceId = userApp.getId();
			userId = userApp.getUserId();
		}

		if (userResource instanceof UserVm) {
			UserVm userVm = (UserVm) userResource;
			resourceId = userVm.getId();
			userId = userVm.getUserId();
		}

		if (userResource instanceof UserAppServer) {
			UserAppServer userAppServer = (UserAppServer) userResource;
			resourceId = userAppServer.getId();
			userId = userAppServer.getUserId();
		}

		if (userResource instanceof UserPhysicsServer) {
			UserPhysicsServer userPhysicsServer = (UserPhysicsServer) userResource;
			resourceId = userPhysicsServer.getId();
			userId = userPhysicsServer.getUserId();
		}

		// 进入活动统计（记录）
		if (!resourceId.isEmpty()) {
			List<RewardStrategyState> states = rewardStrategyStateManager
					.getByFilter("resourceId#EQUAL#" + resourceId);

			RewardStrategyState state = null;
			if (states.size() > 0) {
				state = states.get(0);
			} else {
				state = new RewardStrategyState();
				state.setMonth(0);
				state.setRecordTime(System.currentTimeMillis());
				state.setResourceId(resourceId);
			}

			// Kept so the trigger below can detect the call in which the count first lands on the
			// threshold.
			int previousMonth = state.getMonth();

			// A new or reset record starts counting from one, which covers the current month.
			if (state.getMonth() == 0) {
				state.setMonth(1);
			}

			// 将本月进行计入
			if (state.getMonth() > 0) {
				// Compares the month after the last recorded call with the current month. A call
				// in that next month adds one, a call in the same month leaves the count, and a
				// call two or more months later resets it to zero. With the record in month M, a
				// call in M+1 turns 3 into 4, while a call in M+3 sets 0.
				DateTime recordTime = new DateTime(state.getRecordTime());
				recordTime = recordTime.plusMonths(1);

				String sourceMonth = DateUtil.formatDate(recordTime.toDate(), "yyyy-MM");
				String targetMonth = DateUtil.formatDate(new Date(), "yyyy-MM");
				if (targetMonth.compareToIgnoreCase(sourceMonth) == 0) {
					state.setMonth(state.getMonth() + 1);
				}

				DateTime sourceStart = DateTime.parse(sourceMonth + "-01 00:00:00",
						DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
				DateTime targetStart = DateTime.parse(targetMonth + "-01 00:00:00",
						DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));

				if (sourceStart.getMillis() < targetStart.getMillis()) {
					state.setMonth(0);
				}

				// Each call moves the reference time to now, so the next call is measured against
				// this month.
				state.setRecordTime(System.currentTimeMillis());
			}

			state = rewardStrategyStateManager.saveOrUpdate(state);

			// 触发
			if (state.getMonth() == strategyState.getMonth() && previousMonth != state.getMonth()) {

				// Runs only in the call that brings the stored count to the setting exactly, not
				// when it is higher.
				User user = userManager.getById(userId);
				// With the default setting of 9, this block is reached when a save turns a count
				// of 8 into 9. A record already saved at 9 gives previousMonth 9, so the rebate is
				// not paid a second time.
				Group group = groupManager.getById(user.getGroupId());

				// 部门没有账户类型的设为全局账户
				if (group.getAccountType() == null) {
					// Saved right away, so later calls find the group already typed as global.
					group.setAccountType("global");
					group = groupManager.saveOrUpdate(group);
				}

				Account account = null;
				// Global groups share one account keyed by the group id; any other type credits
				// the user's own account.
				if (group.getAccountType().compareToIgnoreCase("global") == 0) {
					account = getUserAccount(group.getId());
				} else {
					account = getUserAccount(user.getId());
				}

				// Starts one month before the trigger call and steps back one month per pass; with
				// the default 9 it rebates the 8 preceding months, not the current one.
				DateTime recordTime = new DateTime(state.getRecordTime());
				recordTime = recordTime.minusMonths(1);

				for (int i = 0; i < strategyState.getMonth() - 1; i++) {
					String period = DateUtil.formatDate(recordTime.toDate(), "yyyy-MM");

					List<WaterBills> fetchWaterBills = waterBillsManager.getByFilter(
							"userResourceId#EQUAL#" + resourceId + "_&_period#EQUAL#" + period);

					// Sums every bill of this resource for that period and keeps the complement of
					// the discount: bills totalling 100 with a discount of 0.85 give 15 to return.
					Double money = fetchWaterBills.stream().map((w) -> w.getMoney()).reduce(Double.valueOf(0.0),
							(a, b) -> a + b) * (1 - strategyState.discount);

					// Months with no bills sum to zero and are skipped, so no empty income record
					// is written.
					if (money > 0) {
						// Adds with BigDecimal and rounds half-up to two decimals, so a rebate of
						// 15.004 adds 15.00 to the balance.
						account.setBalance(BigDecimal.valueOf(account.getBalance()).add(BigDecimal.valueOf(money))
								.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
						account = accountManager.saveOrUpdate(account);

						// Reuses the month's first bill as a template, clearing its id and turning
						// it into an income entry for the current period with the rounded rebate
						// amount.
						WaterBills waterBills = fetchWaterBills.get(0);
						waterBills.setId(null);
						waterBills.setCtype("income");
						waterBills.setPeriod(DateUtil.formatDate(new Date(), "yyyy-MM"));
						waterBills.setMoney(BigDecimal.valueOf(money).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
						waterBills.setDescri(getName());
						waterBills.setRemark("一次性返还本月消费折扣");
						waterBills.setCreateTime(new Date());
						waterBills = waterBillsManager.saveOrUpdate(waterBills);
					}

					recordTime = recordTime.minusMonths(1);
				}
			}

		}
	}

	/**
	 * 计算价格
	 */
	@Override
	public StrategyPayload preAccount(StrategyPayload payload, Object userResource) {
		RewardStrategyStateManager rewardStrategyStateManager = SpringContextHelper
				.getBean(RewardStrategyStateManager.class);

		// Stays empty for unhandled resource types, and then the payload is returned unchanged.
		String resourceId = "";

		if (userResource instanceof UserApp) {
			UserApp userApp = (UserApp) userResource;
			resourceId = userApp.getId();
		}

		if (userResource instanceof UserVm) {
			UserVm userVm = (UserVm) userResource;
			resourceId = userVm.getId();
		}

		if (userResource instanceof UserAppServer) {
			UserAppServer userAppServer = (UserAppServer) userResource;
			resourceId = userAppServer.getId();
		}

		if (userResource instanceof UserPhysicsServer) {
			UserPhysicsServer userPhysicsServer = (UserPhysicsServer) userResource;
			resourceId = userPhysicsServer.getId();
		}

		// 已达到活动月数时按折扣计价
		if (!resourceId.isEmpty()) {
			List<RewardStrategyState> states = rewardStrategyStateManager
					.getByFilter("resourceId#EQUAL#" + resourceId);

			// With no stored record the resource has never been counted, so the price is left as
			// it is.
			if (states.size() > 0) {
				// Discounting starts one month below the threshold. With the default 9, a stored
				// count of 8 or more sets targetPrice to sourcePrice times 0.85 and adds the
				// strategy name to the payload messages.
				if (states.get(0).getMonth() >= strategyState.getMonth() - 1) {
					payload.getMessages().add(getName());
					payload.setTargetPrice(
							payload.getSourcePrice().multiply(BigDecimal.valueOf(strategyState.getDiscount())));
				}
			}

		}

		return payload;
	}

	@Override
	public void parseConfig(String config) throws Exception {
		// Replaces the whole setting, then rebuilds the name and description from it. A JSON error
		// throws before the assignment, so the previous setting, name and description stay.
		strategyState = objectMapper.readValue(config, RewardStrategySetting.class);
		setName(MessageFormat.format(RewardStrategyTitle, strategyState.getMonth()));

		setDescri(MessageFormat.format(RewardStrategyDesc, strategyState.getMonth(), strategyState.getMonth(),
				strategyState.getDiscount()));
	}

	@Override
	public String getConfigJson() {
		try {
			// Serializes the current setting; if serialization fails it returns an empty JSON
			// object instead of throwing.
			return objectMapper.writeValueAsString(strategyState);
		} catch (JsonProcessingException e) {
			return "{}";
		}
	}
}

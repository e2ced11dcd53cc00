/*
 * Tests that find each task where application runners registered it with the Quartz scheduler and
 * call its run method directly, instead of waiting for its trigger. Each test seeds rows through
 * managers, JDBC or helpers of other test classes, runs one or more tasks, and then checks what
 * they changed, deleted or sent. The data is shared with other test classes, so names carry a
 * random suffix and checks filter by ids created here. The static helpers get their beans through
 * the Spring context helper, which lets them work without injection.
 */
package com.norvalio.main.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.matchers.GroupMatcher;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvalio.main.ServiceTest;
import com.norvalio.main.api.model.account.Business;
import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.GroupBus;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.AccountBills;
import com.norvalio.main.api.model.billing.account.Coupon;
import com.norvalio.main.api.model.billing.account.WaterBills;
import com.norvalio.main.api.model.billing.monitor.CheckPoint;
import com.norvalio.main.api.model.common.Property;
import com.norvalio.main.api.model.console.VirtualMachine;
import com.norvalio.main.api.model.monitor.DesktopLog;
import com.norvalio.main.center.monitor.MonitorService;
import com.norvalio.main.center.resource.UserVmContext;
import com.norvalio.main.module.monitor.DesktopLogManager;
import com.norvalio.main.api.model.common.Message;
import com.norvalio.main.api.model.resource.UserVm;
import com.norvalio.main.center.message.TemplateLoader;
import com.norvalio.main.center.resource.ResourceService;
import com.norvalio.main.module.common.MessageManager;
import com.norvalio.main.module.console.VirtualMachineManager;
import com.norvalio.main.module.resource.UserVmManager;
import com.norvalio.main.api.model.external.ExternalOrder;
import com.norvalio.main.api.model.external.ExternalOrderReqType;
import com.norvalio.main.api.model.external.flow.BusinessFlow;
import com.norvalio.main.api.model.external.flow.State;
import com.norvalio.main.api.model.paracloud.UserOtp;
import com.norvalio.main.api.service.schedule.Task;
import com.norvalio.main.center.bill.BillGenerater;
import com.norvalio.main.center.external.OrderAutoApprove;
import com.norvalio.main.center.finance.CouponService;
import com.norvalio.main.center.finance.RollingFile;
import com.norvalio.main.center.user.OtpCheck;
import com.norvalio.main.center.user.TokenCheck;
import com.norvalio.main.module.account.BusinessManager;
import com.norvalio.main.module.account.GroupBusManager;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.billing.AccountBillsManager;
import com.norvalio.main.module.billing.CouponManager;
import com.norvalio.main.module.billing.WaterBillsManager;
import com.norvalio.main.module.billing.monitor.CheckPointManager;
import com.norvalio.main.module.common.PropertyManager;
import com.norvalio.main.module.external.ExternalOrderManager;
import com.norvalio.main.module.external.flow.BusinessFlowManager;
import com.norvalio.main.module.paracloud.UserOtpManager;
import com.norvalio.main.service.ScheduleService;
import com.norvalio.main.utils.JWTHelper;
import com.norvalio.main.utils.SpringContextHelper;

/** The tasks the runners register with ScheduleService, each run once as its timer would. */
class ScheduledTasksJobTest extends ServiceTest {

	static <T> T bean(Class<T> type) {
		// Static lookup through the context helper, so static helpers and static factories in this
		// class can reach managers.
		return SpringContextHelper.getBean(type);
	}

	static String suffix() {
		// Dashes are removed before taking ten characters, so the suffix is ten hex digits.
		return UUID.randomUUID().toString().replace("-", "").substring(0, 10);
	}

	/** The registered Quartz job holding a task of that class (as a runner submitted it). */
	static JobDetail job(Class<?> taskClass) throws Exception {
		Scheduler scheduler = bean(Scheduler.class);
		// Scans every job key of every group and returns the first detail whose data map holds,
		// under "task", an instance of the requested class. A null detail is skipped.
		for (JobKey key : scheduler.getJobKeys(GroupMatcher.anyGroup())) {
			JobDetail detail = scheduler.getJobDetail(key);
			if (detail != null && taskClass.isInstance(detail.getJobDataMap().get("task"))) {
				return detail;
			}
		}
		// Fails the calling test with the class name when no registered job carries that task.
		throw new AssertionError(taskClass.getSimpleName() + " is not scheduled");
	}

	/** Runs the registered task of that class once. */
	static void runTask(Class<?> taskClass) throws Exception {
		// Runs the stored task on the test thread, outside Quartz, and fails with the class name
		// if the result is not marked successful.
		assertTrue(((Task) job(taskClass).getJobDataMap().get("task")).run().isSuccess(), taskClass.getSimpleName());
	}

	static User user(String prefix, Group group) {
		User user = new User();
		user.setUsername(prefix + suffix());
		user.setAlias(user.getUsername());
		user.setEmail(user.getUsername() + "@mail.example");
		// A null group leaves the user without a group. The token and OTP tests rely on this.
		user.setGroupId(group == null ? null : group.getId());
		user.setDeleted(false);
		user.setLocked(false);
		user.setCreateTime(new Date());
		return bean(UserManager.class).saveOrUpdate(user);
	}

	/** A login token of the user, as the login stores it (users made here have no password to log in with). */
	private static String loginToken(User user) {
		String token = JWTHelper.createToken(user);
		// The user is saved after the token is created, so any state createToken placed on the
		// object reaches the database as a login would store it.
		bean(UserManager.class).saveOrUpdate(user);
		return token;
	}

	static Group group(String prefix) {
		return bean(GroupManager.class).saveOrUpdate(new Group(prefix + suffix(), "", false, null, false, "global", new Date()));
	}

	@Test
	void tokenCheckLogsOutLongExpiredTokens() throws Exception {
		// the runners registered every task, the token and OTP checks as master tasks
		for (Class<?> task : new Class<?>[]{BillGenerater.class, OrderAutoApprove.class, CouponService.class, RollingFile.class,
				ScheduleService.class, TokenCheck.class, OtpCheck.class}) {
			assertNotNull(job(task));
		}
		// Unlike the other tasks, these two are wrapped in ScheduleService's proxy master job
		// class.
		assertEquals(ScheduleService.ProxyMasterTask.class, job(TokenCheck.class).getJobClass());
		assertEquals(ScheduleService.ProxyMasterTask.class, job(OtpCheck.class).getJobClass());

		ClientLoginJobTest.Fixture f = ClientLoginJobTest.fixture();
		String token = ClientLoginJobTest.token(f);
		String beat = "/api/v1/common/client/windows/heartbeat";
		// The heartbeat succeeds before the expiry is changed, which shows the token worked to
		// begin with.
		assertTrue(ClientLoginJobTest.json(call(token, HttpMethod.POST, beat, null)).path("success").asBoolean());
		UserManager users = bean(UserManager.class);
		User loggedIn = users.getById(f.user.getId());
		// 31 minutes past expiry must count as long expired, while the user below, 10 minutes
		// past, must not. The cutoff lies somewhere between the two.
		loggedIn.setExpireTime(System.currentTimeMillis() - 31 * 60_000L);
		users.saveOrUpdate(loggedIn);
		// expired only 10 minutes ago: kept
		User recent = user("tok", null);
		recent.setToken("t-" + recent.getUsername());
		recent.setExpireTime(System.currentTimeMillis() - 10 * 60_000L);
		users.saveOrUpdate(recent);

		runTask(TokenCheck.class);

		User out = users.getById(f.user.getId());
		assertNull(out.getToken());
		assertNull(out.getExpireTime());
		assertNull(out.getClientType());
		// The same token is rejected once the check has cleared it from the user.
		assertFalse(ClientLoginJobTest.json(call(token, HttpMethod.POST, beat, null)).path("success").asBoolean());
		assertEquals("t-" + recent.getUsername(), users.getById(recent.getId()).getToken());
	}

	@Test
	void otpCheckPurgesOtpsOlderThanTheTimeout() throws Exception {
		User user = user("otp", null);
		JsonNode answer = PortalContentJobTest.get("/api/paracloud/otp/" + user.getId(), loginToken(user));
		assertTrue(answer.path("success").asBoolean(), answer::toString);
		User other = user("otp", null);
		PortalContentJobTest.get("/api/paracloud/otp/" + other.getId(), loginToken(other));
		UserOtpManager otps = bean(UserOtpManager.class);
		UserOtp old = otps.getByFilter("userId#EQUAL#" + user.getId()).get(0);
		// 61 s back puts this OTP just past the 60 s default, while the other user's fresh OTP
		// stays inside it.
		old.setCreateTime(System.currentTimeMillis() - 61_000L); // default timeout 60 s
		otps.saveOrUpdate(old);

		runTask(OtpCheck.class);

		// Only the aged OTP row is removed, and the other user's row remains.
		assertEquals(0, otps.getByFilter("userId#EQUAL#" + user.getId()).size());
		assertEquals(1, otps.getByFilter("userId#EQUAL#" + other.getId()).size());
	}

	@Test
	void orderAutoApproveOpensAccountsAndHandsTrialToDeploy() throws Exception {
		Group salesGroup = group("sales");
		// Turns on automatic approval for the sales group only. The plain group below has no such
		// property and serves as the counter case.
		bean(PropertyManager.class).saveOrUpdate(new Property(salesGroup.getId(), salesGroup.getId(), "自动审批",
				Group.class.getSimpleName(), "autoApprove", "true"));
		User sales = user("sale", salesGroup);
		String contact = "t" + suffix();
		// Last updated 31 minutes ago, so this flow is due. The flow updated 1 minute ago is too
		// recent.
		BusinessFlow due = flow(sales, contact, ExternalOrderReqType.TRIAL_REQ, 31);
		BusinessFlow fresh = flow(sales, "f" + suffix(), ExternalOrderReqType.TRIAL_REQ, 1);
		Group plainGroup = group("plain");
		BusinessFlow notAuto = flow(user("sale", plainGroup), "n" + suffix(), ExternalOrderReqType.TRIAL_REQ, 31);

		runTask(OrderAutoApprove.class);

		BusinessFlowManager flows = bean(BusinessFlowManager.class);
		BusinessFlow moved = flows.getById(due.getId());
		assertEquals(State.DEPLOYING, moved.getState());
		ExternalOrder order = bean(ExternalOrderManager.class).getById(due.getExternalOrderId());
		Group account = bean(GroupManager.class).getById(order.getAccount());
		// The opened account group's name joins a fixed prefix, the order's company and the
		// contact with underscores.
		assertEquals("测试_北京诺瓦测试_" + contact, account.getName());
		List<User> opened = bean(UserManager.class).getByFilter("groupId#EQUAL#" + account.getId());
		assertEquals(1, opened.size());
		assertEquals("abjnw_" + contact, opened.get(0).getUsername());
		// The flow log must record the new username and platform password as "username/password".
		assertTrue(moved.getLog().contains("abjnw_" + contact + "/" + opened.get(0).getPlatpwd()), moved.getLog());
		// too recent, or the sales group does not approve automatically: left waiting
		assertEquals(State.OPERATIONING, flows.getById(fresh.getId()).getState());
		assertEquals(State.OPERATIONING, flows.getById(notAuto.getId()).getState());
	}

	/**
	 * Saves an order and its flow, both in OPERATIONING with one new user requested. updateTime is
	 * set minutesAgo back, and that age decides whether the approval task picks the flow up.
	 */
	private static BusinessFlow flow(User sales, String contact, ExternalOrderReqType type, int minutesAgo) {
		ExternalOrder order = new ExternalOrder();
		order.setCode("AUTO-" + suffix());
		order.setCompany("北京诺瓦测试");
		order.setContact(contact);
		order.setEmail(contact + "@mail.example");
		order.setSales(sales.getId());
		order.setOperationer(sales.getId());
		order.setStatus(State.OPERATIONING);
		order.setCreateTime(new Date());
		order = bean(ExternalOrderManager.class).saveOrUpdate(order);
		BusinessFlow flow = new BusinessFlow();
		flow.setExternalOrderId(order.getId());
		flow.setName("auto-" + contact);
		flow.setState(State.OPERATIONING);
		flow.setReqType(type);
		flow.setNewUsers(1);
		flow.setDeployer(sales.getId());
		flow.setCreateTime(new Date());
		// minutesAgo times 60_000L is computed as a long, so large ages do not overflow.
		flow.setUpdateTime(new Date(System.currentTimeMillis() - minutesAgo * 60_000L));
		return bean(BusinessFlowManager.class).saveOrUpdate(flow);
	}

	@Test
	void billGeneraterBillsLastMonthPerResourceAndType() throws Exception {
		Group group = group("bill");
		// Ties the group to the business found by that name, so its users' bills also produce
		// enterprise rows keyed by the group id.
		Business cloud = bean(BusinessManager.class).getByFilter("name#EQUAL#公有云业务").get(0);
		GroupBus bus = new GroupBus();
		bus.setGroupId(group.getId());
		bus.setBusId(cloud.getId());
		bean(GroupBusManager.class).saveOrUpdate(bus);
		User user = user("bill", group);
		// Last month as yyyy-MM, the period the generator is expected to bill.
		String period = new DateTime().minusMonths(1).toString("yyyy-MM");
		water(user, period, "res-a", "demand", 0.1);
		water(user, period, "res-a", "demand", 0.2);
		water(user, period, "res-a", "month", 3.0);
		water(user, new DateTime().toString("yyyy-MM"), "res-a", "demand", 9.0); // this month: not billed yet

		runTask(BillGenerater.class);
		runTask(BillGenerater.class); // a second run adds nothing

		AccountBillsManager bills = bean(AccountBillsManager.class);
		// Filters are joined with "_&_". toMap throws on a repeated ctype, so duplicate rows from
		// the second run would fail here.
		Map<String, Double> personal = bills.getByFilter("period#EQUAL#" + period + "_&_accountId#EQUAL#" + user.getId()).stream()
				.collect(Collectors.toMap(AccountBills::getCtype, AccountBills::getPrice));
		assertEquals(2, personal.size(), personal::toString);
		// 0.1 + 0.2 in double is 0.30000000000000004, so a tolerance of 1e-9 is needed.
		assertEquals(0.1 + 0.2, personal.get("demand"), 1e-9); // personal rows keep the plain sum
		assertEquals(3.0, personal.get("month"));
		List<AccountBills> enterprise = bills.getByFilter("period#EQUAL#" + period + "_&_accountId#EQUAL#" + group.getId());
		assertEquals(2, enterprise.size());
		// Exact equality with 0.3 passes only if the enterprise price was rounded, because the
		// unrounded sum is 0.30000000000000004.
		assertTrue(enterprise.stream().anyMatch(b -> b.getPrice() == 0.3 && user.getId().equals(b.getUserId()))); // rounded
	}

	/**
	 * The resource id is the resource name plus the user id, so each user's "res-a" is a separate
	 * resource and bills are grouped by it.
	 */
	private static void water(User user, String period, String resource, String type, double money) {
		WaterBills bill = new WaterBills();
		bill.setUserId(user.getId());
		bill.setUserName(user.getUsername());
		bill.setUserResourceId(resource + user.getId());
		bill.setResourceName(resource);
		bill.setProductType("vm");
		bill.setBillType(type);
		bill.setPeriod(period);
		bill.setMoney(money);
		bill.setCreateTime(new Date());
		bean(WaterBillsManager.class).saveOrUpdate(bill);
	}

	@Test
	void cleanUpTasksDropWhatHasRunOut() throws Exception {
		String target = "clean" + suffix();
		CouponManager coupons = bean(CouponManager.class);
		Date future = new Date(System.currentTimeMillis() + 86_400_000L);
		// The three coupons differ only in the second amount and the end date. This one has 0.0
		// left, the next one expired a second ago, and live has 5.0 left with an end date
		// tomorrow.
		Coupon spent = coupons.saveOrUpdate(new Coupon(target, 10.0, 0.0, "demand", "", "", true, future, "", new Date()));
		Coupon expired = coupons.saveOrUpdate(new Coupon(target, 10.0, 5.0, "demand", "", "", true, new Date(System.currentTimeMillis() - 1000), "", new Date()));
		Coupon live = coupons.saveOrUpdate(new Coupon(target, 10.0, 5.0, "demand", "", "", true, future, "", new Date()));
		CheckPointManager points = bean(CheckPointManager.class);
		List<CheckPoint> saved = new ArrayList<>();
		// Checkpoints 6 and 4 days old sit on either side of the five-day cutoff.
		for (int days : new int[]{6, 4}) {
			CheckPoint point = new CheckPoint();
			point.setUserId(target);
			point.setResourceName("vm");
			point.setCheckTime(System.currentTimeMillis() - days * 86_400_000L);
			saved.add(points.saveOrUpdate(point));
		}

		runTask(CouponService.class);
		runTask(RollingFile.class);

		assertFalse(coupons.getById(spent.getId()).getActive());
		assertFalse(coupons.getById(expired.getId()).getActive());
		assertTrue(coupons.getById(live.getId()).getActive());
		List<CheckPoint> left = points.getByFilter("userId#EQUAL#" + target);
		assertEquals(1, left.size()); // older than five days: logged and deleted
		// saved.get(1) is the 4-day checkpoint, the only one inside the cutoff.
		assertEquals(saved.get(1).getId(), left.get(0).getId());
	}

	@Test
	void expiryNoticesFollowTheSalesGroupsTrialSetting() throws Exception {
		// Loads the message templates before the expiry check runs, so the notice checked below
		// can be built.
		bean(TemplateLoader.class).run();
		long day = 86_400_000L, now = System.currentTimeMillis();
		ClientLoginJobTest.Fixture plain = ClientLoginJobTest.fixture();
		// An expiry 3.5 days away counts as near and produces a notice. The 5-day grant below is
		// not near.
		UserVm near = unbilled(ProcessJobTest.workstation(plain, "month", null, new Date(now + 3 * day + 12 * 3600_000L)));
		ClientLoginJobTest.Fixture optedOut = ClientLoginJobTest.fixture();
		unbilled(ProcessJobTest.workstation(optedOut, "month", null, new Date(now + 3 * day + 12 * 3600_000L)));
		Group salesGroup = group("sales");
		// Turns off trial expiry notices for this sales group. The order below ties the optedOut
		// account to a seller in this group, so that account gets no message.
		bean(PropertyManager.class).saveOrUpdate(new Property(salesGroup.getId(), salesGroup.getId(), "试用到期提醒",
				Group.class.getSimpleName(), "trial_expiration_notify", "false"));
		ExternalOrder order = new ExternalOrder();
		order.setCode("EXP-" + suffix());
		order.setAccount(optedOut.user.getId());
		order.setSales(user("sale", salesGroup).getId());
		bean(ExternalOrderManager.class).saveOrUpdate(order);
		ClientLoginJobTest.Fixture later = ClientLoginJobTest.fixture();
		unbilled(ProcessJobTest.workstation(later, "month", null, new Date(now + 5 * day)));
		// Already expired one second ago, so the check is expected to deactivate this grant
		// without sending a notice.
		UserVm expired = unbilled(ProcessJobTest.workstation(later, "month", null, new Date(now - 1000)));

		grantEndlessToGrantsWithoutExpiry();
		// The check is called directly through the service rather than looked up among the
		// scheduled jobs.
		assertTrue(bean(ResourceService.class).checkResourceExpireTime().run().isSuccess());

		MessageManager messages = bean(MessageManager.class);
		List<Message> told = messages.getByFilter("userId#EQUAL#" + plain.user.getId());
		assertEquals(1, told.size());
		assertEquals("resourceCheck.expiretime_near", told.get(0).getStype());
		assertTrue(told.get(0).getMessage().contains(bean(VirtualMachineManager.class).getById(near.getVmId()).getName()), told.get(0).getMessage());
		assertTrue(messages.getByFilter("userId#EQUAL#" + optedOut.user.getId()).isEmpty());
		assertTrue(messages.getByFilter("userId#EQUAL#" + later.user.getId()).isEmpty());
		assertFalse(bean(UserVmManager.class).getById(expired.getId()).getActive());
	}

	/**
	 * The task reads every grant; no service path stores one without an expire time, but other
	 * classes' fixtures do (e.g. ClientLoginJobTest.vm): those get the service's "no end" time.
	 */
	private static void grantEndlessToGrantsWithoutExpiry() {
		// One hundred years ahead stands for a grant that never ends.
		Date endless = new DateTime().plusYears(100).toDate();
		for (String table : new String[]{"c_user_vm", "c_user_physicsserver", "c_user_disk", "c_user_appserver"}) {
			// Only rows with a null expire time are changed in each of the four grant tables, so
			// rows created with a date keep their dates.
			bean(JdbcTemplate.class).update("update " + table + " set expire_time = ? where expire_time is null", endless);
		}
	}

	private static UserVm unbilled(UserVm grant) {
		grant.setStartBill(false);
		return bean(UserVmManager.class).saveOrUpdate(grant);
	}

	@Test
	void vmDeployCheckTakesTheCloudOsRequestState() throws Exception {
		ClientLoginJobTest.Fixture f = ClientLoginJobTest.fixture();
		Map<String, String> vms = new java.util.LinkedHashMap<>();
		// One VM is made for each cloud request status. The check maps success to active, fail and
		// partfail to fail, and leaves deploying untouched.
		for (String status : new String[]{"success", "fail", "partfail", "deploying"}) {
			// The id from the cloud service's reply becomes the VM's request id, which the deploy
			// check then looks up.
			long request = ClientLoginJobTest.tell(ClientLoginJobTest.CLOUD_OS, "requests",
					Map.of("status", status, "offering", "vmrequest", "createtime", new DateTime().toString("yyyy-MM-dd HH:mm:ss"))).get("id").asLong();
			VirtualMachine vm = new VirtualMachine();
			vm.setName("deploy-" + status + f.suffix);
			vm.setWiseServerId(f.server.getId());
			vm.setDstate("new");
			vm.setRequestId(request);
			vm.setCreateTime(new Date());
			vms.put(status, bean(VirtualMachineManager.class).saveOrUpdate(vm).getId());
		}

		assertTrue(bean(UserVmContext.class).checkVmDeployStateTask().run().isSuccess());

		VirtualMachineManager machines = bean(VirtualMachineManager.class);
		assertEquals("active", machines.getById(vms.get("success")).getDstate());
		assertEquals("fail", machines.getById(vms.get("fail")).getDstate());
		assertEquals("fail", machines.getById(vms.get("partfail")).getDstate());
		assertEquals("new", machines.getById(vms.get("deploying")).getDstate()); // checked again next time
	}

	@Test
	void monitorCollectsConnectionLogsOfKnownUsersOnce() throws Exception {
		ClientLoginJobTest.Fixture f = ClientLoginJobTest.fixture();
		UserVm grant = ProcessJobTest.workstation(f, "month", null, new Date(System.currentTimeMillis() + 86_400_000L));
		VirtualMachine vm = bean(VirtualMachineManager.class).getById(grant.getVmId());
		DateTime now = new DateTime();
		String format = "yyyy-MM-dd HH:mm:ss";
		// Keeps the log id below one billion while still varying from run to run.
		long logId = System.nanoTime() % 1_000_000_000L;
		ClientLoginJobTest.tell(ClientLoginJobTest.CLOUD_OS, "vmConnections", Map.of("logId", logId, "user", f.user.getUsername(),
				"vmId", vm.getRemoteId(), "clientHostName", "pc-" + f.suffix, "startTime", now.minusMinutes(5).toString(format),
				"endTime", now.plusHours(1).toString(format)));
		// This second log has an unknown user and no end time, and it must not produce a row, so
		// exactly one log is expected.
		ClientLoginJobTest.tell(ClientLoginJobTest.CLOUD_OS, "vmConnections", Map.of("logId", logId + 1, "user", "nobody" + f.suffix,
				"vmId", vm.getRemoteId(), "clientHostName", "pc-x" + f.suffix, "startTime", now.minusMinutes(5).toString(format)));

		runTask(MonitorService.class);
		runTask(MonitorService.class); // the log is still open: the same row is updated

		List<DesktopLog> logs = bean(DesktopLogManager.class).getByFilter("desktopId#EQUAL#" + vm.getId());
		assertEquals(1, logs.size());
		DesktopLog log = logs.get(0);
		assertEquals(logId, log.getRemoteLogId());
		assertEquals(f.user.getUsername(), log.getUsername());
		assertEquals(vm.getName(), log.getDesktopName());
		assertEquals("pc-" + f.suffix, log.getConsole());
		assertTrue(log.getVirtualmachine());
		// The stored last time equals the open log's end time, compared at second resolution
		// through the same format.
		assertEquals(now.plusHours(1).toString(format), new DateTime(log.getLastTime()).toString(format));
	}
}

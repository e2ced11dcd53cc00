package com.norvalio.main.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.matchers.GroupMatcher;

import com.norvalio.main.ServiceTest;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.center.user.OtpCheck;
import com.norvalio.main.center.user.TokenCheck;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.utils.SpringContextHelper;

/** J2: the tasks the runners register with ScheduleService, each run once. */
class ScheduledTasksJobTest extends ServiceTest {

	static <T> T bean(Class<T> type) {
		return SpringContextHelper.getBean(type);
	}

	static String suffix() {
		return UUID.randomUUID().toString().replace("-", "").substring(0, 10);
	}

	@Test
	void runnersRegisterTheirTasks() throws Exception {
		Scheduler scheduler = bean(Scheduler.class);
		Set<String> tasks = new HashSet<>();
		for (JobKey key : scheduler.getJobKeys(GroupMatcher.anyGroup())) {
			tasks.add(scheduler.getJobDetail(key).getJobDataMap().get("task").getClass().getSimpleName());
		}
		for (String task : new String[]{"BillGenerater", "OrderAutoApprove", "CouponService", "AccountConnect",
				"AccountGenerater", "RollingFile", "MonitorService", "ConnectClientHandler", "ProcessService",
				"StrategyService", "ScheduleService", "TokenCheck", "OtpCheck"}) {
			assertTrue(tasks.contains(task), task + " in " + tasks);
		}
	}

	@Test
	void everyTaskRunsOnce() throws Exception {
		Scheduler scheduler = bean(Scheduler.class);
		StringBuilder failed = new StringBuilder();
		for (JobKey key : scheduler.getJobKeys(GroupMatcher.anyGroup())) {
			com.norvalio.main.api.service.schedule.Task task = (com.norvalio.main.api.service.schedule.Task) scheduler.getJobDetail(key).getJobDataMap().get("task");
			long t0 = System.currentTimeMillis();
			try {
				com.norvalio.main.api.service.schedule.TaskResult r = task.run();
				System.out.println("TASKRUN " + task.getClass().getName() + " " + r.isSuccess() + " " + r.getMessage() + " " + (System.currentTimeMillis() - t0) + "ms");
				if (!r.isSuccess()) failed.append(task.getClass().getName()).append(": ").append(r.getMessage()).append("\n");
			} catch (Throwable e) {
				System.out.println("TASKRUN " + task.getClass().getName() + " THREW " + e);
				e.printStackTrace(System.out);
				failed.append(task.getClass().getName()).append(" threw ").append(e).append("\n");
			}
		}
		assertEquals("", failed.toString());
	}

	@Test
	void tokenCheckLogsOutLongExpiredTokens() throws Exception {
		UserManager users = bean(UserManager.class);
		User old = user("tokold", System.currentTimeMillis() - 1900_000L);
		User recent = user("toknew", System.currentTimeMillis() - 600_000L);
		assertTrue(bean(TokenCheck.class).run().isSuccess());
		assertNull(users.getById(old.getId()).getToken());
		assertNull(users.getById(old.getId()).getExpireTime());
		assertEquals("t-" + recent.getUsername(), users.getById(recent.getId()).getToken());
	}

	private static User user(String prefix, long expireTime) {
		User user = new User();
		user.setUsername(prefix + suffix());
		user.setToken("t-" + user.getUsername());
		user.setExpireTime(expireTime);
		user.setClientType("test");
		user.setDeleted(false);
		user.setCreateTime(new Date());
		return bean(UserManager.class).saveOrUpdate(user);
	}
}

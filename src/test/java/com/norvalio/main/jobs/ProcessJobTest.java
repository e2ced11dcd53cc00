/*
 * Tests Activiti process commits by building minimal BPMN definitions at run time and registering
 * them as process records through GraphQL. They are then triggered either by ProcessService's
 * scheduled task, for outer processes fed by rows from a configured SQL query, or by
 * ResourceService.checkResourceDeadLine, for inner processes on workstation grants. deploy
 * produces a linear start, service tasks, end definition, and createProcess ties it to a committer
 * class. Every test deactivates its process in a finally block so later runs of the shared task do
 * not start it again. Workstations are created both on the cloud OS and as VirtualMachine/UserVm
 * rows, and results are read back from managers, the cloud OS state and Activiti history.
 */
package com.norvalio.main.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.repository.Deployment;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvalio.main.ServiceTest;
import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.monitor.CheckPoint;
import com.norvalio.main.api.model.console.VirtualMachine;
import com.norvalio.main.api.model.resource.UserVm;
import com.norvalio.main.api.service.schedule.Task;
import com.norvalio.main.center.process.ProcessService;
import com.norvalio.main.center.process.commiter.CustomProcessCommiter;
import com.norvalio.main.center.process.commiter.UserAppLockProcessCommiter;
import com.norvalio.main.center.process.commiter.UserAppReleaseProcessCommiter;
import com.norvalio.main.center.process.service.UserLockAction;
import com.norvalio.main.center.process.service.vm.VmLockAction;
import com.norvalio.main.center.process.service.vm.VmPowerOffAction;
import com.norvalio.main.center.process.service.vm.VmPowerOnAction;
import com.norvalio.main.center.process.service.vm.VmReleaseAction;
import com.norvalio.main.center.resource.ResourceService;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.billing.monitor.CheckPointManager;
import com.norvalio.main.module.console.VirtualMachineManager;
import com.norvalio.main.module.resource.UserVmManager;

/** Activiti process commits (outer processes from ProcessService, inner ones from the resource checks) and their service actions. */
class ProcessJobTest extends ServiceTest {

	/**
	 * Delegates to ScheduledTasksJobTest.bean so this class resolves Spring beans the same way as
	 * that test.
	 */
	static <T> T bean(Class<T> type) {
		return ScheduledTasksJobTest.bean(type);
	}

	/** A process running these service actions one after another, deployed as the process modeler would. */
	static String deploy(Class<?>... actions) {
		// A fresh suffix makes every deployment define a new process key, so its instances can be
		// counted apart from any earlier run.
		String key = "p" + ScheduledTasksJobTest.suffix();
		// Ids form a chain: start s0, then service tasks s1 to sN, each naming an action class,
		// then end s(N+1).
		StringBuilder steps = new StringBuilder("<startEvent id=\"s0\"/>");
		for (int i = 0; i < actions.length; i++) {
			steps.append("<serviceTask id=\"s").append(i + 1).append("\" activiti:class=\"").append(actions[i].getName()).append("\"/>");
		}
		steps.append("<endEvent id=\"s").append(actions.length + 1).append("\"/>");
		// N+1 flows link s_i to s_(i+1), which fixes the order the actions run in. For two actions
		// the flows are f0 s0→s1, f1 s1→s2 and f2 s2→s3.
		for (int i = 0; i <= actions.length; i++) {
			steps.append("<sequenceFlow id=\"f").append(i).append("\" sourceRef=\"s").append(i).append("\" targetRef=\"s").append(i + 1).append("\"/>");
		}
		// The activiti namespace is declared so the activiti:class attributes on the service tasks
		// are read as class names to instantiate.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\" xmlns:activiti=\"http://activiti.org/bpmn\""
				+ " targetNamespace=\"http://norvalio.test\"><process id=\"" + key + "\" isExecutable=\"true\">" + steps + "</process></definitions>";
		ProcessEngine engine = bean(ProcessEngine.class);
		// Deploys the XML under a .bpmn20.xml resource name, the suffix Activiti parses as BPMN.
		// Returns the id of the single definition in that deployment.
		Deployment deployment = engine.getRepositoryService().createDeployment().addString(key + ".bpmn20.xml", xml).deploy();
		return engine.getRepositoryService().createProcessDefinitionQuery().deploymentId(deployment.getId()).singleResult().getId();
	}

	/**
	 * Creates an active process record through GraphQL. processType carries the committer's class
	 * name, inner selects whether the resource checks or ProcessService's task commits it, and
	 * config is the committer's JSON.
	 */
	static String createProcess(String definitionId, Class<?> commiter, boolean inner, String config) throws Exception {
		Map<String, Object> process = new HashMap<>();
		process.put("name", "proc-" + ScheduledTasksJobTest.suffix());
		process.put("definitionId", definitionId);
		process.put("processType", commiter.getName());
		process.put("inner", inner);
		process.put("active", true);
		process.put("config", config);
		return graphql("mutation($p: ProcessInput){ createProcess(process:$p){ id } }", Map.of("p", process)).at("/createProcess/id").asText();
	}

	/** Switched off again, so no later run of other tests starts it. */
	static void deactivate(String processId) throws Exception {
		graphql("mutation($p: ProcessInput){ updateProcess(process:$p){ id } }", Map.of("p", Map.of("id", processId, "active", false)));
	}

	/**
	 * Counts historic instances of the definition, finished ones included. Because each deployment
	 * is fresh, the count holds only this test's starts.
	 */
	static long instances(String definitionId) {
		return bean(ProcessEngine.class).getHistoryService().createHistoricProcessInstanceQuery().processDefinitionId(definitionId).count();
	}

	/** The master task ProcessService registered (its result is null). */
	static void runProcessTask() throws Exception {
		((Task) ScheduledTasksJobTest.job(ProcessService.class).getJobDataMap().get("task")).run();
	}

	@Test
	void customProcessLocksTheUsersItsQueryFinds() throws Exception {
		Group group = ScheduledTasksJobTest.group("proc");
		User user = ScheduledTasksJobTest.user("proc", group);
		String definitionId = deploy(UserLockAction.class);
		// sqlScript selects the user's id as userId, and uid names that column as the id handed to
		// each instance. delay 600000 ms (10 minutes) is the window in which the same row is not
		// started again.
		String config = JSON.writeValueAsString(Map.of("sqlScript",
				"select concat(id) as userId from c_user where username = '" + user.getUsername() + "'", "uid", "userId", "delay", 600000));
		String processId = createProcess(definitionId, CustomProcessCommiter.class, false, config);
		try {
			JsonNode listed = graphql("{ processes { id processType active } }", null).get("processes");
			assertTrue(listed.toString().contains(processId));

			// On the first run the query finds the user, one instance runs UserLockAction, and the
			// user ends up locked.
			runProcessTask();

			UserManager users = bean(UserManager.class);
			assertTrue(users.getById(user.getId()).isLocked());
			assertEquals(1, instances(definitionId));

			// within the configured delay the same row does not start the process again
			User unlocked = users.getById(user.getId());
			// After a manual unlock, a second lock could only come from a new instance. The user
			// stays unlocked and the count stays at 1.
			unlocked.setLocked(false);
			users.saveOrUpdate(unlocked);
			runProcessTask();
			assertFalse(users.getById(user.getId()).isLocked());
			assertEquals(1, instances(definitionId));
		} finally {
			deactivate(processId);
		}
	}

	@Test
	void expiredWorkstationIsLockedByTheInnerLockProcess() throws Exception {
		ClientLoginJobTest.Fixture f = ClientLoginJobTest.fixture();
		UserVm grant = workstation(f, "month", null, new Date(System.currentTimeMillis() - 90 * 60_000L)); // expired 1.5 h ago: lock
		VirtualMachine vm = bean(VirtualMachineManager.class).getById(grant.getVmId());
		String definitionId = deploy(VmLockAction.class);
		String processId = createProcess(definitionId, UserAppLockProcessCommiter.class, true, "{}");
		try {
			// The deadline check commits the inner lock process for the expired grant, and its
			// result must report success.
			assertTrue(bean(ResourceService.class).checkResourceDeadLine().run().isSuccess());

			assertFalse(bean(UserVmManager.class).getById(grant.getId()).getActive());
			assertEquals("off", cloudOsVm(vm.getRemoteId()).get("pstate").asText()); // powered off as its owner
			// The lock also records a billing check point for the grant that marks the machine
			// unoccupied and points at the VM's local id.
			CheckPoint point = bean(CheckPointManager.class).getByFilter("userResourceId#EQUAL#" + grant.getId()).get(0);
			assertFalse(point.getOccupation());
			assertEquals(vm.getId(), point.getResourceId());
		} finally {
			deactivate(processId);
		}
	}

	/** A workstation on the cloud OS stand-in granted to the fixture's user. */
	static UserVm workstation(ClientLoginJobTest.Fixture f, String billType, Date lockTime, Date expireTime) throws Exception {
		// Creates the machine on the cloud OS first so its returned id becomes remoteId. It then
		// stores the VirtualMachine on the fixture's server and a UserVm grant with billing
		// started, using the given bill type, lock time and expiry (either may be null).
		String name = "vm-" + ScheduledTasksJobTest.suffix();
		JsonNode remote = ClientLoginJobTest.tell(ClientLoginJobTest.CLOUD_OS, "vms",
				Map.of("name", name, "username", f.user.getUsername(), "pstate", "on", "dstate", "active"));
		VirtualMachine vm = new VirtualMachine();
		vm.setRemoteId(remote.get("id").asLong());
		vm.setName(name);
		vm.setWiseServerId(f.server.getId());
		vm.setPstate("on");
		vm.setDstate("active");
		vm.setCreateTime(new Date());
		vm = bean(VirtualMachineManager.class).saveOrUpdate(vm);
		UserVm grant = new UserVm();
		grant.setUserId(f.user.getId());
		grant.setVmId(vm.getId());
		grant.setWiseServerId(f.server.getId());
		grant.setBillType(billType);
		grant.setStartBill(true);
		grant.setActive(true);
		grant.setLockTime(lockTime);
		grant.setExpireTime(expireTime);
		grant.setCreateTime(new Date());
		return bean(UserVmManager.class).saveOrUpdate(grant);
	}

	static JsonNode cloudOsVm(long remoteId) throws Exception {
		// Reads the whole cloud OS state and picks the entry under /vms/<remoteId>. A missing node
		// means the machine no longer exists there.
		return JSON.readTree(HTTP.getForObject(ClientLoginJobTest.CLOUD_OS + "/_stub", String.class)).at("/vms/" + remoteId);
	}

	@Test
	void deadlinesPickReleaseOnlyInsideTheirWindow() throws Exception {
		ClientLoginJobTest.Fixture f = ClientLoginJobTest.fixture();
		long hour = 3600_000L, now = System.currentTimeMillis();
		// Three grants probe the window. released has lock and expiry 90 minutes in the past;
		// tooLate expired 3 hours ago and has no lock time; demand is billed on demand, with a
		// lock 90 minutes past and expiry a day ahead.
		UserVm released = workstation(f, "month", new Date(now - 90 * 60_000L), new Date(now - 90 * 60_000L));
		UserVm tooLate = workstation(f, "month", null, new Date(now - 3 * hour));
		UserVm demand = workstation(f, "demand", new Date(now - 90 * 60_000L), new Date(now + 24 * hour));
		// The remote id is read before the check runs, because the release deletes the grant.
		long releasedRemote = bean(VirtualMachineManager.class).getById(released.getVmId()).getRemoteId();
		String processId = createProcess(deploy(VmReleaseAction.class), UserAppReleaseProcessCommiter.class, true, "{}");
		try {
			assertTrue(bean(ResourceService.class).checkResourceDeadLine().run().isSuccess());
		} finally {
			deactivate(processId);
		}
		UserVmManager grants = bean(UserVmManager.class);
		assertNull(grants.getById(released.getId())); // past lock and expiry: released (taken offline, grant deleted)
		assertTrue(cloudOsVm(releasedRemote).isMissingNode());
		assertTrue(grants.getById(tooLate.getId()).getActive()); // outside the 1-2 h window
		assertTrue(grants.getById(demand.getId()).getActive()); // demand grants have no lock deadline
	}

	@Test
	void powerActionsRunInProcessOrder() throws Exception {
		ClientLoginJobTest.Fixture f = ClientLoginJobTest.fixture();
		UserVm grant = workstation(f, "month", null, new Date(System.currentTimeMillis() + 86_400_000L));
		// Chains power off then power on, in that order.
		String definitionId = deploy(VmPowerOffAction.class, VmPowerOnAction.class);
		// The query returns the grant's own id as userVmId, so the process runs for this one
		// workstation.
		String config = JSON.writeValueAsString(Map.of("sqlScript",
				"select concat(id) as userVmId from c_user_vm where id = '" + grant.getId() + "'", "uid", "userVmId", "delay", 600000));
		String processId = createProcess(definitionId, CustomProcessCommiter.class, false, config);
		try {
			runProcessTask();
		} finally {
			deactivate(processId);
		}
		VirtualMachine vm = bean(VirtualMachineManager.class).getById(grant.getVmId());
		// The final state is on. The two check points below prove both actions ran: the shutdown
		// one is unoccupied and the startup one is occupied, each identified by the end of its
		// remark.
		assertEquals("on", cloudOsVm(vm.getRemoteId()).get("pstate").asText());
		List<CheckPoint> points = bean(CheckPointManager.class).getByFilter("userResourceId#EQUAL#" + grant.getId());
		assertEquals(2, points.size());
		assertEquals(1, points.stream().filter(p -> !p.getOccupation() && p.getRemark().endsWith("设备关机")).count());
		assertEquals(1, points.stream().filter(p -> p.getOccupation() && p.getRemark().endsWith("设备开机")).count());
	}
}

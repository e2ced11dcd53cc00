package com.norvalio.main.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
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
import com.norvalio.main.center.process.service.UserLockAction;
import com.norvalio.main.center.process.service.vm.VmLockAction;
import com.norvalio.main.center.resource.ResourceService;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.billing.monitor.CheckPointManager;
import com.norvalio.main.module.console.VirtualMachineManager;
import com.norvalio.main.module.resource.UserVmManager;

/** J5: Activiti process commits (outer processes from ProcessService, inner ones from the resource checks) and their service actions. */
class ProcessJobTest extends ServiceTest {

	static <T> T bean(Class<T> type) {
		return ScheduledTasksJobTest.bean(type);
	}

	/** A one-step process running that service action, deployed as the process modeler would. */
	static String deploy(Class<?> action) {
		String key = "p" + ScheduledTasksJobTest.suffix();
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\" xmlns:activiti=\"http://activiti.org/bpmn\""
				+ " targetNamespace=\"http://norvalio.test\"><process id=\"" + key + "\" isExecutable=\"true\">"
				+ "<startEvent id=\"start\"/><sequenceFlow id=\"f1\" sourceRef=\"start\" targetRef=\"act\"/>"
				+ "<serviceTask id=\"act\" activiti:class=\"" + action.getName() + "\"/>"
				+ "<sequenceFlow id=\"f2\" sourceRef=\"act\" targetRef=\"end\"/><endEvent id=\"end\"/></process></definitions>";
		ProcessEngine engine = bean(ProcessEngine.class);
		Deployment deployment = engine.getRepositoryService().createDeployment().addString(key + ".bpmn20.xml", xml).deploy();
		return engine.getRepositoryService().createProcessDefinitionQuery().deploymentId(deployment.getId()).singleResult().getId();
	}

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
		String config = JSON.writeValueAsString(Map.of("sqlScript",
				"select concat(id) as userId from c_user where username = '" + user.getUsername() + "'", "uid", "userId", "delay", 600000));
		String processId = createProcess(definitionId, CustomProcessCommiter.class, false, config);
		try {
			JsonNode listed = graphql("{ processes { id processType active } }", null).get("processes");
			assertTrue(listed.toString().contains(processId));

			runProcessTask();

			UserManager users = bean(UserManager.class);
			assertTrue(users.getById(user.getId()).isLocked());
			assertEquals(1, instances(definitionId));

			// within the configured delay the same row does not start the process again
			User unlocked = users.getById(user.getId());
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
		JsonNode remote = ClientLoginJobTest.tell(ClientLoginJobTest.CLOUD_OS, "vms",
				Map.of("name", "vm-" + f.suffix, "username", f.user.getUsername(), "pstate", "on", "dstate", "active"));
		VirtualMachine vm = new VirtualMachine();
		vm.setRemoteId(remote.get("id").asLong());
		vm.setName("vm-" + f.suffix);
		vm.setWiseServerId(f.server.getId());
		vm.setPstate("on");
		vm.setDstate("active");
		vm.setCreateTime(new Date());
		vm = bean(VirtualMachineManager.class).saveOrUpdate(vm);
		UserVm grant = new UserVm();
		grant.setUserId(f.user.getId());
		grant.setVmId(vm.getId());
		grant.setWiseServerId(f.server.getId());
		grant.setBillType("month");
		grant.setStartBill(true);
		grant.setActive(true);
		grant.setExpireTime(new Date(System.currentTimeMillis() - 90 * 60_000L)); // expired 1.5 h ago: lock
		grant.setCreateTime(new Date());
		grant = bean(UserVmManager.class).saveOrUpdate(grant);
		String definitionId = deploy(VmLockAction.class);
		String processId = createProcess(definitionId, UserAppLockProcessCommiter.class, true, "{}");
		try {
			assertTrue(bean(ResourceService.class).checkResourceDeadLine().run().isSuccess());

			assertFalse(bean(UserVmManager.class).getById(grant.getId()).getActive());
			JsonNode cloudOs = JSON.readTree(HTTP.getForObject(ClientLoginJobTest.CLOUD_OS + "/_stub", String.class));
			assertEquals("off", cloudOs.at("/vms/" + remote.get("id").asText() + "/pstate").asText()); // powered off as its owner
			CheckPoint point = bean(CheckPointManager.class).getByFilter("userResourceId#EQUAL#" + grant.getId()).get(0);
			assertFalse(point.getOccupation());
			assertEquals(vm.getId(), point.getResourceId());
		} finally {
			deactivate(processId);
		}
	}
}

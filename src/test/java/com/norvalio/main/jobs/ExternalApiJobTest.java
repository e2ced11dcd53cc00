/*
 * Exercises the partner-facing APIs with the fixture, bean, token, tell and json helpers from
 * ClientLoginJobTest, saving entities directly through managers. The app list returns the RdApp
 * before a linked CAE app, and opening the RdApp answers with an address, the user's password and
 * the remote id. Job lookups are limited to the token's user, and a submit goes to the stub behind
 * HPC once it knows the user. The resources call derives hours left from the group's balance and
 * the VM model's prices.
 */
package com.norvalio.main.jobs;

import static com.norvalio.main.jobs.ClientLoginJobTest.HPC;
import static com.norvalio.main.jobs.ClientLoginJobTest.bean;
import static com.norvalio.main.jobs.ClientLoginJobTest.fixture;
import static com.norvalio.main.jobs.ClientLoginJobTest.json;
import static com.norvalio.main.jobs.ClientLoginJobTest.tell;
import static com.norvalio.main.jobs.ClientLoginJobTest.token;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvalio.main.ServiceTest;
import com.norvalio.main.api.model.billing.account.Account;
import com.norvalio.main.api.model.billing.price.VirtualMachineModelPrice;
import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.api.model.console.VirtualMachine;
import com.norvalio.main.api.model.console.VirtualMachineModel;
import com.norvalio.main.api.model.paracloud.CaeApp;
import com.norvalio.main.api.model.paracloud.ParaCloud;
import com.norvalio.main.api.model.paracloud.ParaJob;
import com.norvalio.main.api.model.resource.UserCaeApp;
import com.norvalio.main.jobs.ClientLoginJobTest.Fixture;
import com.norvalio.main.module.billing.AccountManager;
import com.norvalio.main.module.billing.price.VirtualMachineModelPriceManager;
import com.norvalio.main.module.console.VirtualMachineManager;
import com.norvalio.main.module.console.VirtualMachineModelManager;
import com.norvalio.main.module.paracloud.CaeAppManager;
import com.norvalio.main.module.paracloud.ParaCloudManager;
import com.norvalio.main.module.paracloud.ParaJobManager;
import com.norvalio.main.module.resource.UserCaeAppManager;

/** The external API /api/job/*, /external/app/*, /api/outservice/resources. */
class ExternalApiJobTest extends ServiceTest {

	@Test
	void partnerListsAndOpensTheUsersApps() throws Exception {
		// The fixture supplies a user, its group, its password and a suffix for unique names.
		Fixture f = fixture();
		RdApp app = ClientLoginJobTest.app(f);
		CaeApp cae = new CaeApp();
		cae.setName("cae-" + f.suffix);
		cae.setCode("code" + f.suffix);
		cae.setIconPath("/icons/" + f.suffix + ".png");
		// The saved copy is kept because its id is needed for the link.
		cae = bean(CaeAppManager.class).saveOrUpdate(cae);
		UserCaeApp link = new UserCaeApp();
		link.setUserId(f.user.getId());
		link.setAppId(cae.getId());
		// This UserCaeApp link is what puts the CAE app in the user's list.
		bean(UserCaeAppManager.class).saveOrUpdate(link);
		String token = token(f);

		JsonNode list = json(call(token, HttpMethod.GET, "/external/app/list", null));
		// Two entries: the RdApp as type cad first, then the linked CAE app with its icon path.
		assertEquals(2, list.path("data").size(), list::toString);
		assertEquals("cad", list.path("data").get(0).path("appType").asText());
		assertEquals(app.getId(), list.path("data").get(0).path("appId").asText());
		assertEquals("cae", list.path("data").get(1).path("appType").asText());
		assertEquals("/icons/" + f.suffix + ".png", list.path("data").get(1).path("iconPath").asText());

		JsonNode open = json(call(token, HttpMethod.GET, "/external/app/rdc/" + app.getId(), null));
		// Address and remote app id come from the fixture's app, and pass is the user's own
		// password.
		assertEquals("127.0.0.1:18001", open.path("data").path("addr").asText(), open::toString);
		assertEquals(f.password, open.path("data").path("pass").asText());
		assertEquals(app.getRemoteId(), open.path("data").path("app").asLong());
		JsonNode release = json(call(token, HttpMethod.GET, "/external/app/release/" + app.getId(), null));
		assertTrue(release.path("data").path("success").asBoolean(), release::toString);
		// Without a token the list answers code 401 in the body.
		assertEquals(401, json(call(null, HttpMethod.GET, "/external/app/list", null)).path("code").asInt());
	}

	@Test
	void jobStatusAndSubmit() throws Exception {
		Fixture f = fixture();
		ParaJob job = new ParaJob();
		// uid holds the username, which the lookup compares with the token's user.
		job.setUid(f.user.getUsername());
		job.setJobId("job-" + f.suffix);
		job.setJobStatus("RUNNING");
		job.setOutPutPath("cluster:/home/out-" + f.suffix);
		bean(ParaJobManager.class).saveOrUpdate(job);
		String token = token(f);
		JsonNode status = json(call(token, HttpMethod.GET, "/api/job/job-" + f.suffix, null));
		assertEquals("RUNNING", status.path("data").path("jobStatus").asText(), status::toString);
		assertEquals("cluster:/home/out-" + f.suffix, status.path("data").path("outPutPath").asText());
		// An unknown job id answers code 500.
		assertEquals(500, json(call(token, HttpMethod.GET, "/api/job/none-" + f.suffix, null)).path("code").asInt());
		assertEquals(401, json(call(null, HttpMethod.GET, "/api/job/job-" + f.suffix, null)).path("code").asInt());
		// another user's job is not found
		job.setUid("other-" + f.suffix);
		bean(ParaJobManager.class).saveOrUpdate(job);
		// Same job id, now owned by another name: also 500.
		assertEquals(500, json(call(token, HttpMethod.GET, "/api/job/job-" + f.suffix, null)).path("code").asInt());

		ParaCloud cloud = new ParaCloud();
		cloud.setName("hpc-" + f.suffix);
		// Both address and intranet point at the stub on port 18002.
		cloud.setAddress("127.0.0.1:18002");
		cloud.setIntranet("127.0.0.1:18002");
		cloud.setCreateTime(new Date());
		bean(ParaCloudManager.class).saveOrUpdate(cloud);
		// Registers the user's name and password with the stub behind HPC so the submit can work
		// against it.
		tell(HPC, "users", Map.of("username", f.user.getUsername(), "password", f.password));
		JsonNode submitted = json(call(token, HttpMethod.POST, "/api/job/submit", Map.of("jobName", "j" + f.suffix, "queue", "q1")));
		assertTrue(submitted.path("success").asBoolean(), submitted::toString);
		// Output path is queue:/home/<username>/<jobName>/output, here
		// q1:/home/<name>/j<suffix>/output, nested under data.data.
		assertEquals("q1:/home/" + f.user.getUsername() + "/j" + f.suffix + "/output", submitted.path("data").path("data").path("outPutPath").asText());
	}

	@Test
	void enterpriseResourcesWithTimeLeft() throws Exception {
		Fixture f = fixture();
		VirtualMachine vm = ClientLoginJobTest.vm(f);
		VirtualMachineModel model = new VirtualMachineModel();
		model.setName("model-" + f.suffix);
		model.setCpuCore(4);
		model.setGpuNum(1);
		// The saved model's id ties the VM and the price to it.
		model = bean(VirtualMachineModelManager.class).saveOrUpdate(model);
		vm.setTemplateId(model.getId());
		bean(VirtualMachineManager.class).saveOrUpdate(vm);
		VirtualMachineModelPrice price = new VirtualMachineModelPrice();
		price.setVirtualMachineModelId(model.getId());
		// Per-hour demand prices: 2.0 per CPU core and 10.0 per GPU.
		price.setCpuDprice(2.0);
		price.setGpuDprice(10.0);
		bean(VirtualMachineModelPriceManager.class).saveOrUpdate(price);
		Account account = new Account();
		account.setTargetId(f.group.getId());
		// The balance sits on the group's account, targetId being the group id.
		account.setBalance(90.0);
		bean(AccountManager.class).saveOrUpdate(account);

		JsonNode answer = json(call(null, HttpMethod.POST, "/api/outservice/resources", Map.of("username", f.user.getUsername(), "password", f.password)));
		assertTrue(answer.path("success").asBoolean(), answer::toString);
		JsonNode data = answer.path("data");
		assertEquals(f.group.getId(), data.path("group").path("id").asText());
		assertEquals(f.user.getId(), data.path("users").get(0).path("id").asText());
		assertEquals(vm.getId(), data.path("virtualMachines").get(0).path("id").asText());
		// demand price 4 cores x 2 + 1 GPU x 10 = 18 an hour; 90 buys 5 hours
		assertEquals(5.0, data.path("userVms").get(0).path("timeLeftAll").asDouble(), data::toString);
		assertEquals(5.0, data.path("userVms").get(0).path("timeLeftAvg").asDouble());

		// A wrong password is answered with success false.
		JsonNode refused = json(call(null, HttpMethod.POST, "/api/outservice/resources", Map.of("username", f.user.getUsername(), "password", "x")));
		assertFalse(refused.path("success").asBoolean());
	}
}

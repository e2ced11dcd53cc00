/*
 * Checks that client requests under /api/v1 and /resources which the service does not answer
 * itself are passed on to the cloud OS with the logged-in user's session. It uses the fixture and
 * helpers of ClientLoginJobTest: tell seeds cloud OS data, token logs in, and json parses a
 * response. The second test shows that after a forwarded power request, the service also updates
 * its own VirtualMachine or PhysicsServer rows. Both the proxied listings and the local managers
 * then report the new state.
 */
package com.norvalio.main.jobs;

import static com.norvalio.main.jobs.ClientLoginJobTest.CLOUD_OS;
import static com.norvalio.main.jobs.ClientLoginJobTest.bean;
import static com.norvalio.main.jobs.ClientLoginJobTest.fixture;
import static com.norvalio.main.jobs.ClientLoginJobTest.json;
import static com.norvalio.main.jobs.ClientLoginJobTest.tell;
import static com.norvalio.main.jobs.ClientLoginJobTest.token;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvalio.main.ServiceTest;
import com.norvalio.main.api.model.console.PhysicsServer;
import com.norvalio.main.api.model.console.VirtualMachine;
import com.norvalio.main.jobs.ClientLoginJobTest.Fixture;
import com.norvalio.main.module.console.PhysicsServerManager;
import com.norvalio.main.module.console.VirtualMachineManager;

/** Requests of the desktop client that this service does not answer itself go on to the cloud OS. */
class ProxyJobTest extends ServiceTest {

	@Test
	void forwardsToTheCloudOsWithTheUsersSession() throws Exception {
		Fixture f = fixture();
		// Seeds an environment on the cloud OS whose name carries the suffix, so it can be picked
		// out of the proxied listing.
		tell(CLOUD_OS, "environments", Map.of("name", "env-" + f.suffix));
		String token = token(f);
		JsonNode envs = json(call(token, HttpMethod.GET, "/api/v1/environments/info", null));
		assertTrue(envs.path("data").findValuesAsText("name").contains("env-" + f.suffix), envs::toString);
		// without a login the request still goes on (to the server named in header WiseServerId), where the cloud OS refuses it
		HttpHeaders headers = new HttpHeaders();
		headers.set("WiseServerId", f.server.getId());
		// The cloud OS answers 401 with a "not logged in" body, and that status and body arrive
		// through the proxy.
		ResponseEntity<String> anonymous = HTTP.exchange(url("/api/v1/environments/info"), HttpMethod.GET, new HttpEntity<>(headers), String.class);
		assertEquals(401, anonymous.getStatusCodeValue());
		assertTrue(anonymous.getBody().contains("not logged in"), anonymous::getBody);

		// The form fields are forwarded as sent. The created pool echoes its name and
		// maxConnPerUser 2.
		MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
		form.add("name", "pool-" + f.suffix);
		form.add("maxConnPerUser", "2");
		JsonNode created = json(call(token, HttpMethod.POST, "/api/v1/rdpools/", form));
		assertEquals("pool-" + f.suffix, created.path("data").path("name").asText(), created::toString);
		assertEquals(2, created.path("data").path("maxConnPerUser").asInt());

		// A static path under /resources is forwarded too. The 404 body names the requested path,
		// which shows the path reaches the cloud OS as given.
		ResponseEntity<String> resource = call(token, HttpMethod.GET, "/resources/img/" + f.suffix + ".png", null);
		assertEquals(404, resource.getStatusCodeValue());
		assertTrue(resource.getBody().contains("/resources/img/" + f.suffix + ".png"), resource::getBody);
	}

	@Test
	void powerRequestsAreFollowedUntilSettled() throws Exception {
		Fixture f = fixture();
		VirtualMachine vm = ClientLoginJobTest.vm(f);
		PhysicsServer desktop = ClientLoginJobTest.desktop(f);
		String token = token(f);

		MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
		// The vmpower form carries a single params field holding JSON with action poweroff and the
		// machine's remote id.
		form.add("params", "{\"action\":\"poweroff\",\"deviceid\":" + vm.getRemoteId() + "}");
		assertTrue(json(call(token, HttpMethod.POST, "/api/v1/requests/service/vmpower", form)).path("success").asBoolean());
		JsonNode vms = json(call(token, HttpMethod.GET, "/api/v1/vms/", null));
		assertEquals("off", vms.path("data").get(0).path("pstate").asText(), vms::toString);
		assertEquals("off", bean(VirtualMachineManager.class).getById(vm.getId()).getPstate());

		// Desktop power-off goes through the rdesktops path with the desktop's remote id.
		// Afterwards the pool listing shows the desktop offline with pstate off, and the
		// PhysicsServer row has online false.
		assertTrue(json(call(token, HttpMethod.POST, "/api/v1/rdesktops/" + desktop.getRemoteId() + "/poweroff", null)).path("success").asBoolean());
		JsonNode pools = json(call(token, HttpMethod.GET, "/api/v1/rdpools/", null));
		JsonNode shown = pools.path("data").get(0).path("desktops").get(0);
		assertFalse(shown.path("online").asBoolean(), pools::toString);
		assertEquals("off", shown.path("pstate").asText());
		assertFalse(bean(PhysicsServerManager.class).getById(desktop.getId()).getOnline());
	}
}

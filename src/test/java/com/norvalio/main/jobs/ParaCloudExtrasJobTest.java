package com.norvalio.main.jobs;

import static com.norvalio.main.jobs.ClientLoginJobTest.bean;
import static com.norvalio.main.jobs.PortalContentJobTest.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvalio.main.ServiceTest;
import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.api.model.paracloud.CaeApp;
import com.norvalio.main.api.model.paracloud.ParaCloud;
import com.norvalio.main.module.console.RdAppManager;
import com.norvalio.main.module.paracloud.CaeAppManager;
import com.norvalio.main.module.paracloud.ParaCloudManager;

/** HPC portal extras: published apps of app.json, the JOB audit log, the one-time-password hand-off. */
class ParaCloudExtrasJobTest extends ServiceTest {

	@Test
	void publishedAppsFromAppJson() throws Exception {
		// Seeds a CAD app with an inline base64 icon only if none exists, so repeated runs do not
		// add duplicates.
		if (bean(RdAppManager.class).getByFilter("name#EQUAL#CAD").isEmpty()) {
			RdApp cad = new RdApp();
			cad.setName("CAD");
			cad.setIconBase64("iVBORw0KGgo");
			bean(RdAppManager.class).saveOrUpdate(cad);
		}
		// The CAE app gets an icon path instead of inline data, and the test only requires its
		// icon to be non-empty.
		if (bean(CaeAppManager.class).getByFilter("name#EQUAL#CAE").isEmpty()) {
			CaeApp cae = new CaeApp();
			cae.setName("CAE");
			cae.setIconPath("/icons/cae.png");
			bean(CaeAppManager.class).saveOrUpdate(cae);
		}
		JsonNode data = get("/api/paracloud/publish/cae", null).path("data");
		JsonNode cad = data.path("cad").get(0);
		// The CAD entry's name, version and number are joined into one string; the version and
		// number come from the app.json side.
		assertEquals("CAD 1.0 1", cad.path("appName").asText() + " " + cad.path("appVersion").asText() + " " + cad.path("no").asInt());
		// An inline base64 icon is served as a data URL with the PNG prefix.
		assertTrue(cad.path("icon").asText().startsWith("data:image/png;base64,"));
		assertEquals("CAE", data.path("cae").get(0).path("appName").asText());
		assertFalse(data.path("cae").get(0).path("icon").asText().isEmpty());
	}

	@Test
	void jobAuditLogOfOneUser() throws Exception {
		// The audit log is read from a para cloud, so one pointing at the HPC stub is created if
		// the table is empty.
		if (bean(ParaCloudManager.class).findAll().isEmpty()) {
			ParaCloud cloud = new ParaCloud();
			cloud.setName("hpc-extras");
			cloud.setAddress("127.0.0.1:18002");
			cloud.setIntranet("127.0.0.1:18002");
			cloud.setUsername("admin");
			cloud.setPassword("admin");
			cloud.setAvaliable(true);
			cloud.setCreateTime(new Date());
			bean(ParaCloudManager.class).saveOrUpdate(cloud);
		}
		ClientLoginJobTest.Fixture f = ClientLoginJobTest.fixture();
		// Two SUBMIT audit entries for the fixture user, with job ids made unique by the fixture
		// suffix.
		for (String job : new String[]{"j1", "j2"}) {
			HTTP.postForObject("http://127.0.0.1:18002/_stub/audit", Map.of("createdDate", "2024-01-02 03:04:05", "username",
					f.user.getUsername(), "type", "SUBMIT", "auditModel", "JOB", "jobId", job + f.suffix), String.class);
		}
		// The token from login is sent in the PARA_ATOKEN header that the log endpoint reads.
		String token = login(f.user.getUsername(), f.password).path("atoken").asText();
		HttpHeaders headers = new HttpHeaders();
		headers.set("PARA_ATOKEN", token);
		// Page size 1 and page 1 over two entries give total 2 and totalPage 2. The filter's #
		// signs are encoded as %23 so they survive in the query string.
		JsonNode log = JSON.readTree(HTTP.exchange(URI.create(url("/api/paracloud/job/log?size=1&page=1&filter=userId%23EQUAL%23" + f.user.getId())),
				HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody());
		assertEquals(2, log.path("total").asInt());
		assertEquals(2, log.path("totalPage").asInt());
		// Page one holds j2, the entry posted second.
		assertEquals("j2" + f.suffix, log.path("data").get(0).path("jobId").asText());
		assertEquals(f.user.getUsername(), log.path("data").get(0).path("username").asText());
		// anonymous callers get no body
		assertNull(HTTP.getForObject(url("/api/paracloud/job/log?size=1&page=1"), String.class));
	}

	@Test
	void oneTimePasswordHandsOverTheAccount() throws Exception {
		ClientLoginJobTest.Fixture f = ClientLoginJobTest.fixture();
		// Without a token, the call is refused with code 401 in the response body, not an HTTP
		// error.
		assertEquals(401, get("/api/paracloud/otp/" + f.user.getId(), null).path("code").asInt());
		String token = ClientLoginJobTest.token(f);
		// Asking for a password with the user's token returns a new OTP in data.otp.
		String first = get("/api/paracloud/otp/" + f.user.getId(), token).path("data").path("otp").asText();
		// verify takes only the OTP in the path and needs no token.
		JsonNode account = get("/api/paracloud/verify/" + first, null);
		assertTrue(account.path("success").asBoolean());
		assertEquals(f.user.getUsername(), account.path("data").path("username").asText());
		// The password comes back base64-encoded and decodes as UTF-8 to the fixture's plain
		// password.
		assertEquals(f.password, new String(Base64.getDecoder().decode(account.path("data").path("password").asText()), StandardCharsets.UTF_8));

		// a new password replaces the old one
		String second = get("/api/paracloud/otp/" + f.user.getId(), token).path("data").path("otp").asText();
		// Each request issues a different OTP, and only the latest one still verifies.
		assertFalse(second.equals(first));
		assertFalse(get("/api/paracloud/verify/" + first, null).path("success").asBoolean());
		assertTrue(get("/api/paracloud/verify/" + second, null).path("success").asBoolean());
	}
}

/*
 * Exercises the settings, query, process-metadata and NAT endpoints of the running service against
 * records the test writes straight through the manager beans. Each test seeds data with a bean's
 * saveOrUpdate, then reads it back over HTTP through the shared get and post helpers or the local
 * text helper. The assertions therefore check what the endpoints derive from stored rows. Keys and
 * names carry the per-class suffix S, so reruns against the same database do not collide, and
 * filters such as the NAT group select only this run's rows.
 */
package com.norvalio.main.jobs;

import static com.norvalio.main.jobs.ClientLoginJobTest.bean;
import static com.norvalio.main.jobs.PortalContentJobTest.get;
import static com.norvalio.main.jobs.PortalContentJobTest.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvalio.main.ServiceTest;
import com.norvalio.main.api.model.common.Setting;
import com.norvalio.main.api.model.console.CloudNat;
import com.norvalio.main.api.model.operation.Profile;
import com.norvalio.main.api.model.operation.ScriptView;
import com.norvalio.main.module.common.SettingManager;
import com.norvalio.main.module.console.CloudNatManager;
import com.norvalio.main.module.operation.ProfileManager;
import com.norvalio.main.module.operation.ScriptViewManager;

/** Settings and admin tools (the push of /api/online/deploy is in OnlineSocketJobTest). */
class SettingsAdminJobTest extends ServiceTest {

	/**
	 * Eight characters of a random UUID, fixed for the class run. Every key, profile, view name
	 * and NAT group below ends with it, so lookups match only rows this run wrote.
	 */
	static final String S = UUID.randomUUID().toString().substring(0, 8);

	/**
	 * Returns the raw response body instead of parsed JSON, for endpoints that answer with plain
	 * text such as the version string or the board address.
	 */
	static String text(String path, String token) {
		return call(token, HttpMethod.GET, path, null).getBody();
	}

	@Test
	void wiseBoardAddressCarriesTheUsersBoardToken() throws Exception {
		ClientLoginJobTest.Fixture f = ClientLoginJobTest.fixture();
		String token = login(f.user.getUsername(), f.password).path("atoken").asText();
		String address = text("/api/setting/wiseboard", token);
		// The address is passed as the failure message, so a wrong host, path or embed parameter
		// shows the whole returned string.
		assertTrue(address.startsWith("http://127.0.0.1:18007/cloud/Mytask?embed=norvalio&token="), address);
		// the board accepts the token it handed out for this user
		assertTrue(HTTP.getForObject(address, String.class).contains(f.user.getUsername()));
	}

	@Test
	void settingsAndProfiles() throws Exception {
		SettingManager settings = bean(SettingManager.class);
		settings.saveOrUpdate(new Setting("k1-" + S, "t", "test", "admin", "", "v1"));
		settings.saveOrUpdate(new Setting("k2-" + S, "t", "test", "admin", "", "v2"));
		// Three keys are requested in one comma-separated path segment. The third was never saved,
		// so a size of 2 shows that unknown keys are left out rather than returned empty.
		JsonNode found = get("/api/setting/configs/k1-" + S + ",k2-" + S + ",none-" + S, null).path("data");
		assertEquals(2, found.size());
		// The version is read with an empty token and must be the plain text dev.
		assertEquals("dev", text("/api/setting/version", ""));
		assertFalse(get("/api/setting/editor", null).path("data").asText().isEmpty());

		bean(ProfileManager.class).saveOrUpdate(new Profile("profile-" + S, "p-" + S + ".example", "{}", false, new Date(), new Date()));
		assertEquals("profile-" + S, get("/api/setting/profile/www.p-" + S + ".example", null).path("name").asText());
	}

	@Test
	void queriesBySqlAndScriptView() throws Exception {
		bean(SettingManager.class).saveOrUpdate(new Setting("q-" + S, "t", "test", "admin", "", "qv"));
		// keyType upper asks for upper-case column keys, which is why the value is read from
		// PVALUE and not pvalue.
		JsonNode rows = post("/api/query/queryBySql", Map.of("sql", "select pkey, pvalue from c_settings where pkey = 'q-" + S + "'",
				"keyType", "upper"));
		assertEquals("qv", rows.path("data").get(0).path("PVALUE").asText());

		ScriptView view = bean(ScriptViewManager.class).saveOrUpdate(new ScriptView("sv-" + S, "d",
				"select name, create_time from c_script_view where name = 'sv-" + S + "'", new Date()));
		// The view's own script is sent back as raw SQL with keyType camel, so create_time comes
		// back as createTime. The regex requires formatted yyyy-MM-dd HH:mm:ss text, not an epoch
		// number.
		JsonNode camel = post("/api/query/queryBySql", Map.of("sql", view.getScript(), "keyType", "camel")).path("data").get(0);
		assertTrue(camel.path("createTime").asText().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"), camel.toString());
		// Reading the view by id keeps the column names as written in its SQL (create_time),
		// unlike the camel-case query above.
		JsonNode viewRows = get("/api/query/scriptView/" + view.getId(), null).path("data");
		assertEquals("sv-" + S, viewRows.get(0).path("name").asText());
		assertTrue(viewRows.get(0).path("create_time").asText().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

		// A body without sql and a query on a table that does not exist both answer code 400; the
		// failed query also sets success to false.
		assertEquals(400, post("/api/query/queryBySql", Map.of("keyType", "camel")).path("code").asInt());
		JsonNode bad = post("/api/query/queryBySql", Map.of("sql", "select nothing from no_table_" + S.replace('-', '_')));
		assertEquals(400, bad.path("code").asInt());
		assertFalse(bad.path("success").asBoolean());
		assertEquals(200, get("/api/query/clearCache", null).path("code").asInt());
	}

	@Test
	void processMetadata() throws Exception {
		// At least one committer template must be listed, and the registered actions must include
		// UserLockAction by name.
		assertTrue(get("/api/process/commiterTemplates", null).path("data").size() > 0);
		assertTrue(get("/api/process/registerActions", null).path("data").toString().contains("UserLockAction"));
	}

	@Test
	void natMapAndGateway() throws Exception {
		CloudNatManager nats = bean(CloudNatManager.class);
		String group = "nat-" + S;
		String[][] rows = {{"auth", "1.2.3.4:443", "10.0.0.1:443"}, {"desktop", "1.2.3.4:3389", "10.0.0.2:3389"}, {"vm", "1.2.3.4:22", "10.0.0.3:22"}};
		for (String[] r : rows) {
			CloudNat nat = new CloudNat();
			nat.setGroupId(group);
			nat.setResourceType(r[0]);
			nat.setNatAddress(r[1]);
			nat.setInnerAddress(r[2]);
			nats.saveOrUpdate(nat);
		}
		JsonNode map = get("/api/nat/deployNat/" + group, null).path("data");
		assertEquals(3, map.size());
		assertEquals("10.0.0.3:22", map.path("1.2.3.4:22").asText());
		assertTrue(nats.getByFilter("groupId#EQUAL#" + group).stream().allMatch(n -> n.getSyncTime() != null));

		// The gateway answer is keyed by resource type. auth and desktop give their NAT addresses,
		// while manage has no row in the group and so reads as an empty string through
		// path().asText().
		JsonNode gateway = get("/api/nat/gateway/" + group, null);
		assertEquals("1.2.3.4:443", gateway.path("auth").asText());
		assertEquals("1.2.3.4:3389", gateway.path("desktop").asText());
		assertEquals("", gateway.path("manage").asText());
	}
}

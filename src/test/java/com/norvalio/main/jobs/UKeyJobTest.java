/*
 * Exercises the USB-key endpoints, the master-data sync and the remote-desktop proxy token check
 * over HTTP against the running service and its stub servers. masterDataGroup makes sure the
 * configured master-data group and its root org exist before a sync. employee and the
 * HTORGANIZATION post seed rows into the stub at MASTER_DATA. sync repeats seed-then-trigger until
 * the synced user shows up. Names carry the fixture's suffix so rows from different runs do not
 * collide.
 */
package com.norvalio.main.jobs;

import static com.norvalio.main.jobs.ClientLoginJobTest.bean;
import static com.norvalio.main.jobs.PortalContentJobTest.get;
import static com.norvalio.main.jobs.PortalContentJobTest.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

import com.norvalio.main.ServiceTest;
import com.norvalio.main.api.model.account.ClassifiedLevel;
import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.Org;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.OrgManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.setting.SystemConfig;
import com.norvalio.main.utils.OrgUtil;

/** USB-key login (JNI stand-in: no certificate passes), master-data sync, the remote-desktop proxy check. */
class UKeyJobTest extends ServiceTest {

	/**
	 * Base URL of the master-data stub; a table name such as HTEMPLOYEE or HTORGANIZATION is
	 * appended to post rows into it.
	 */
	static final String MASTER_DATA = "http://127.0.0.1:18006/_stub/";

	/** What an operator sets up: the group of setting norvalio.3rdSystem.mainDataBase.groupId with its root org. */
	static String masterDataGroup() {
		String groupId = bean(SystemConfig.class).getMainDataBaseGroupId();
		// Creates the group and its root org only when the group is missing, so repeated calls
		// reuse one group and one root org named 根部门, which the sync test expects as the
		// grandparent of the synced team.
		if (bean(GroupManager.class).getById(groupId) == null) {
			Group group = new Group("主数据-" + groupId, "master data users", false, "cloud.com", false, "global", new Date());
			group.setId(groupId);
			bean(GroupManager.class).saveOrUpdate(group);
			// The root org has no parent and a path generated from null, and it is tied to the
			// master-data group by groupId.
			bean(OrgManager.class).saveOrUpdate(new Org("根部门", null, OrgUtil.generateOrgPath(null), null, true, groupId, null, new Date(), new Date()));
		}
		return groupId;
	}

	static void employee(String id, String login, String org, String level) {
		HTTP.postForObject(MASTER_DATA + "HTEMPLOYEE", Map.of("htemployee_id", id, "htemployee_name", "Emp " + id, "htemployee_emailin",
				login, "htemployee_inlogin", login, "htemployee_departmentid", org, "htemployee_slevelid", level, "htemployee_mobile", "138"), String.class);
	}

	/** Tells the rows and syncs; tells them again if another service sharing the stand-in took the increment first. */
	static List<User> sync(String s, Runnable tell, String email) throws Exception {
		List<User> users = List.of();
		// At most five rounds. The loop stops once a user with main id e<suffix> exists and, when
		// email is given, the first such user carries that email; with email null only the
		// non-empty check applies.
		for (int i = 0; i < 5 && (users.isEmpty() || email != null && !email.equals(users.get(0).getEmail())); i++) {
			// Seeds before triggering in every round so each sync pass has rows to read.
			tell.run();
			// Each round must get code 200 from the trigger before the users are read back by
			// their main-database id.
			assertEquals(200, get("/api/ca/testmain", null).path("code").asInt());
			users = bean(UserManager.class).getByFilter("mainUserId#EQUAL#e" + s);
		}
		// May still be empty or stale after five rounds; the caller's assertions on size and
		// fields then fail.
		return users;
	}

	@Test
	void masterDataSyncCreatesOrgTreeAndUsers() throws Exception {
		ClientLoginJobTest.Fixture f = new ClientLoginJobTest.Fixture();
		String s = f.suffix;
		String groupId = masterDataGroup();
		String root = bean(SystemConfig.class).getMainDataBaseRootId();
		// Seeds a two-level chain, o1 under the configured root id and o2 under o1, then the
		// employee in o2. A null email means the first round that finds the user ends the loop.
		List<User> users = sync(s, () -> {
			HTTP.postForObject(MASTER_DATA + "HTORGANIZATION", List.of(
					Map.of("htorganization_id", "o1" + s, "htorganization_namein", "研发-" + s, "htorganization_parentid", root, "htorganization_isdetail", false),
					Map.of("htorganization_id", "o2" + s, "htorganization_namein", "仿真-" + s, "htorganization_parentid", "o1" + s, "htorganization_isdetail", true)),
					String.class);
			employee("e" + s, "md" + s + "@corp.example", "o2" + s, "2551531837083904");
		}, null);
		// The checks walk up from the user's org: o2, then o1, then the root org made by
		// masterDataGroup.
		assertEquals(1, users.size());
		User user = users.get(0);
		assertEquals("md" + s, user.getUsername());
		assertEquals(groupId, user.getGroupId());
		assertEquals(ClassifiedLevel.IMPORTANT_LEVEL, user.getClassifiedLevel());
		Org team = bean(OrgManager.class).getById(user.getOrgId());
		assertEquals("o2" + s, team.getMainDatabaseId());
		Org department = bean(OrgManager.class).getById(team.getParent());
		assertEquals("o1" + s, department.getMainDatabaseId());
		assertEquals("根部门", bean(OrgManager.class).getById(department.getParent()).getName());

		// the next run reads the increment: the known employee is updated, not duplicated
		users = sync(s, () -> employee("e" + s, "new" + s + "@corp.example", "o2" + s, "2551531599089920"), "new" + s + "@corp.example");
		assertEquals(1, users.size());
		assertEquals("new" + s + "@corp.example", users.get(0).getEmail());
		// The same employee sent with a different level id must change the stored level to
		// CORE_LEVEL, so the update path rewrites the level and not only the email.
		assertEquals(ClassifiedLevel.CORE_LEVEL, users.get(0).getClassifiedLevel());
		// The first sync may have re-sent the org rows in several rounds; exactly one org with
		// main-database id o2<suffix> shows they were merged rather than duplicated.
		assertEquals(1, bean(OrgManager.class).getByFilter("mainDatabaseId#EQUAL#o2" + s).size());
	}

	@Test
	void usbKeyEndpoints() throws Exception {
		// the JNI stand-in verifies no certificate
		assertEquals("未找到用户", post("/api/ca/valid", Map.of("cert", "MIIB", "randomData", "1234567890", "signedData", "c2ln")).path("msg").asText());
		// Without randomData and signedData the endpoint answers with a parameter error before any
		// verification.
		assertEquals("参数错误", post("/api/ca/valid", Map.of("cert", "MIIB")).path("msg").asText());
		// /api/ca/checking is expected to report code 500 when the certificate is not verified.
		assertEquals(500, post("/api/ca/checking", Map.of("cert", "MIIB", "signedData", "c2ln")).path("code").asInt());
		// The random challenge must be exactly ten digits.
		assertTrue(get("/api/ca/random", null).path("data").asText().matches("\\d{10}"));
		HttpHeaders headers = new HttpHeaders();
		// The body is form-like text sent as text/plain, with the JSON after ukeyjsondata=; the
		// answer's value field must equal a fixed string for param1 bob.
		headers.setContentType(MediaType.TEXT_PLAIN);
		String answer = HTTP.postForObject(url("/api/ca/test"), new HttpEntity<>("ukeyjsondata={\"methodName\":\"concat\",\"param1\":\"bob\"}", headers), String.class);
		assertEquals("Ym9i", JSON.readTree(answer).path("value").asText());
	}

	@Test
	void proxyAcceptsOnlyCurrentTokens() throws Exception {
		ClientLoginJobTest.Fixture f = ClientLoginJobTest.fixture();
		String first = login(f.user.getUsername(), f.password).path("atoken").asText();
		// A freshly issued atoken passes /api/proxy/auth with 200; the {t} URI variable is
		// expanded and encoded by RestTemplate.
		assertEquals(200, HTTP.getForEntity(url("/api/proxy/auth?token={t}"), String.class, first).getStatusCodeValue());
		// A made-up token in the pipe-separated form is refused with 403.
		assertEquals(403, HTTP.getForEntity(url("/api/proxy/auth?token={t}"), String.class, "1491|bm90|YXRva2Vu").getStatusCodeValue());
		String second = login(f.user.getUsername(), f.password).path("atoken").asText();
		assertEquals(200, HTTP.getForEntity(url("/api/proxy/auth?token={t}"), String.class, second).getStatusCodeValue());
		// A second login replaces the user's token, so the first token now gets 403 while the
		// second still passes.
		assertEquals(403, HTTP.getForEntity(url("/api/proxy/auth?token={t}"), String.class, first).getStatusCodeValue(), "replaced token");
	}
}

/*
 * Drives the user lifecycle through the GraphQL API and checks its effect on three stub servers, a
 * cloud OS, an HPC portal and a router, each read back through its /_stub users list.
 * ensureServers registers one cloud OS server and one HPC cloud named jobs-. The lifecycle test
 * first makes every other public server private, recording them in hidden, so only these stubs
 * receive syncs; showHidden makes them public again after each test. The remaining tests check
 * token handling on /graphql, refusal of a taken username and the uid number given to users made
 * through createOnlineAdmin.
 */
package com.norvalio.main.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvalio.main.ServiceTest;

class UsersJobTest extends ServiceTest {

	/**
	 * Base URLs of the three stubs; each exposes its state, including a users collection, at
	 * /_stub.
	 */
	static final String CLOUDOS = "http://127.0.0.1:18001", HPC = "http://127.0.0.1:18002", ROUTER = "http://127.0.0.1:18004";

	/** A cloud OS (stand-in) server and an HPC portal (stand-in), made once; the service syncs users to them. */
	static void ensureServers() throws Exception {
		// Looks the server up by name first so each one is created only once per database and
		// later runs reuse it.
		if (graphql("{ wiseServers(filterStr: \"name#EQUAL#jobs-cloudos\") { id } }", null).get("wiseServers").isEmpty()) {
			graphql("mutation { createWiseServer(server: {name: \"jobs-cloudos\", management: \"127.0.0.1:18001\", intranet: \"127.0.0.1:18001\","
					+ " address: \"127.0.0.1:18001\", username: \"admin\", password: \"admin\", avaliable: true, isPrivate: false, isDefault: true,"
					+ " groupId: \"-1\", wiseDiskServerUrl: \"127.0.0.1:18003\"}) { id } }", null);
		}
		if (graphql("{ paraClouds(filterStr: \"name#EQUAL#jobs-hpc\") { id } }", null).get("paraClouds").isEmpty()) {
			graphql("mutation { createParaCloud(server: {name: \"jobs-hpc\", management: \"127.0.0.1:18002\", intranet: \"127.0.0.1:18002\","
					+ " address: \"127.0.0.1:18002\", username: \"admin\", password: \"admin\", avaliable: true, isPrivate: false}) { id } }", null);
		}
	}

	/**
	 * Shorthand that matches on the name field.
	 */
	static String id(JsonNode list, String name) {
		return id(list, "name", name);
	}

	/** Id of the first element whose field key holds value. */
	static String id(JsonNode list, String key, String name) {
		// Scans in order and returns the first match, so duplicate names resolve to the earliest
		// element. With no match the test fails, and the message includes the whole list.
		for (JsonNode n : list) {
			if (name.equals(n.path(key).asText())) {
				return n.get("id").asText();
			}
		}
		throw new AssertionError(name + " not in " + list);
	}

	/** The user of that name in a stand-in's "users" collection, or null. */
	static JsonNode stubUser(String base, String key, String name) throws Exception {
		// Reads the stub's whole state on every call. The key differs per stub, userName on the
		// cloud OS and username on the others, which is why callers pass it.
		for (JsonNode u : JSON.readTree(HTTP.getForObject(base + "/_stub", String.class)).path("users")) {
			if (name.equals(u.path(key).asText())) {
				return u;
			}
		}
		return null;
	}

	/** Other tests' public cloud OS servers and HPC clouds, made private for the lifecycle test and public again after it. */
	final Map<String, String> hidden = new LinkedHashMap<>();

	/**
	 * Builds the mutation from the kind stored in hidden. WiseServer gives updateWiseServerPrivate
	 * with argument wiseServerId, and ParaCloud gives updateParaCloudPrivate with paraCloudId.
	 * When hidden is empty nothing is sent.
	 */
	void setPrivate(boolean isPrivate) throws Exception {
		for (Map.Entry<String, String> e : hidden.entrySet()) {
			graphql("mutation($id: String, $p: Boolean) { update" + e.getValue() + "Private(" + e.getValue().substring(0, 1).toLowerCase()
					+ e.getValue().substring(1) + "Id: $id, isPrivate: $p) { id } }", Map.of("id", e.getKey(), "p", isPrivate));
		}
	}

	/**
	 * Runs after every test, also a failed one, so servers hidden by the lifecycle test are public
	 * again. JUnit makes a new instance per test, so for the other tests hidden is empty.
	 */
	@AfterEach
	void showHidden() throws Exception {
		setPrivate(false);
	}

	@Test
	void userLifecycleSyncsToOutsideServers() throws Exception {
		ensureServers();
		// public servers other tests left on the same stand-ins would get the one account's password changed twice
		JsonNode servers = graphql("{ wiseServers(filterStr: \"isPrivate#EQUAL#false\") { id name } paraClouds(filterStr: \"isPrivate#EQUAL#false\") { id name } }", null);
		// The kind string gives both the query field (WiseServer to wiseServers) and the value
		// kept in hidden for setPrivate.
		for (String kind : List.of("WiseServer", "ParaCloud")) {
			for (JsonNode one : servers.get(kind.substring(0, 1).toLowerCase() + kind.substring(1) + "s")) {
				// Servers whose name starts with jobs- belong to this suite and stay public; every
				// other public server is recorded to be hidden.
				if (!one.get("name").asText().startsWith("jobs-")) {
					hidden.put(one.get("id").asText(), kind);
				}
			}
		}
		// Hides the other servers before the user is created, so the creation and the later
		// password changes reach only the jobs- stubs.
		setPrivate(true);
		String groupId = id(graphql("{ groups(filterStr: \"name#EQUAL#公有云域\") { id name } }", null).get("groups"), "公有云域");
		// Root org of the public-cloud group, matched by name and group id; the first result is
		// taken.
		String orgId = graphql("query($f: String) { orgs(filterStr: $f) { id } }", Map.of("f", "name#EQUAL#根部门_&_groupId#EQUAL#" + groupId))
				.at("/orgs/0/id").asText();
		JsonNode roles = graphql("{ roles(filterStr: \"name#IN#公有云成员,3de成员,企业管理员\") { id name } }", null).get("roles");
		// An eight-character random suffix keeps the username unique across runs.
		String name = "ju" + UUID.randomUUID().toString().substring(0, 8);

		JsonNode user = graphql("mutation($u: UserInput, $r: [String]) { createUser(newUser: $u, roleIds: $r, sendMail: false, accountId: null) { id username uidNumber } }",
				Map.of("u", Map.of("username", name + " ", "password", "Secret123", "email", name + "@mail.example", "alias", "Job User", "groupId", groupId, "orgId", orgId),
						"r", List.of(id(roles, "公有云成员"), id(roles, "3de成员")))).get("createUser");
		String userId = user.get("id").asText();
		// The username was sent with a trailing space and must come back trimmed; the new user
		// must also get a uid number above 70000.
		assertEquals(name, user.get("username").asText());
		assertTrue(user.get("uidNumber").asInt() > 70000);
		// Creation alone must have made the account on all three stubs.
		assertNotNull(stubUser(CLOUDOS, "userName", name), "cloud OS user");
		assertNotNull(stubUser(HPC, "username", name), "HPC portal user");
		assertNotNull(stubUser(ROUTER, "username", name), "3DE router user");
		String userQuery = "query($id: String) { userById(id: $id) { alias active locked orgId syncs { serverName serverType sync } roles { name } group { name } userSettings { setting open } } }";
		JsonNode info = graphql(userQuery, Map.of("id", userId)).get("userById");
		assertEquals("公有云域", info.at("/group/name").asText());
		assertEquals(2, info.get("roles").size());
		// The sync entries are matched as JSON text, so the serialized field order serverName,
		// serverType, sync has to hold.
		assertTrue(info.get("syncs").toString().contains("{\"serverName\":\"jobs-cloudos\",\"serverType\":\"wiseserver\",\"sync\":true}"), info.toString());
		assertTrue(info.get("syncs").toString().contains("{\"serverName\":\"jobs-hpc\",\"serverType\":\"paracloud\",\"sync\":true}"), info.toString());
		// A new user is expected to have exactly one setting, the disk explorer, switched off.
		assertEquals("[{\"setting\":\"SETTING_DISKEXPLORER\",\"open\":false}]", info.get("userSettings").toString());
		assertEquals(1, graphql("query($f: String) { usersByPage(page: {page: 0, rows: 5}, filterStr: $f) { total data { id } } }",
				Map.of("f", "username#EQUAL#" + name)).at("/usersByPage/total").asInt());

		// activate and lock: the lock reaches the cloud OS
		graphql("mutation($u: UserInput) { updateUserInfo(newUser: $u) { id } }", Map.of("u", Map.of("id", userId, "active", true, "alias", "Renamed")));
		// Locking is sent as its own update and must make the cloud OS account inactive; unlocking
		// makes it active again.
		graphql("mutation($u: UserInput) { updateUserInfo(newUser: $u) { id } }", Map.of("u", Map.of("id", userId, "locked", true)));
		assertFalse(stubUser(CLOUDOS, "userName", name).get("active").asBoolean());
		graphql("mutation($u: UserInput) { updateUserInfo(newUser: $u) { id } }", Map.of("u", Map.of("id", userId, "locked", false)));
		assertTrue(stubUser(CLOUDOS, "userName", name).get("active").asBoolean());
		info = graphql(userQuery, Map.of("id", userId)).get("userById");
		assertEquals("Renamed", info.get("alias").asText());
		assertTrue(info.get("active").asBoolean());

		// a new password: on the cloud OS, and for the login; the user's session ends
		String userToken = login(name, "Secret123").get("atoken").asText();
		// A query the user's own token can run; a body that contains the user id shows the session
		// is live.
		String mine = "{ usersNoExtend(filterStr: \"username#EQUAL#" + name + "\") { id } }";
		assertTrue(graphqlAs(userToken, mine).getBody().contains(userId));
		// After the reset the cloud OS stub must hold the new password, login must accept the new
		// password and refuse the old one, and the old session must end.
		assertEquals("重置密码成功", graphql("mutation($id: String) { resetPassword(userId: $id, password: \"NewSecret456\") }", Map.of("id", userId)).get("resetPassword").asText());
		assertEquals("NewSecret456", stubUser(CLOUDOS, "userName", name).get("password").asText());
		assertNotNull(login(name, "NewSecret456").get("atoken"));
		assertNull(login(name, "Secret123").get("atoken"));
		// String.valueOf avoids a null body; the old token must no longer see the user.
		assertFalse(String.valueOf(graphqlAs(userToken, mine).getBody()).contains(userId));

		// re-sync an account the cloud OS and the HPC portal lost
		HTTP.delete(CLOUDOS + "/_stub/users/" + stubUser(CLOUDOS, "userName", name).get("id").asText());
		HTTP.delete(HPC + "/_stub/users/" + stubUser(HPC, "username", name).get("id").asText());
		// Both accounts were deleted straight from the stubs by the stubs' own ids; the server ids
		// are looked up by name because ensureServers may have made them in an earlier run.
		String wsId = graphql("{ wiseServers(filterStr: \"name#EQUAL#jobs-cloudos\") { id } }", null).at("/wiseServers/0/id").asText();
		String pcId = graphql("{ paraClouds(filterStr: \"name#EQUAL#jobs-hpc\") { id } }", null).at("/paraClouds/0/id").asText();
		graphql("mutation($id: String, $s: [String]) { syncWiseServersAccount(userId: $id, serverIds: $s) { id } }", Map.of("id", userId, "s", List.of(wsId)));
		graphql("mutation($id: String, $s: [String]) { syncParaCloudAccount(userId: $id, serverIds: $s) { id } }", Map.of("id", userId, "s", List.of(pcId)));
		// The recreated cloud OS account must carry the latest password, not the one set at
		// creation.
		assertEquals("NewSecret456", stubUser(CLOUDOS, "userName", name).get("password").asText());
		assertNotNull(stubUser(HPC, "username", name));

		// new roles, then another group: the root org of that group, an admin role on the HPC portal
		graphql("mutation($u: UserInput, $r: [String]) { updateUser(newUser: $u, roleIds: $r) { id } }",
				Map.of("u", Map.of("id", userId, "phone", "123"), "r", List.of(id(roles, "3de成员"))));
		// updateUser replaces the role list, so sending only 3de成员 leaves exactly that one role.
		assertEquals("[{\"name\":\"3de成员\"}]", graphql(userQuery, Map.of("id", userId)).at("/userById/roles").toString());
		String manageId = id(graphql("{ groups(filterStr: \"name#EQUAL#管理域\") { id name } }", null).get("groups"), "管理域");
		String manageOrg = graphql("query($f: String) { orgs(filterStr: $f) { id } }", Map.of("f", "name#EQUAL#根部门_&_groupId#EQUAL#" + manageId))
				.at("/orgs/0/id").asText();
		// switchUser moves the user to 管理域 together with an admin role; the checks expect the org
		// to follow to that group's root org and the HPC account to get a role id.
		graphql("mutation($u: UserInput, $r: [String]) { switchUser(newUser: $u, roleIds: $r) { id } }",
				Map.of("u", Map.of("id", userId, "groupId", manageId), "r", List.of(id(roles, "企业管理员"), id(roles, "3de成员"))));
		info = graphql(userQuery, Map.of("id", userId)).get("userById");
		assertEquals("管理域", info.at("/group/name").asText());
		assertEquals(manageOrg, info.get("orgId").asText());
		assertFalse(stubUser(HPC, "username", name).path("roleId").isNull());

		// settings
		graphql("mutation($s: UserSettingInput) { updateUserSetting(userSetting: $s) { id } }",
				Map.of("s", Map.of("userId", userId, "setting", "SETTING_APPSTORE", "open", true)));
		// Turning on the app-store setting must add its entry; the check searches the serialized
		// settings list.
		assertTrue(graphql(userQuery, Map.of("id", userId)).at("/userById/userSettings").toString().contains("{\"setting\":\"SETTING_APPSTORE\",\"open\":true}"));

		// delete: gone here, on the cloud OS and on the 3DE router
		assertEquals(userId, graphql("mutation($id: String) { deleteUser(userId: $id) { id } }", Map.of("id", userId)).at("/deleteUser/id").asText());
		assertTrue(graphql(userQuery, Map.of("id", userId)).get("userById").isNull());
		assertNull(stubUser(CLOUDOS, "userName", name));
		assertNull(stubUser(ROUTER, "username", name));
	}

	/** POST /graphql with the given token (none if null). */
	static ResponseEntity<String> graphqlAs(String token, String query) {
		// Posts the raw query with no variables.
		return call(token, HttpMethod.POST, "/graphql", Map.of("query", query));
	}

	@Test
	void graphqlRefusesCallsWithoutAValidToken() throws Exception {
		// Three bad tokens: none, a random string, and the admin token with one extra character,
		// so even a near-valid token must fail.
		for (String token : new String[] {null, "not-a-token", adminToken() + "x"}) {
			ResponseEntity<String> answer = graphqlAs(token, "{ usersNoExtend { id } }");
			String body = String.valueOf(answer.getBody());
			// Either an HTTP error or a GraphQL errors array counts as a refusal, but no id may
			// appear in the body.
			assertTrue(answer.getStatusCode().isError() || body.contains("\"errors\""), body);
			assertFalse(body.contains("\"id\""), body);
		}
		// a field served by a batch loader
		assertEquals("管理域", JSON.readTree(graphqlAs(adminToken(), "{ usersNoExtend(filterStr: \"username#EQUAL#admin\") { group { name } } }").getBody())
				.at("/data/usersNoExtend/0/group/name").asText());
	}

	@Test
	void createUserRefusesATakenName() throws Exception {
		// Creating another user named admin must return null, and exactly one admin must remain.
		String manageId = id(graphql("{ groups(filterStr: \"name#EQUAL#管理域\") { id name } }", null).get("groups"), "管理域");
		assertTrue(graphql("mutation($u: UserInput) { createUser(newUser: $u, roleIds: [], sendMail: false, accountId: null) { id } }",
				Map.of("u", Map.of("username", "admin", "password", "x", "groupId", manageId))).get("createUser").isNull());
		assertEquals(1, graphql("{ usersNoExtend(filterStr: \"username#EQUAL#admin\") { id } }", null).get("usersNoExtend").size());
	}

	@Test
	void aUserMadeOutsideCreateUserGetsAUidNumber() throws Exception {
		String n = UUID.randomUUID().toString().substring(0, 8);
		String id = graphql("mutation { createOnlineAdmin(onlineAdmin: {username: \"ou" + n + "\", password: \"Pw" + n + "\"}) { id } }", null).at("/createOnlineAdmin/id").asText();
		// Users made through createOnlineAdmin instead of createUser must also get a uid number
		// above 70000.
		assertTrue(graphql("{ userById(id: \"" + id + "\") { uidNumber } }", null).at("/userById/uidNumber").asInt() > 70000);
		graphql("mutation { deleteOnlineAdmin(onlineAdminId: \"" + id + "\") { id } }", null);
	}
}

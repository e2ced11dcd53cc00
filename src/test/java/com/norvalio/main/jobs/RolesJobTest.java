/*
 * Checks role management through GraphQL: roles are created and edited, function perms are added
 * and removed, data permissions with query criteria limit which login-log rows a user sees, and
 * user-role membership is changed. The static newUser helper creates users in a fixed group's root
 * org, so their own tokens from login can be used through graphqlAs next to the plain graphql
 * calls. The data-permission test runs in order: role, perms, data perm, users, logins and checks,
 * then teardown of criteria, data perm, users and role.
 */
package com.norvalio.main.jobs;

import static com.norvalio.main.jobs.UsersJobTest.graphqlAs;
import static com.norvalio.main.jobs.UsersJobTest.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvalio.main.ServiceTest;

class RolesJobTest extends ServiceTest {

	/**
	 * The filter string is passed as the $id variable. Callers send "id#EQUAL#<roleId>" and read
	 * the role's perms, its data perms with their criteria, and its business name.
	 */
	static final String ROLE = "query($id: String) { roles(filterStr: $id) { name descri perms { perm } dataPerms { id resource queryCriterias { id field criteria } } business { name } } }";

	/**
	 * Looks up the group by name, then its root org with a two-term filter joined by "_&_", and
	 * creates the user with a fixed password. A null roleId sends an empty role list, so the user
	 * gets no role.
	 */
	static String newUser(String name, String roleId) throws Exception {
		String groupId = id(graphql("{ groups(filterStr: \"name#EQUAL#管理域\") { id name } }", null).get("groups"), "管理域");
		String orgId = graphql("query($f: String) { orgs(filterStr: $f) { id } }", Map.of("f", "name#EQUAL#根部门_&_groupId#EQUAL#" + groupId)).at("/orgs/0/id").asText();
		return graphql("mutation($u: UserInput, $r: [String]) { createUser(newUser: $u, roleIds: $r, sendMail: false, accountId: null) { id } }",
				Map.of("u", Map.of("username", name, "password", "Secret123", "groupId", groupId, "orgId", orgId), "r", roleId == null ? List.of() : List.of(roleId)))
				.at("/createUser/id").asText();
	}

	@Test
	void rolePermsAndDataPermsLimitWhatAUserSees() throws Exception {
		// Eight characters of a random UUID keep the role and user names unique between runs.
		String suffix = UUID.randomUUID().toString().substring(0, 8);
		String busId = graphql("{ businesses(filterStr: \"name#EQUAL#公有云管理业务\") { id } }", null).at("/businesses/0/id").asText();
		String roleId = graphql("mutation($r: RoleInput) { createRole(role: $r) { id } }",
				Map.of("r", Map.of("name", "jr" + suffix, "descri", "job role", "rgroup", "业务角色", "businessId", busId, "rsystem", false))).at("/createRole/id").asText();
		String byId = "id#EQUAL#" + roleId;
		// The update sends only id and descri. The later read expects descri "changed" while the
		// business is still set.
		graphql("mutation($r: RoleInput) { updateRole(role: $r) { id } }", Map.of("r", Map.of("id", roleId, "descri", "changed")));

		JsonNode perms = graphql("{ perms(filterStr: \"perm#IN#C_USER_CENTER,C_3DE_USAGE\") { id perm } }", null).get("perms");
		// Both perm codes must exist, so the add below receives exactly two ids.
		assertEquals(2, perms.size());
		graphql("mutation($r: String, $p: [String]) { addRolePerms(roleId: $r, permIds: $p) { perm } }",
				Map.of("r", roleId, "p", List.of(perms.get(0).get("id").asText(), perms.get(1).get("id").asText())));
		JsonNode removed = graphql("mutation($r: String, $p: [String]) { removeRolePerms(roleId: $r, permIds: $p) { perm } }",
				Map.of("r", roleId, "p", List.of(id(perms, "perm", "C_3DE_USAGE")))).get("removeRolePerms");
		// removeRolePerms returns the removed perms, so only C_3DE_USAGE appears here.
		assertEquals("[{\"perm\":\"C_3DE_USAGE\"}]", removed.toString());

		// data permission on the login log: only the rows of the user itself
		String dataPermId = graphql("mutation($r: String, $d: DataPermInput) { addRoleDataPerm(roleId: $r, dataPerm: $d) { id } }",
				Map.of("r", roleId, "d", Map.of("key", "default", "resource", "loginlog", "queryCriterias", List.of(Map.of(
						"params", "{\"params\":[{\"holder\":\"_userid\",\"type\":1,\"field\":\"id\"}]}",
						"script", "SELECT id FROM c_login_log WHERE user_id = '_userid'", "field", "user_id", "criteria", "IN", "conditionEnmu", "OR")))))
				.at("/addRoleDataPerm/id").asText();
		// The new criterion's id is read back through ROLE, because addRoleDataPerm returns only
		// the data perm id.
		String criteriaId = graphql(ROLE, Map.of("id", byId)).at("/roles/0/dataPerms/0/queryCriterias/0/id").asText();
		// The update sends only id and field. The read below shows field changed from user_id to
		// id while the criteria stays IN.
		graphql("mutation($d: String, $q: QueryCriteriaInput) { updateDataPermQueryCriteria(dataPermId: $d, queryCriteria: $q) { id } }",
				Map.of("d", dataPermId, "q", Map.of("id", criteriaId, "field", "id")));
		JsonNode role = graphql(ROLE, Map.of("id", byId)).at("/roles/0");
		assertEquals("changed", role.get("descri").asText());
		assertEquals("公有云管理业务", role.at("/business/name").asText());
		assertEquals("[{\"perm\":\"C_USER_CENTER\"}]", role.get("perms").toString());
		assertEquals("[{\"id\":\"" + criteriaId + "\",\"field\":\"id\",\"criteria\":\"IN\"}]", role.at("/dataPerms/0/queryCriterias").toString());

		String withRole = "jr" + suffix + "a", without = "jr" + suffix + "b";
		String withId = newUser(withRole, roleId), withoutId = newUser(without, null);
		String tokenWith = login(withRole, "Secret123").get("atoken").asText(), tokenWithout = login(without, "Secret123").get("atoken").asText();
		JsonNode logs = null;
		// Polls every 500 ms, at most 20 times (about 10 seconds), and stops as soon as both
		// users' login rows appear.
		for (int i = 0; i < 20 && (logs == null || logs.size() < 2); i++) { // the login log is written by a background handler
			Thread.sleep(500);
			logs = graphql("query($f: String) { loginLogs(filterStr: $f) { userId } }", Map.of("f", "username#IN#" + withRole + "," + without)).get("loginLogs");
		}
		assertEquals(2, logs.size());
		// Queried with the role user's own token and no filter, the list holds only that user's
		// row.
		logs = JSON.readTree(graphqlAs(tokenWith, "{ loginLogs { userId } }").getBody()).at("/data/loginLogs");
		assertEquals(1, logs.size());
		assertEquals(withId, logs.at("/0/userId").asText());
		// without a data permission for the resource a user sees nothing
		assertTrue(JSON.readTree(graphqlAs(tokenWithout, "{ loginLogs { userId } }").getBody()).at("/data/loginLogs").isEmpty());

		// criteria added and removed one by one; then the data permission and the role go
		String added = graphql("mutation($d: String, $q: QueryCriteriaInput) { addDataPermQueryCriteria(dataPermId: $d, queryCriteria: $q) { id } }",
				Map.of("d", dataPermId, "q", Map.of("script", "SELECT 1", "field", "userId", "criteria", "IN", "conditionEnmu", "AND"))).at("/addDataPermQueryCriteria/id").asText();
		// The data perm now holds two criteria: the edited OR one and the new AND one.
		assertEquals(2, graphql(ROLE, Map.of("id", byId)).at("/roles/0/dataPerms/0/queryCriterias").size());
		// an AND criterion on another field narrows the OR one: the user's own log has no userId 1
		assertTrue(JSON.readTree(graphqlAs(tokenWith, "{ loginLogs { userId } }").getBody()).at("/data/loginLogs").isEmpty());
		// Removing the added criterion brings the count back to one.
		graphql("mutation($d: String, $q: String) { removeDataPermQueryCriteria(dataPermId: $d, queryCriteriaId: $q) { id } }", Map.of("d", dataPermId, "q", added));
		assertEquals(1, graphql(ROLE, Map.of("id", byId)).at("/roles/0/dataPerms/0/queryCriterias").size());
		graphql("mutation($r: String, $d: String) { removeRoleDataPerm(roleId: $r, dataPermId: $d) { id } }", Map.of("r", roleId, "d", dataPermId));
		// After removeRoleDataPerm the role has no data perms left.
		assertTrue(graphql(ROLE, Map.of("id", byId)).at("/roles/0/dataPerms").isEmpty());
		graphql("mutation($id: String) { deleteUser(userId: $id) { id } }", Map.of("id", withId));
		graphql("mutation($id: String) { deleteUser(userId: $id) { id } }", Map.of("id", withoutId));
		// deleteRole returns the id of the deleted role, and a later query by that id finds
		// nothing.
		assertEquals(roleId, graphql("mutation($r: String) { deleteRole(roleId: $r) { id } }", Map.of("r", roleId)).at("/deleteRole/id").asText());
		assertTrue(graphql(ROLE, Map.of("id", byId)).get("roles").isEmpty());
	}

	@Test
	void operationsCentreAndPlatformStatisticsArePermsOfTheirOwn() throws Exception {
		String q = "query($f: String) { perms(filterStr: $f) { name perm } }";
		// The operations-centre perm is matched as exact JSON text, with its name included.
		assertEquals("[{\"name\":\"运营中心\",\"perm\":\"PARA_CLOUD_OPERATE_CENTER_VIEW\"}]",
				graphql(q, Map.of("f", "perm#EQUAL#PARA_CLOUD_OPERATE_CENTER_VIEW")).get("perms").toString());
		JsonNode stats = graphql(q, Map.of("f", "name#EQUAL#平台统计")).get("perms");
		// The message supplier runs only on failure. The statistics perm must exist exactly once
		// and carry a perm code other than the operations-centre one.
		assertEquals(1, stats.size(), stats::toString);
		assertFalse(stats.at("/0/perm").asText().equals("PARA_CLOUD_OPERATE_CENTER_VIEW"));
	}

	@Test
	void userRolesAreAddedRemovedAndReplaced() throws Exception {
		JsonNode roles = graphql("{ roles(filterStr: \"name#IN#工单用户,工单处理人,系统管理员\") { id name } }", null).get("roles");
		// the three-officer roles are hidden unless norvalio.showThreeRole is on
		assertEquals(2, roles.size());
		String userId = newUser("jr" + UUID.randomUUID().toString().substring(0, 8), null);
		String user = "query($id: String) { userById(id: $id) { roles { name } } }";
		graphql("mutation($u: String, $r: String) { addUserRole(userId: $u, roleId: $r) { id } }", Map.of("u", userId, "r", id(roles, "工单用户")));
		// The same role is added twice, and the read below shows it listed only once.
		graphql("mutation($u: String, $r: String) { addUserRole(userId: $u, roleId: $r) { id } }", Map.of("u", userId, "r", id(roles, "工单用户")));
		assertEquals("[{\"name\":\"工单用户\"}]", graphql(user, Map.of("id", userId)).at("/userById/roles").toString());
		// updateUserRoles replaces the whole set: the earlier role is gone and only the new one
		// remains.
		graphql("mutation($u: String, $r: [String]) { updateUserRoles(userId: $u, roleIds: $r) { id } }", Map.of("u", userId, "r", List.of(id(roles, "工单处理人"))));
		assertEquals("[{\"name\":\"工单处理人\"}]", graphql(user, Map.of("id", userId)).at("/userById/roles").toString());
		graphql("mutation($u: String, $r: String) { removeUserRole(userId: $u, roleId: $r) { id } }", Map.of("u", userId, "r", id(roles, "工单处理人")));
		// Removing the last role leaves the user's roles list empty, and the user is then deleted.
		assertTrue(graphql(user, Map.of("id", userId)).at("/userById/roles").isEmpty());
		graphql("mutation($id: String) { deleteUser(userId: $id) { id } }", Map.of("id", userId));
	}
}

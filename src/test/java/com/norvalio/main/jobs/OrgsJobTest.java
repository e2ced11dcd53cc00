/*
 * Tests the GraphQL lifecycle of groups, orgs and their share groups on the disk service at
 * WISEDISK. The first test creates a group, and a root org and a share group come with it. It then
 * adds a sub-org and a member who joins the share group, changes the group's businesses, and
 * deletes everything, checking that the orgs, the user and the share group go with the group. The
 * second test upgrades a user of the public cloud group into a new enterprise group. Both call
 * ensureServers() first and use random names so runs do not collide. shareGroup() looks at the
 * disk stub's state to confirm share groups from outside the portal.
 */
package com.norvalio.main.jobs;

import static com.norvalio.main.jobs.UsersJobTest.ensureServers;
import static com.norvalio.main.jobs.UsersJobTest.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvalio.main.ServiceTest;

class OrgsJobTest extends ServiceTest {

	/**
	 * Base URL of the disk service stub, whose "/_stub" path returns its whole state.
	 */
	static final String WISEDISK = "http://127.0.0.1:18003";

	/** The share group of that name on the WiseDisk stand-in, or null. */
	static JsonNode shareGroup(String name) throws Exception {
		// Linear scan of the sharegroups array that returns the first name match, or null once the
		// array is exhausted or missing.
		for (JsonNode g : JSON.readTree(HTTP.getForObject(WISEDISK + "/_stub", String.class)).path("sharegroups")) {
			if (name.equals(g.path("name").asText())) {
				return g;
			}
		}
		return null;
	}

	@Test
	void groupsOrgsAndShareGroups() throws Exception {
		ensureServers();
		// The first 8 characters of a random UUID keep group, org and user names apart between
		// runs.
		String name = "jg" + UUID.randomUUID().toString().substring(0, 8);
		// Fetches three businesses by name in one IN filter, and id() picks each one's id out of
		// the result.
		JsonNode buses = graphql("{ businesses(filterStr: \"name#IN#公有云业务,3de租赁业务,资源分销业务\") { id name } }", null).get("businesses");
		String cloudBus = id(buses, "公有云业务");
		// The name is sent with a trailing space, and the assertion below expects it stored
		// without one. The group starts with the public cloud business and one extension property.
		String groupId = graphql("mutation($g: GroupInput, $b: [String]) { createGroup(group: $g, busIds: $b, serverIds: []) { id } }",
				Map.of("g", Map.of("name", name + " ", "descri", "job group", "rsystem", false, "extendProps", List.of(Map.of("propKey", "partner_level", "propValue", "A"))),
						"b", List.of(cloudBus))).at("/createGroup/id").asText();
		// This query text is reused after each change to the group below.
		String group = "query($id: String) { groupById(id: $id) { name addomain propCloud descri businesses { name } extendProps { propKey propValue } users { username } } }";
		JsonNode g = graphql(group, Map.of("id", groupId)).get("groupById");
		assertEquals(name, g.get("name").asText());
		// The AD domain is not given on creation, and the group comes back with "cloud.com".
		assertEquals("cloud.com", g.get("addomain").asText());
		assertEquals("[{\"name\":\"公有云业务\"}]", g.get("businesses").toString());
		assertEquals("[{\"propKey\":\"partner_level\",\"propValue\":\"A\"}]", g.get("extendProps").toString());
		// The share group is named after the group plus a fixed suffix.
		assertNotNull(shareGroup(name + "_分享组"), "share group on WiseDisk");

		// the root org made with the group, and a sub-org under it
		String rootId = graphql("query($f: String) { orgs(filterStr: $f) { id } }", Map.of("f", "groupId#EQUAL#" + groupId)).at("/orgs/0/id").asText();
		// The sub-org's parent is the root org found by the group filter.
		String subId = graphql("mutation($o: OrgInput) { createOrg(org: $o) { id } }",
				Map.of("o", Map.of("name", name + "-dept", "parent", rootId, "groupId", groupId, "rsystem", false,
						"extendProps", List.of(Map.of("propKey", "cost_center", "propValue", "C7"))))).at("/createOrg/id").asText();
		// The update sends only id and manager, and the later query expects the extension property
		// set on creation to survive it.
		graphql("mutation($o: OrgInput) { updateOrg(org: $o) { id } }", Map.of("o", Map.of("id", subId, "manager", "boss")));
		JsonNode sub = graphql("query($n: String) { OrgByName(name: $n) { id manager extendProps { propKey propValue } parentOrg { name subOrgs { id } } group { name } } }", Map.of("n", name + "-dept")).get("OrgByName");
		assertEquals(subId, sub.get("id").asText());
		assertEquals("boss", sub.get("manager").asText());
		assertEquals("[{\"propKey\":\"cost_center\",\"propValue\":\"C7\"}]", sub.get("extendProps").toString());
		// The root org created with the group carries a fixed default name.
		assertEquals("根部门", sub.at("/parentOrg/name").asText());
		// The parent's first sub-org is the new one, since the root org of a new group has no
		// other children.
		assertEquals(subId, sub.at("/parentOrg/subOrgs/0/id").asText());
		assertEquals(name, sub.at("/group/name").asText());

		// a cloud member of the group joins its share group
		String roleId = graphql("{ roles(filterStr: \"name#EQUAL#公有云成员\") { id } }", null).at("/roles/0/id").asText();
		String username = name + "u";
		// A member created with the public cloud member role in the group's sub-org is expected to
		// show up in the group's share group.
		String userId = graphql("mutation($u: UserInput, $r: [String]) { createUser(newUser: $u, roleIds: $r, sendMail: false, accountId: null) { id } }",
				Map.of("u", Map.of("username", username, "password", "Secret123", "groupId", groupId, "orgId", subId), "r", List.of(roleId))).at("/createUser/id").asText();
		assertTrue(shareGroup(name + "_分享组").get("users").toString().contains(username));
		// Moving the user to the root org makes the root org list exactly this one user.
		graphql("mutation($u: String, $o: String) { updateUserOrg(userId: $u, orgId: $o) { id } }", Map.of("u", userId, "o", rootId));
		assertEquals("[{\"username\":\"" + username + "\"}]", graphql("query($id: String) { OrgById(id: $id) { users { username } } }", Map.of("id", rootId)).at("/OrgById/users").toString());

		// group businesses
		graphql("mutation($g: String, $b: String) { addGroupBus(groupId: $g, busId: $b) { id } }", Map.of("g", groupId, "b", id(buses, "3de租赁业务")));
		// Adding the same business a second time still leaves two businesses (public cloud and the
		// first one added), so a duplicate is not stored twice.
		graphql("mutation($g: String, $b: String) { addGroupBus(groupId: $g, busId: $b) { id } }", Map.of("g", groupId, "b", id(buses, "3de租赁业务")));
		assertEquals(2, graphql(group, Map.of("id", groupId)).at("/groupById/businesses").size());
		// Removing the public cloud business leaves only the one added above.
		graphql("mutation($g: String, $b: String) { deleteGroupBus(groupId: $g, busId: $b) { id } }", Map.of("g", groupId, "b", cloudBus));
		assertEquals("[{\"name\":\"3de租赁业务\"}]", graphql(group, Map.of("id", groupId)).at("/groupById/businesses").toString());
		// updateGroup replaces the business list with the two given ids and changes the
		// description.
		graphql("mutation($g: GroupInput, $b: [String]) { updateGroup(group: $g, busIds: $b) { id } }",
				Map.of("g", Map.of("id", groupId, "name", name, "descri", "changed"), "b", List.of(cloudBus, id(buses, "资源分销业务"))));
		g = graphql(group, Map.of("id", groupId)).get("groupById");
		assertEquals("changed", g.get("descri").asText());
		assertEquals(2, g.get("businesses").size());
		assertTrue(graphql("{ groupsByBussiness(bussName: \"资源分销业务\") { id } }", null).get("groupsByBussiness").toString().contains(groupId));
		// updateGroupInfo sets the private line flag, which is read back through its own query.
		graphql("mutation($g: GroupInput) { updateGroupInfo(group: $g) { id } }", Map.of("g", Map.of("id", groupId, "name", name, "privateLine", true)));
		assertTrue(graphql("query($id: String) { groupById(id: $id) { privateLine } }", Map.of("id", groupId)).at("/groupById/privateLine").asBoolean());

		// deleting the group takes its orgs, users and share group with it
		graphql("mutation($o: String) { deleteOrg(orgId: $o) { id } }", Map.of("o", subId));
		// The deleted sub-org comes back as a null field, not as an error.
		assertTrue(graphql("query($id: String) { OrgById(id: $id) { id } }", Map.of("id", subId)).get("OrgById").isNull());
		// The deleteGroup mutation returns the id of the deleted group.
		assertEquals(groupId, graphql("mutation($g: String) { deleteGroup(groupId: $g) { id } }", Map.of("g", groupId)).at("/deleteGroup/id").asText());
		assertTrue(graphql(group, Map.of("id", groupId)).get("groupById").isNull());
		// After the group is deleted, its root org, its user and its share group are gone too.
		assertTrue(graphql("query($f: String) { orgs(filterStr: $f) { id } }", Map.of("f", "groupId#EQUAL#" + groupId)).get("orgs").isEmpty());
		assertTrue(graphql("query($id: String) { userById(id: $id) { id } }", Map.of("id", userId)).get("userById").isNull());
		assertNull(shareGroup(name + "_分享组"));
	}

	@Test
	void upgradeEnterpriseMovesAUserIntoANewGroup() throws Exception {
		ensureServers();
		String name = "jg" + UUID.randomUUID().toString().substring(0, 8);
		// Finds the public cloud group and, through a two-clause filter, its root org, where the
		// new user is placed.
		String cloudGroup = graphql("{ groups(filterStr: \"name#EQUAL#公有云域\") { id } }", null).at("/groups/0/id").asText();
		String rootId = graphql("query($f: String) { orgs(filterStr: $f) { id } }", Map.of("f", "name#EQUAL#根部门_&_groupId#EQUAL#" + cloudGroup)).at("/orgs/0/id").asText();
		// Created with no roles, so the enterprise admin role seen later comes from the upgrade.
		String userId = graphql("mutation($u: UserInput) { createUser(newUser: $u, roleIds: [], sendMail: false, accountId: null) { id } }",
				Map.of("u", Map.of("username", name, "password", "Secret123", "groupId", cloudGroup, "orgId", rootId))).at("/createUser/id").asText();
		// Upgrading returns the new group, named by the given text.
		String groupId = graphql("mutation($u: String, $n: String) { upgradeEnterprise(userId: $u, name: $n) { id } }", Map.of("u", userId, "n", name + "co"))
				.at("/upgradeEnterprise/id").asText();
		JsonNode user = graphql("query($id: String) { userById(id: $id) { group { id name businesses { name } } org { name } roles { name } } }", Map.of("id", userId)).get("userById");
		assertEquals(groupId, user.at("/group/id").asText());
		// The user is now in the new group, which has only the public cloud business, sits in that
		// group's root org and holds only the enterprise admin role.
		assertEquals("[{\"name\":\"公有云业务\"}]", user.at("/group/businesses").toString());
		assertEquals("根部门", user.at("/org/name").asText());
		assertEquals("[{\"name\":\"企业管理员\"}]", user.get("roles").toString());
		// The new group also gets a share group, named after it with the usual suffix.
		assertNotNull(shareGroup(name + "co_分享组"));
		// Deletes the new group so repeated runs do not pile up groups.
		graphql("mutation($g: String) { deleteGroup(groupId: $g) { id } }", Map.of("g", groupId));
	}
}

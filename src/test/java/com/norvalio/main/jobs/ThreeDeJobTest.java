/*
 * Exercises the 3DE GraphQL mutations and queries and checks what product grants do on the router.
 * A user is created in a group found by name, registered on the router by a direct POST, then
 * authorized twice; routerGrants reads the router's user list back after each call. The second
 * test takes a group through user creation, user update, approval and deletion, reading each
 * change back through the matching query.
 */
package com.norvalio.main.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvalio.main.ServiceTest;

/** 3DE users, groups and approvals; product grants through the 3DE router (stand-in on 127.0.0.1:18004). */
class ThreeDeJobTest extends ServiceTest {

	/**
	 * Random suffix for user and group names, so reruns do not collide.
	 */
	private static final String S = UUID.randomUUID().toString().substring(0, 8);
	private static final String ROUTER = "http://127.0.0.1:18004/_stub";

	/**
	 * Fetches the router's whole user list and collects the product names of the matching username
	 * in the router's order. An unknown name gives an empty list.
	 */
	private static List<String> routerGrants(String username) throws Exception {
		List<String> prods = new ArrayList<>();
		for (JsonNode u : JSON.readTree(HTTP.getForObject(ROUTER, String.class)).path("users")) {
			if (username.equals(u.path("username").asText())) {
				u.path("prods").forEach(p -> prods.add(p.asText()));
			}
		}
		return prods;
	}

	@Test
	void authorizeAndDeauthorizeProductsOnTheRouter() throws Exception {
		String name = "u3de-" + S;
		// The group id is looked up by the group's name rather than fixed, then used in
		// createUser.
		String groupId = graphql("{ groups(filterStr:\"name#EQUAL#公有云域\"){ id } }", null).at("/groups/0/id").asText();
		String userId = graphql("mutation{ createUser(newUser:{ username:\"" + name + "\", password:\"Passw0rd!\", groupId:\"" + groupId
				+ "\" }, roleIds:[], sendMail:false){ id } }", null).at("/createUser/id").asText();
		// the router already knows the account (made there by the user sync)
		HTTP.postForObject(ROUTER + "/users", Map.of("username", name, "prods", List.of(), "authorization", false), String.class);

		// authorization takes a comma-separated product list; the router must then hold exactly
		// these two entries, in this order.
		graphql("mutation{ authorizeThreeDEUser(threeDEUserId:\"" + userId + "\", authorization:\"CATIA,ENOVIA\") }", null);
		assertEquals(List.of("CATIA", "ENOVIA"), routerGrants(name));
		// a new list grants what is new and takes back what is gone
		graphql("mutation{ authorizeThreeDEUser(threeDEUserId:\"" + userId + "\", authorization:\"ENOVIA,SIMULIA\") }", null);
		assertEquals(List.of("ENOVIA", "SIMULIA"), routerGrants(name));
	}

	@Test
	void groupsUsersAndApprovals() throws Exception {
		String groupId = graphql("mutation{ createThreeDEGroup(threeDEGroup:{ name:\"g3de-" + S + "\" }){ id } }", null)
				.at("/createThreeDEGroup/id").asText();
		String userId = graphql("mutation{ createThreeDEUser(threeDEUser:{ username:\"t3de-" + S + "\", groupId:\"" + groupId
				+ "\", authorization:false }){ id } }", null).at("/createThreeDEUser/id").asText();
		// The user is created with authorization false and switched to true, so the query must
		// show the updated value.
		graphql("mutation{ updateThreeDEUser(threeDEUser:{ id:\"" + userId + "\", authorization:true }){ id } }", null);
		JsonNode users = graphql("{ threeDEUsers(filterStr:\"groupId#EQUAL#" + groupId + "\"){ username authorization } }", null).get("threeDEUsers");
		assertEquals("t3de-" + S, users.at("/0/username").asText());
		assertEquals(true, users.at("/0/authorization").asBoolean());

		// The approval starts as WAITING. The update resends userId and groupId with the id and
		// sets APPROVED with approver admin.
		String approvalId = graphql("mutation{ createThreeDEApproval(threeDEApproval:{ userId:\"" + userId + "\", groupId:\"" + groupId
				+ "\", approveType:WAITING }){ id } }", null).at("/createThreeDEApproval/id").asText();
		graphql("mutation{ updateThreeDEApproval(threeDEApproval:{ id:\"" + approvalId + "\", userId:\"" + userId + "\", groupId:\""
				+ groupId + "\", approveType:APPROVED, approver:\"admin\" }){ id } }", null);
		assertEquals("APPROVED", graphql("{ threeDEApprovals(filterStr:\"groupId#EQUAL#" + groupId + "\"){ approveType } }", null)
				.at("/threeDEApprovals/0/approveType").asText());

		// threeDEGrouplId is the argument name as the schema spells it. After the delete, a query
		// by that id returns no groups.
		graphql("mutation{ deleteThreeDEGroup(threeDEGrouplId:\"" + groupId + "\"){ id } }", null);
		assertEquals(0, graphql("{ threeDEGroups(filterStr:\"id#EQUAL#" + groupId + "\"){ id } }", null).get("threeDEGroups").size());
	}
}

package com.norvalio.main.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvalio.main.ServiceTest;

class UsersJobTest extends ServiceTest {

	static final String CLOUDOS = "http://127.0.0.1:18001", HPC = "http://127.0.0.1:18002", ROUTER = "http://127.0.0.1:18004";

	/** A cloud OS (stand-in) server and an HPC portal (stand-in), made once; the service syncs users to them. */
	static void ensureServers() throws Exception {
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

	static String id(JsonNode list, String name) {
		for (JsonNode n : list) {
			if (name.equals(n.path("name").asText())) {
				return n.get("id").asText();
			}
		}
		throw new AssertionError(name + " not in " + list);
	}

	/** Whether a stand-in holds a user of that name in its "users" collection. */
	static boolean stubHasUser(String base, String key, String name) throws Exception {
		for (JsonNode u : JSON.readTree(HTTP.getForObject(base + "/_stub", String.class)).path("users")) {
			if (name.equals(u.path(key).asText())) {
				return true;
			}
		}
		return false;
	}

	@Test
	void userLifecycleSyncsToOutsideServers() throws Exception {
		ensureServers();
		String groupId = id(graphql("{ groups(filterStr: \"name#EQUAL#公有云域\") { id name } }", null).get("groups"), "公有云域");
		JsonNode roles = graphql("{ roles(filterStr: \"name#IN#公有云成员,3de成员\") { id name } }", null).get("roles");
		String name = "ju" + UUID.randomUUID().toString().substring(0, 8);

		JsonNode user = graphql("mutation($u: UserInput, $r: [String]) { createUser(newUser: $u, roleIds: $r, sendMail: false, accountId: null) { id username uidNumber } }",
				Map.of("u", Map.of("username", name + " ", "password", "Secret123", "email", name + "@mail.example", "alias", "Job User", "groupId", groupId),
						"r", List.of(id(roles, "公有云成员"), id(roles, "3de成员")))).get("createUser");
		String userId = user.get("id").asText();
		assertEquals(name, user.get("username").asText());
		assertTrue(stubHasUser(CLOUDOS, "userName", name), "cloud OS user");
		assertTrue(stubHasUser(HPC, "username", name), "HPC portal user");
		assertTrue(stubHasUser(ROUTER, "username", name), "3DE router user");
		JsonNode info = graphql("query($id: String) { userById(id: $id) { active firstLogin syncs { serverType sync } roles { name } group { name } userSettings { setting open } } }",
				Map.of("id", userId)).get("userById");
		assertEquals("公有云域", info.at("/group/name").asText());
		assertEquals(2, info.get("roles").size());
		for (JsonNode sync : info.get("syncs")) {
			assertTrue(sync.get("sync").asBoolean(), sync.toString());
		}
		System.out.println("INFO " + info);
	}
}

package com.norvalio.main.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvalio.main.ServiceTest;

/** Login, operation, desktop, power and remote-app logs. */
class MonitorLogsJobTest extends ServiceTest {

	private static final String S = UUID.randomUUID().toString().substring(0, 8);

	/** POST /graphql with another user's token; the data part. */
	private static JsonNode graphqlAs(String token, String query) throws Exception {
		return JSON.readTree(call(token, HttpMethod.POST, "/graphql", Map.of("query", query)).getBody()).get("data");
	}

	@Test
	void operationsOfUsersAreLoggedAndShownToTheAdmin() throws Exception {
		String name = "op-" + S;
		String groupId = graphql("{ groups(filterStr:\"name#EQUAL#公有云域\"){ id } }", null).at("/groups/0/id").asText();
		graphql("mutation{ createUser(newUser:{ username:\"" + name + "\", password:\"Passw0rd!\", groupId:\"" + groupId
				+ "\" }, roleIds:[], sendMail:false){ id } }", null);
		String token = login(name, "Passw0rd!").path("atoken").asText();

		graphqlAs(token, "mutation{ operationInfoRecord(operation:\"opened report " + S + "\") }");
		graphql("mutation{ operationInfoRecord(operation:\"admin " + S + "\") }", null);
		JsonNode logs = graphql("{ operationLogs(filterStr:\"descri#LIKE#%" + S + "%\"){ username action success groupname } "
				+ "desktopLogs{ id } powerLogs{ id } rdAppLogs{ id } }", null);
		// the admin's own operations are left out
		assertEquals(1, logs.get("operationLogs").size());
		assertEquals(name, logs.at("/operationLogs/0/username").asText());
		assertEquals("RECORD_OPE", logs.at("/operationLogs/0/action").asText());
		assertEquals("公有云域", logs.at("/operationLogs/0/groupname").asText());
		// the login was queued and written as an open START record by the login handler (every 2 s)
		JsonNode login = null;
		for (int i = 0; i < 20 && (login == null || login.size() == 0); i++) {
			Thread.sleep(500);
			login = graphql("{ loginLogs(filterStr:\"username#EQUAL#" + name + "\"){ action closed } }", null).get("loginLogs");
		}
		assertEquals("START", login.at("/0/action").asText());
		assertEquals(false, login.at("/0/closed").asBoolean());
		// another user sees only what its data permissions allow: none here
		assertEquals(0, graphqlAs(token, "{ operationLogs(filterStr:\"descri#LIKE#%" + S + "%\"){ id } }").get("operationLogs").size());
		assertEquals(0, graphqlAs(token, "{ loginLogs{ id } }").get("loginLogs").size());
	}

	@Test
	void aLogoutRightAfterTheLoginClosesItsStartRecord() throws Exception {
		ClientLoginJobTest.Fixture f = ClientLoginJobTest.fixture();
		// the client logs out through the proxy before the login handler's next pass: both events come in one batch
		call(ClientLoginJobTest.token(f), HttpMethod.POST, "/api/v1/users/logout", null);
		JsonNode logs = null;
		for (int i = 0; i < 20 && (logs == null || logs.size() < 2); i++) {
			Thread.sleep(500);
			logs = graphql("{ loginLogs(filterStr:\"username#EQUAL#" + f.user.getUsername() + "\"){ action closed } }", null).get("loginLogs");
		}
		assertEquals(2, logs.size(), logs::toString);
		for (JsonNode log : logs) {
			assertTrue(log.get("closed").asBoolean(), logs::toString);
		}
	}
}

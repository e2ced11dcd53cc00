/*
 * Tests login and token checks over REST and GraphQL. accepted() sends the same token to a REST
 * query and a GraphQL query and asserts that both reach the same verdict, so every check covers
 * both entry points. The second test covers how a login name splits into user and domain.
 */
package com.norvalio.main.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.fasterxml.jackson.databind.JsonNode;
import com.norvalio.main.ServiceTest;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.rest.UserRestApi;
import com.norvalio.main.utils.JWTHelper;

/** The login and token checks that every logged-in job rests on. */
class LoginTokenTest extends ServiceTest {

	/**
	 * A GraphQL request body with a minimal query, used only to see whether the token is let
	 * through.
	 */
	private static final String QUERY = "{\"query\":\"{ constants { id } }\"}";

	@Autowired
	private UserManager userManager;
	@Autowired
	private JWTHelper jwtHelper;

	/**
	 * GraphQL counts as accepted when there is a body that has data and no errors; REST counts as
	 * accepted when its success flag is true.
	 */
	private static boolean accepted(String token) throws Exception {
		JsonNode rest = JSON.readTree(call(token, HttpMethod.GET, "/api/v1/users/query/", null).getBody());
		String graphql = call(token, HttpMethod.POST, "/graphql", JSON.readTree(QUERY)).getBody();
		assertEquals(rest.path("success").asBoolean(), graphql != null && JSON.readTree(graphql).has("data")
				&& !JSON.readTree(graphql).has("errors"), "REST and GraphQL agree");
		return rest.path("success").asBoolean();
	}

	@Test
	void tokensAreCheckedOnEveryCall() throws Exception {
		String first = login("admin", "CHANGE_ME").path("atoken").asText();
		assertTrue(accepted(first));
		// A wrong password gets an answer with no atoken field.
		assertTrue(login("admin", "wrong").path("atoken").isMissingNode());
		assertFalse(accepted(null));
		String second = login("admin", "CHANGE_ME").path("atoken").asText();
		// The second login replaced the first token, so the earlier one is now refused.
		assertFalse(accepted(first), "a replaced token is refused");
		assertTrue(accepted(second));

		User admin = userManager.getByFilter("username#EQUAL#admin").get(0);
		// This token is signed with the service's own HMAC256 secret and names the admin, but its
		// expiry is one second in the past.
		String expired = JWT.create().withSubject(admin.getId()).withExpiresAt(new Date(System.currentTimeMillis() - 1000))
				.sign(Algorithm.HMAC256(jwtHelper.secret));
		// It is stored as the admin's current token, so expiry is the only thing that can cause a
		// refusal.
		admin.setToken(expired);
		userManager.saveOrUpdate(admin);
		assertFalse(accepted(expired), "an expired token is refused");
	}

	@Test
	void loginNamesSplitIntoUserAndDomain() {
		UserRestApi.UserAndDomain at = UserRestApi.getUserAndDomain("alice@corp.example");
		UserRestApi.UserAndDomain back = UserRestApi.getUserAndDomain("corp\\bob");
		UserRestApi.UserAndDomain plain = UserRestApi.getUserAndDomain("carol");
		assertEquals(Map.of("alice", "corp.example", "bob", "corp"),
				Map.of(at.getUsername(), at.getAddomain(), back.getUsername(), back.getAddomain()));
		assertEquals("carol", plain.getUsername());
		assertNull(plain.getAddomain());
	}
}

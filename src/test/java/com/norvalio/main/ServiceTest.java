package com.norvalio.main;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.util.Map;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.utils.SpringContextHelper;

/**
 * Base of the tests that run against the started service: one application (port {@code server.port}, 18080 unless
 * set; home folder {@code test.home}) on MariaDB, ZooKeeper and the servers of {@code stubs/start-servers.sh}, shared by every test class.
 */
@SpringBootTest(classes = Application.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT,
		properties = {"server.port=${test.port:18080}", "homepath=${test.home:target/test-home}"})
public abstract class ServiceTest {

	public static final String HOME = new File(System.getProperty("test.home", "target/test-home")).getAbsolutePath();

	static {
		Application.APP_ARGS = new String[]{"--homepath=" + HOME};
	}

	protected static final ObjectMapper JSON = new ObjectMapper();
	protected static final RestTemplate HTTP = new RestTemplate(timeouts());
	private static String adminToken;

	static {
		HTTP.setErrorHandler(new DefaultResponseErrorHandler() {
			@Override
			public boolean hasError(org.springframework.http.client.ClientHttpResponse response) {
				return false;
			}
		});
	}

	/** A call that hangs fails after two minutes instead of stopping the whole run. */
	private static SimpleClientHttpRequestFactory timeouts() {
		SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
		factory.setConnectTimeout(10000);
		factory.setReadTimeout(120000);
		return factory;
	}

	protected static String url(String path) {
		return "http://127.0.0.1:" + System.getProperty("test.port", "18080") + path;
	}

	/** POST /as/user/login; the whole answer. */
	protected static JsonNode login(String userName, String password) throws Exception {
		MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
		form.add("userName", userName);
		form.add("password", password);
		form.add("client", "test");
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
		return JSON.readTree(HTTP.postForObject(url("/as/user/login"), new HttpEntity<>(form, headers), String.class));
	}

	/** The admin's token, logged in again whenever another login replaced it. */
	protected static String adminToken() throws Exception {
		User admin = SpringContextHelper.getBean(UserManager.class).getByFilter("username#EQUAL#admin").get(0);
		if (adminToken == null || !adminToken.equals(admin.getToken())) {
			adminToken = login("admin", "CHANGE_ME").path("atoken").asText(null);
			assertNotNull(adminToken, "admin login");
		}
		return adminToken;
	}

	/** A request with the admin token in header PARA_ATOKEN; the body as text. */
	protected static ResponseEntity<String> call(HttpMethod method, String path, Object body) throws Exception {
		return call(adminToken(), method, path, body);
	}

	/** A request with the given token (none when null) in header PARA_ATOKEN; the body as text. */
	protected static ResponseEntity<String> call(String token, HttpMethod method, String path, Object body) {
		HttpHeaders headers = new HttpHeaders();
		if (token != null) {
			headers.set("PARA_ATOKEN", token);
		}
		if (body != null && !(body instanceof MultiValueMap)) {
			headers.setContentType(MediaType.APPLICATION_JSON);
		}
		return HTTP.exchange(url(path), method, new HttpEntity<>(body, headers), String.class);
	}

	/** POST /graphql as the admin; fails on GraphQL errors and answers {@code data}. */
	protected static JsonNode graphql(String query, Map<String, Object> variables) throws Exception {
		JsonNode answer = graphqlAnswer(query, variables);
		assertNull(answer.get("errors"), () -> answer.get("errors").toString());
		return answer.get("data");
	}

	/** POST /graphql as the admin; the whole answer, errors included. */
	protected static JsonNode graphqlAnswer(String query, Map<String, Object> variables) throws Exception {
		Map<String, Object> body = variables == null ? Map.of("query", query) : Map.of("query", query, "variables", variables);
		return JSON.readTree(call(HttpMethod.POST, "/graphql", body).getBody());
	}
}

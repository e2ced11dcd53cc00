/*
 * Drives the download-approval REST endpoints with real logins. An applicant whose approver
 * mapping is saved directly files one request per file, and the approver sees and decides them;
 * paged lists split pending from decided. The diskexplore endpoints forward requests to a
 * WebSocket gateway on port 3000, whose stub reports what it received at /_stub and relays results
 * that the service stores on the request. The reconnect test points the shared
 * SystemConfig.apiGateway at a dead port, closes the approval client's session, restores the URL
 * in a finally block and waits for a new open session.
 */
package com.norvalio.main.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.websocket.Session;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvalio.main.ServiceTest;
import com.norvalio.main.api.model.account.DownloadUser;
import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.account.UserRole;
import com.norvalio.main.api.model.diskexplore.FileDownloadApprovalMapping;
import com.norvalio.main.center.diskexplore.ApprovalService;
import com.norvalio.main.module.account.DownloadUserManager;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.RoleManager;
import com.norvalio.main.module.account.UserRoleManager;
import com.norvalio.main.module.fileapproval.FileDownloadApprovalMappingManager;
import com.norvalio.main.setting.SystemConfig;

/** Download approval /api/file/download/approval/* and /api/diskexplore/* through the approval gateway. */
class DownloadApprovalJobTest extends ServiceTest {

	@Autowired
	private FileDownloadApprovalMappingManager mappingManager;
	@Autowired
	private UserRoleManager userRoleManager;
	@Autowired
	private RoleManager roleManager;
	@Autowired
	private DownloadUserManager downloadUserManager;
	@Autowired
	private GroupManager groupManager;
	@Autowired
	private ApprovalService approvalService;
	/**
	 * Its public apiGateway field is swapped and restored by the reconnect test.
	 */
	@Autowired
	private SystemConfig systemConfig;

	/** A request with the given user's token (none when null). */
	private static JsonNode as(String token, HttpMethod method, String path, Object body) throws Exception {
		// Parses the whole response body as JSON, so refusals are checked through the code field
		// of the parsed body.
		return JSON.readTree(call(token, method, path, body).getBody());
	}

	/**
	 * Logs in with the shared fixture password from NetDiskJobTest; a login answer without atoken
	 * yields an empty string.
	 */
	private static String token(User user) throws Exception {
		return login(user.getUsername(), NetDiskJobTest.PASSWORD).path("atoken").asText();
	}

	/**
	 * Collects filePath from each element in list order; an element without it adds an empty
	 * string.
	 */
	private static List<String> paths(JsonNode list) {
		List<String> paths = new ArrayList<>();
		list.forEach(a -> paths.add(a.path("filePath").asText()));
		return paths;
	}

	@Test
	void applyAndApprove() throws Exception {
		String s = UUID.randomUUID().toString().substring(0, 8);
		User applicant = NetDiskJobTest.fixtureUser("fa-user-" + s);
		User approver = NetDiskJobTest.fixtureUser("fa-boss-" + s);
		FileDownloadApprovalMapping mapping = new FileDownloadApprovalMapping();
		mapping.setUserId(applicant.getId());
		mapping.setApprovedUserId(approver.getId());
		// The applicant-to-approver mapping goes in through the manager, so the apply call has an
		// approver to route the requests to.
		mappingManager.saveOrUpdate(mapping);
		String user = token(applicant);
		String boss = token(approver);

		JsonNode applied = as(user, HttpMethod.POST, "/api/file/download/approval/apply", Map.of("applyType", "file",
				"applyDescribe", "report", "filePath", "/MySpace/a.txt,/MySpace/b.txt"));
		assertTrue(applied.path("success").asBoolean(), applied.toString());
		JsonNode mine = as(user, HttpMethod.GET, "/api/file/download/approval/myApply", null).path("data");
		// The comma-separated filePath becomes two requests; sorting makes the check independent
		// of list order.
		assertEquals(List.of("/MySpace/a.txt", "/MySpace/b.txt"), paths(mine).stream().sorted().toList(), "one request per file");
		// With a single mapped approver, approvedUserIds is exactly that id as text.
		assertEquals(approver.getId(), mine.get(0).path("approvedUserIds").asText());

		// isApproval=0 asks for pending items, and both new requests are pending.
		JsonNode todo = as(boss, HttpMethod.GET, "/api/file/download/approval/myApproval?no=0&size=10&isApproval=0", null).path("data");
		assertEquals(2, todo.path("total").asInt(), todo.toString());
		String id = todo.path("data").get(0).path("id").asText();
		JsonNode approved = as(boss, HttpMethod.POST, "/api/file/download/approval/approval",
				Map.of("id", id, "approvalStatus", 1, "approvalResult", "ok"));
		// The decided item comes back with the approvalStatus 1 that was sent.
		assertEquals(1, approved.path("data").path("approvalStatus").asInt());

		// paged lists split pending (0) from decided (> 0)
		assertEquals(1, as(boss, HttpMethod.GET, "/api/file/download/approval/myApproval?no=0&size=10&isApproval=1", null)
				.path("data").path("total").asInt());
		// The applicant's pending count drops from 2 to 1 after one decision.
		assertEquals(1, as(user, HttpMethod.GET, "/api/file/download/approval/myApply?no=0&size=10&isApproval=0", null)
				.path("data").path("total").asInt());

		// refusals: no login, missing fields
		assertEquals(502, as(null, HttpMethod.GET, "/api/file/download/approval/myApply", null).path("code").asInt());
		assertEquals(501, as(user, HttpMethod.POST, "/api/file/download/approval/apply", Map.of("applyType", "file",
				"applyDescribe", "no path")).path("code").asInt());
		assertEquals(501, as(boss, HttpMethod.POST, "/api/file/download/approval/approval", Map.of("id", id)).path("code").asInt());
	}

	@Test
	void approvalThroughTheGateway() throws Exception {
		String s = UUID.randomUUID().toString().substring(0, 8);
		// A fresh group, so no DownloadUser list exists for it yet and both fixture users share
		// it.
		String group = groupManager.saveOrUpdate(new Group("de-" + s, "approvals", false, null, false, "single", new Date())).getId();
		User sender = NetDiskJobTest.fixtureUser("de-user-" + s, group);
		User manager = NetDiskJobTest.fixtureUser("de-boss-" + s, group);
		// The 企业管理员 role on the manager is what the test expects to make it an approver for the
		// sender.
		userRoleManager.saveOrUpdate(new UserRole(manager.getId(), roleManager.getByFilter("name#EQUAL#企业管理员").get(0).getId()));

		// Called without a token; the manager's username only has to appear somewhere in data.
		JsonNode approvers = as(null, HttpMethod.GET, "/api/diskexplore/getApprovalList/" + sender.getUsername(), null);
		assertTrue(approvers.path("data").toString().contains(manager.getUsername()), approvers.toString());

		JsonNode sent = as(token(sender), HttpMethod.POST, "/api/diskexplore/sendApprovalList", Map.of("userType", "sender",
				"UserName", sender.getUsername(), "AuditFilesInfo", "/MySpace/plan-" + s + ".txt", "Remarks", "please"));
		// The sender's submission answers with this message and names the manager as recipient.
		assertEquals("审批请求已提交！", sent.path("msg").asText(), sent.toString());
		assertEquals(manager.getUsername(), sent.path("data").path("recipient").asText());
		String id = sent.path("data").path("id").asText();
		String gateway = "";
		// Polls the stub up to 50 times at 100 ms, about 5 seconds, because the forwarded request
		// may arrive after the answer.
		for (int i = 0; i < 50 && !gateway.contains("plan-" + s); i++) {
			Thread.sleep(100);
			gateway = HTTP.getForObject("http://127.0.0.1:3000/_stub", String.class);
		}
		assertTrue(gateway.contains("plan-" + s), "request reached the gateway");

		// The recipient answers the same ID with Type 2 and Result 1, and the stored type becomes
		// 2.
		JsonNode answered = as(token(manager), HttpMethod.POST, "/api/diskexplore/sendApprovalList", Map.of("userType", "recipient",
				"UserName", manager.getUsername(), "ID", id, "Type", "2", "Result", "1", "Remarks", "ok"));
		assertEquals(2, answered.path("data").path("type").asInt(), answered.toString());

		// a result the gateway pushes is stored on the request
		WebSocket other = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:3000"),
				new WebSocket.Listener() {
				}).join();
		// A second WebSocket client sends a Type 3 result for this ID to the stub, and the service
		// is expected to receive it and store the remark.
		other.sendText(JSON.writeValueAsString(Map.of("ID", id, "Type", 3, "Remarks", "withdrawn")), true).join();
		MultiValueMap<String, Object> query = new LinkedMultiValueMap<>();
		query.add("username", sender.getUsername());
		query.add("userType", "sender");
		query.add("types", "3");
		JsonNode pushed = null;
		// Polls getDownloadList, filtered to the sender and type 3, up to 50 times at 200 ms until
		// the list is non-empty.
		for (int i = 0; i < 50 && (pushed == null || pushed.size() == 0); i++) {
			Thread.sleep(200);
			pushed = as(null, HttpMethod.POST, "/api/diskexplore/getDownloadList", query).path("data");
		}
		assertEquals("withdrawn", pushed.get(0).path("remarks").asText(), String.valueOf(pushed));
		other.sendClose(WebSocket.NORMAL_CLOSURE, "").join();

		// download rights: anyone while the group has no list, else only the listed users
		assertTrue(as(null, HttpMethod.GET, "/api/diskexplore/approval/" + sender.getUsername(), null).asBoolean());
		DownloadUser listed = new DownloadUser();
		listed.setGroupId(sender.getGroupId());
		listed.setUserNames(manager.getUsername());
		downloadUserManager.saveOrUpdate(listed);
		// The group's list now names only the manager, so the sender is refused.
		assertFalse(as(null, HttpMethod.GET, "/api/diskexplore/approval/" + sender.getUsername(), null).asBoolean());
	}

	@Test
	void clientReconnectsOnceTheGatewayIsBack() throws Exception {
		// Keeps the real gateway URL so the finally block can put it back for the other tests.
		String url = systemConfig.apiGateway;
		// Port 1 is expected to refuse, so a reconnect attempted while this URL is set fails.
		systemConfig.apiGateway = "ws://127.0.0.1:1";
		try {
			((Session) ReflectionTestUtils.getField(approvalService.client, "session")).close();
			// One second lets the client try the dead address before the real URL is restored.
			Thread.sleep(1000);
		} finally {
			systemConfig.apiGateway = url;
		}
		Session session = null;
		// Polls up to 60 times at 500 ms, about 30 seconds, rereading the private session field
		// each time, since a reconnect can replace it.
		for (int i = 0; i < 60 && (session == null || !session.isOpen()); i++) {
			Thread.sleep(500);
			session = (Session) ReflectionTestUtils.getField(approvalService.client, "session");
		}
		assertTrue(session.isOpen(), "reconnected after the failed attempt");
	}
}

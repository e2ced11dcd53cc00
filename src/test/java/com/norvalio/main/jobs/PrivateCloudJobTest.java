/*
 * Drives the private-cloud REST endpoints and the WeChat binding flow over HTTP. Users come from
 * ClientLoginJobTest.fixture(), and results are read both from the response JSON and straight from
 * Spring beans such as UserManager and MessageManager. The secret-level test saves a level on the
 * user and reads it back by username and in the paged listing. The quota test registers a limit at
 * an external endpoint before logging in, and the HPC test posts notices and checks the stored
 * messages they produce. The WeChat test walks check, callback, QR code and flow message in an
 * order where each step depends on the one before.
 */
package com.norvalio.main.jobs;

import static com.norvalio.main.jobs.ClientLoginJobTest.bean;
import static com.norvalio.main.jobs.PortalContentJobTest.get;
import static com.norvalio.main.jobs.PortalContentJobTest.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvalio.main.ServiceTest;
import com.norvalio.main.api.model.account.ClassifiedLevel;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.common.Message;
import com.norvalio.main.center.message.TemplateLoader;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.common.MessageManager;
import com.norvalio.main.utils.DateUtil;

/** Private cloud (secret levels, storage quota, HPC notices) and the WeChat binding of its users. */
class PrivateCloudJobTest extends ServiceTest {

	@Test
	void secretLevelsAndQuota() throws Exception {
		ClientLoginJobTest.Fixture f = ClientLoginJobTest.fixture();
		User user = f.user;
		user.setClassifiedLevel(ClassifiedLevel.GENERAL_LEVEL);
		bean(UserManager.class).saveOrUpdate(user);
		// The level saved through UserManager comes back as its enum name. A second fresh fixture
		// user shows the default UNCLASSIFIED_LEVEL, and an unknown username yields success false.
		assertEquals("GENERAL_LEVEL", get("/api/pri/user/secretlevel/" + user.getUsername(), null).path("data").asText());
		assertEquals("UNCLASSIFIED_LEVEL", get("/api/pri/user/secretlevel/" + ClientLoginJobTest.fixture().user.getUsername(), null).path("data").asText());
		assertFalse(get("/api/pri/user/secretlevel/none-" + f.suffix, null).path("success").asBoolean());
		// Page 0 with size 100000 is requested so the new user lands on a single page alongside
		// all earlier rows. The check matches the exact username/classifiedLevel JSON object.
		JsonNode page = get("/api/pri/user/secretlevel?no=0&size=100000", null);
		assertTrue(page.path("data").toString().contains("{\"username\":\"" + user.getUsername() + "\",\"classifiedLevel\":\"GENERAL_LEVEL\"}"));

		// Registers a quota limit for the username at the endpoint on port 18005. The quota call
		// then reports this limit as total and 0 as used, and the same call without a token
		// answers code 500.
		HTTP.postForObject("http://127.0.0.1:18005/_stub/quotas", Map.of("name", user.getUsername(), "limit", 5_368_709_120L), String.class);
		String token = login(user.getUsername(), f.password).path("atoken").asText();
		JsonNode quota = PortalContentJobTest.get("/api/pri/user/quota", token).path("data");
		assertEquals(5_368_709_120L, quota.path("total").asLong());
		assertEquals(0, quota.path("used").asLong());
		assertEquals(500, get("/api/pri/user/quota", null).path("code").asInt());
	}

	/**
	 * Titles of all messages stored for the user id, read directly from MessageManager with the
	 * field#EQUAL#value filter.
	 */
	static List<String> titles(String userId) {
		return bean(MessageManager.class).getByFilter("userId#EQUAL#" + userId).stream().map(Message::getTitle).collect(Collectors.toList());
	}

	@Test
	void hpcNoticesBecomeMessages() throws Exception {
		bean(TemplateLoader.class).run(); // message templates, else loaded 30 s after the start
		ClientLoginJobTest.Fixture f = ClientLoginJobTest.fixture();
		String name = f.user.getUsername();
		// Posts the notice twice, with reminder counts 1 and 3 and killThreshold 3. The first post
		// produces a numbered reminder title, and the count reaching the threshold produces the
		// cancellation title checked below.
		for (int times : new int[]{1, 3}) {
			assertEquals(200, post("/api/pri/message", Map.of("type", "job_performance_notify", "uid", name, "currTimes", times, "killThreshold", 3,
					"jobId", "J" + f.suffix, "jobName", "run", "currNodeUtilization", "5", "threshold", "10")).path("code").asInt());
		}
		assertTrue(titles(f.user.getId()).contains("作业：J" + f.suffix + "利用率过低第1次提醒"));
		assertTrue(titles(f.user.getId()).contains("作业取消提醒，作业: J" + f.suffix + " 已取消"), "the last reminder cancels");
		// A uid that matches no user makes the notice answer code 500.
		assertEquals(500, post("/api/pri/message", Map.of("type", "job_performance_notify", "uid", "none-" + f.suffix)).path("code").asInt());

		// Posts one expiry entry with two paths. The stored message joins them with each followed
		// by a semicolon, as /a/x;/b;.
		post("/api/pri/message", Map.of("type", "data_expire_notify", "expire", List.of(Map.of("user", name, "path", List.of("/a/x", "/b")))));
		// The filter joins two conditions with _&_ to pick only the user's data_expire_notify
		// message.
		Message expired = bean(MessageManager.class).getByFilter("userId#EQUAL#" + f.user.getId() + "_&_stype#EQUAL#data_expire_notify").get(0);
		assertEquals("数据过期提醒", expired.getTitle());
		assertTrue(expired.getMessage().contains("/a/x;/b;"), expired.getMessage());
	}

	@Test
	void wechatBindFollowAndFlowMessage() throws Exception {
		WechatJobTest.apps();
		// The Fixture is built only for its suffix. userId is an id under the pc- prefix, and the
		// next line binds it to the WeChat user o-/u-.
		String s = new ClientLoginJobTest.Fixture().suffix, userId = "pc-" + s, base = "/api/pricloud/wechat/";
		WechatJobTest.wechatUser("o-" + s, "u-" + s, userId);
		// Registers authorisation code c-<suffix> as mapping to openid o-<suffix>, so that the
		// callback can exchange the code.
		HTTP.postForObject(WechatJobTest.WECHAT + "codes", Map.of("code", "c-" + s, "openid", "o-" + s), String.class);
		// The check answers 201 before any callback, 202 after a successful callback, and 200 once
		// the openid follows.
		assertEquals(201, get(base + "check/" + userId + "/", null).path("code").asInt());
		// The accepted state is the hex MD5 of today's date formatted yyyyMMdd, so it changes each
		// day. A wrong state gives 501, a missing code gives 502, and reusing an already exchanged
		// code gives 503.
		String state = org.apache.commons.codec.digest.DigestUtils.md5Hex(DateUtil.formatDate(new Date(), "yyyyMMdd"));
		assertEquals(501, get(base + "callback/" + userId + "?code=c-" + s + "&state=wrong", null).path("code").asInt());
		assertEquals(502, get(base + "callback/" + userId + "?state=" + state, null).path("code").asInt());
		assertEquals(200, get(base + "callback/" + userId + "?code=c-" + s + "&state=" + state, null).path("code").asInt());
		assertEquals(503, get(base + "callback/" + userId + "?code=c-" + s + "&state=" + state, null).path("code").asInt(), "code used twice");
		assertEquals(202, get(base + "check/" + userId + "/", null).path("code").asInt());

		String qr = get(base + "qrCode/" + userId + "/?company=acme", null).path("data").asText();
		assertTrue(HTTP.getForObject(qr, String.class).contains(userId), "the QR code carries the user as its scene");
		Map<String, String> flow = Map.of("title", "审批", "time", "now", "name", "flow-" + s, "log", "ok", "remark", "r");
		// Before the follow, the flow message is refused with code 500.
		assertEquals(500, post(base + "message/flow/" + userId + "/", flow).path("code").asInt(), "not following yet");

		WechatJobTest.follow("o-" + s);
		assertEquals(200, get(base + "check/" + userId + "/", null).path("code").asInt());
		assertEquals(200, post(base + "message/flow/" + userId + "/", flow).path("code").asInt());
		// Reads the messages recorded by the endpoint on port 18008 and checks that one names the
		// flow and is addressed to the openid.
		JsonNode sent = JSON.readTree(HTTP.getForObject("http://127.0.0.1:18008/_stub", String.class)).path("messages");
		assertTrue(sent.toString().contains("flow-" + s) && sent.toString().contains("\"touser\":\"o-" + s + "\""));
	}
}

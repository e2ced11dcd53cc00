/*
 * Checks the service account's WeChat push portal. apps registers the two app ids and their
 * secrets with the WeChat stub. wechatUser seeds the profile the service looks up on a follow.
 * push sends a request signed the way the portal verifies it. follow wraps a subscribe event for
 * push, and the tests read the resulting bindings through the manager beans.
 */
package com.norvalio.main.jobs;

import static com.norvalio.main.jobs.ClientLoginJobTest.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvalio.main.ServiceTest;
import com.norvalio.main.api.model.account.UserWechat;
import com.norvalio.main.api.model.privatecloud.PrivateCloudUserWechat;
import com.norvalio.main.module.account.UserWechatManager;
import com.norvalio.main.module.privatecloud.PrivateCloudUserWechatManager;

/** Follow events pushed by the WeChat server to the service account's portal bind the WeChat user. */
class WechatJobTest extends ServiceTest {

	/**
	 * Base URL for posting to the stub's apps and users collections; the full stub state is read
	 * at the same address without the trailing slash.
	 */
	static final String WECHAT = "http://127.0.0.1:18008/_stub/";
	static final String SERVICE_APP = "SERVICE_APP_ID_PLACEHOLDER";

	/** The stand-in knows the apps with the secrets of application.yml (whoever asked first registered them). */
	static void apps() throws Exception {
		// Reads the apps the stub already knows, so a post can carry the existing id when the
		// appid is already registered.
		JsonNode known = JSON.readTree(HTTP.getForObject("http://127.0.0.1:18008/_stub", String.class)).path("apps");
		for (String[] app : new String[][]{{SERVICE_APP, "local-service-secret"}, {"YOUR_WECHAT_APP_ID", "local-pri-secret"}}) {
			Map<String, Object> told = new java.util.HashMap<>(Map.of("appid", app[0], "secret", app[1]));
			// If several known entries share the appid, the id of the last one wins.
			known.forEach(a -> {
				if (app[0].equals(a.path("appid").asText())) {
					told.put("id", a.path("id").asInt());
				}
			});
			HTTP.postForObject(WECHAT + "apps", told, String.class);
		}
	}

	/** A WeChat user as the WeChat server knows it. */
	static void wechatUser(String openid, String unionid, String scene) {
		HTTP.postForObject(WECHAT + "users", Map.of("openid", openid, "unionid", unionid, "nickname", "nick", "qr_scene_str", scene), String.class);
	}

	/** What the WeChat server sends to the portal: signed with the account's token (GET when body is null). */
	static String push(String signature, String echostr, String body) {
		// Timestamp in seconds and an eight-character nonce; both go into the query string and
		// into the signature.
		String timestamp = String.valueOf(System.currentTimeMillis() / 1000), nonce = UUID.randomUUID().toString().substring(0, 8);
		String[] parts = {"local-token", timestamp, nonce};
		// The signature is the SHA-1 hex of the token, timestamp and nonce, sorted as strings and
		// then joined; a non-null signature argument replaces it to test rejection.
		java.util.Arrays.sort(parts);
		URI uri = URI.create(url("/api/pricloud/wechat/portal/" + SERVICE_APP + "?timestamp=" + timestamp + "&nonce=" + nonce + "&signature="
				+ (signature != null ? signature : DigestUtils.sha1Hex(String.join("", parts))) + (echostr == null ? "" : "&echostr=" + echostr)));
		// A null body sends the GET verification, where the portal is expected to echo echostr;
		// otherwise the body is POSTed as text/xml.
		if (body == null) {
			return HTTP.getForObject(uri, String.class);
		}
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.TEXT_XML);
		return HTTP.postForObject(uri, new HttpEntity<>(body, headers), String.class);
	}

	/** The follow event of openid, as pushed to the service account. */
	static String follow(String openid) throws Exception {
		// Registers the apps first so the service's app credentials exist in the stub before the
		// event arrives.
		apps();
		return push(null, null, "<xml><ToUserName><![CDATA[gh_service]]></ToUserName><FromUserName><![CDATA[" + openid + "]]></FromUserName>"
				+ "<CreateTime>" + System.currentTimeMillis() / 1000 + "</CreateTime><MsgType><![CDATA[event]]></MsgType>"
				+ "<Event><![CDATA[subscribe]]></Event></xml>");
	}

	@Test
	void followOfAPrivateCloudUserScanningItsQrCode() throws Exception {
		// The QR scene string is the private-cloud user id, and the binding asserted below is
		// looked up by that id.
		String s = UUID.randomUUID().toString().substring(0, 8), userId = "pri-" + s;
		wechatUser("o-" + s, "u-" + s, userId);
		String reply = follow("o-" + s);
		// The reply must be addressed back to the follower's openid and must contain the thank-you
		// text.
		assertTrue(reply.contains("<ToUserName><![CDATA[o-" + s + "]]></ToUserName>") && reply.contains("感谢关注"), reply);
		List<PrivateCloudUserWechat> bound = bean(PrivateCloudUserWechatManager.class).getByFilter("userId#EQUAL#" + userId);
		assertEquals(1, bound.size());
		assertEquals("o-" + s, bound.get(0).getMpServiceOpenId());
		assertEquals("u-" + s, bound.get(0).getUnionId());
	}

	@Test
	void plainFollowUpdatesOrRecordsTheCloudWechatUser() throws Exception {
		String s = UUID.randomUUID().toString().substring(0, 8);
		UserWechat known = new UserWechat();
		known.setUnionId("u1-" + s);
		known.setOpenId("web-" + s);
		known.setUserId("user-" + s);
		// A cloud user record with the union id and a web openid; a follow with the same union id
		// must fill in the service-account openid on this record.
		known = bean(UserWechatManager.class).saveOrUpdate(known);
		wechatUser("o1-" + s, "u1-" + s, "");
		follow("o1-" + s);
		assertEquals("o1-" + s, bean(UserWechatManager.class).getById(known.getId()).getMpServiceOpenId());

		// Union id u2 matches no record, so a new one is expected with openid o2 and no user id.
		wechatUser("o2-" + s, "u2-" + s, "");
		follow("o2-" + s);
		List<UserWechat> recorded = bean(UserWechatManager.class).getByFilter("unionId#EQUAL#u2-" + s);
		assertEquals(1, recorded.size());
		assertEquals("o2-" + s, recorded.get(0).getOpenId());
		assertNull(recorded.get(0).getUserId());
	}

	@Test
	void portalChecksTheSignature() throws Exception {
		apps();
		// A correct signature returns echostr unchanged; a wrong one gets 非法请求 on both GET and
		// POST.
		assertEquals("echo-1", push(null, "echo-1", null));
		assertEquals("非法请求", push("0000", "echo-1", null));
		assertEquals("非法请求", push("0000", null, "<xml></xml>"));
	}
}

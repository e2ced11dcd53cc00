/*
 * Checks that records edited through GraphQL reach the code that reads them: platform settings and
 * profiles through the /api/setting endpoints, script views through /api/query/scriptView,
 * constants stored through ConstantCodeManager, and mail accounts through a real send to a local
 * GreenMail server. Each test uses a random eight-character suffix, so its keys, names and
 * addresses are its own. The second test ties one user to a mail account and an auto demo, so its
 * steps must run in order: account, user and mail, account delete, then demo edit and delete.
 */
package com.norvalio.main.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.mail.Folder;
import javax.mail.Session;
import javax.mail.Store;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvalio.main.ServiceTest;
import com.norvalio.main.api.model.common.ConstantCode;
import com.norvalio.main.module.common.ConstantCodeManager;

class PlatformSettingsJobTest extends ServiceTest {

	/**
	 * Injected so the test can store a constant directly and then read it back through the
	 * constants query.
	 */
	@Autowired
	private ConstantCodeManager constantCodeManager;

	/**
	 * Sends a GET through ServiceTest.call with no body and parses the response body into a
	 * JsonNode.
	 */
	static JsonNode rest(String path) throws Exception {
		return JSON.readTree(call(HttpMethod.GET, path, null).getBody());
	}

	/** Subjects in the GreenMail (IMAP) inbox of that address. */
	static List<String> inbox(String address) throws Exception {
		// Connects over IMAP to port 3143 on the local host with the address as user name; the
		// store is closed in finally even if opening the folder fails, while the folder is closed
		// only on the normal path.
		Store store = Session.getInstance(new Properties()).getStore("imap");
		store.connect("127.0.0.1", 3143, address, "x");
		try {
			Folder folder = store.getFolder("INBOX");
			folder.open(Folder.READ_ONLY);
			List<String> subjects = new ArrayList<>();
			// Subjects are collected in folder order; an empty list means no mail has arrived yet,
			// which the caller polls on.
			for (javax.mail.Message m : folder.getMessages()) {
				subjects.add(m.getSubject());
			}
			folder.close(false);
			return subjects;
		} finally {
			store.close();
		}
	}

	@Test
	void platformsProfilesScriptViewsAndConstantsReachTheirReaders() throws Exception {
		// First eight characters of a random UUID, shared by every key and name in this test.
		String s = UUID.randomUUID().toString().substring(0, 8);
		// a platform setting, as /api/setting/configs reads it
		String settingId = graphql("mutation($s: SettingInput) { createPlatform(settings: $s) { id } }",
				Map.of("s", Map.of("pkey", "jp" + s, "ptitle", "job setting", "category", "system", "pvalue", "1"))).at("/createPlatform/id").asText();
		// Only pvalue is sent in the update, so the ptitle check below shows the update leaves the
		// other fields as created.
		graphql("mutation($s: SettingInput) { updatePlatform(settings: $s) { id } }", Map.of("s", Map.of("id", settingId, "pvalue", "2")));
		// The config endpoint finds the setting by pkey and returns a data array; element 0 is the
		// single match.
		JsonNode setting = rest("/api/setting/configs/jp" + s).at("/data/0");
		assertEquals("2", setting.get("pvalue").asText());
		assertEquals("job setting", setting.get("ptitle").asText());
		graphql("mutation($id: String) { deletePlatform(platformId: $id) { id } }", Map.of("id", settingId));
		assertTrue(graphql("{ platforms(filterStr: \"pkey#EQUAL#jp" + s + "\") { id } }", null).get("platforms").isEmpty());

		// a profile picked by the address of the domain asked for
		String profileId = graphql("mutation($p: ProfileInput) { createProfile(profile: $p) { id } }",
				Map.of("p", Map.of("name", "jp" + s, "address", "old-" + s + ".example", "setting", "{}", "defaul", false))).at("/createProfile/id").asText();
		graphql("mutation($p: ProfileInput) { updateProfile(profile: $p) { id } }", Map.of("p", Map.of("id", profileId, "address", "jp-" + s + ".example")));
		assertEquals(profileId, rest("/api/setting/profile/www.jp-" + s + ".example").get("id").asText());
		assertEquals("jp" + s, graphql("{ profiles(filterStr: \"address#EQUAL#jp-" + s + ".example\") { name } }", null).at("/profiles/0/name").asText());
		graphql("mutation($id: String) { deleteProfile(profileId: $id) { id } }", Map.of("id", profileId));
		assertTrue(graphql("{ profiles(filterStr: \"name#EQUAL#jp" + s + "\") { id } }", null).get("profiles").isEmpty());

		// a script view, as /api/query/scriptView runs it
		String viewId = graphql("mutation($v: ScriptViewInput) { createScriptView(scriptView: $v) { id } }",
				Map.of("v", Map.of("name", "jp" + s, "script", "SELECT 1 AS one"))).at("/createScriptView/id").asText();
		// The update swaps the script for a query on c_user; running the view returns its rows
		// under data, and the admin user must exist for the check to pass.
		graphql("mutation($v: ScriptViewInput) { updateScriptView(scriptView: $v) { id } }",
				Map.of("v", Map.of("id", viewId, "script", "SELECT username FROM c_user WHERE username = 'admin'")));
		assertEquals("admin", rest("/api/query/scriptView/" + viewId).at("/data/0/username").asText());
		assertEquals("jp" + s, graphql("{ scriptViews(filterStr: \"id#EQUAL#" + viewId + "\") { name } }", null).at("/scriptViews/0/name").asText());
		graphql("mutation($id: String) { deleteScriptView(id: $id) { id } }", Map.of("id", viewId));
		assertTrue(graphql("{ scriptViews(filterStr: \"id#EQUAL#" + viewId + "\") { id } }", null).get("scriptViews").isEmpty());

		// constants are entered by an operator and only read here
		constantCodeManager.saveOrUpdate(new ConstantCode("c" + s, "常量", "constant", "JP_" + s, 1, "job constant"));
		assertEquals("c" + s, graphql("{ constants(filterStr: \"type#EQUAL#JP_" + s + "\") { codeName } }", null).at("/constants/0/codeName").asText());
	}

	@Test
	void mailAccountsSendMailAndAutoDemosReleaseTheirUser() throws Exception {
		String s = UUID.randomUUID().toString().substring(0, 8);
		String accountId = graphql("mutation($m: MailAccountInput) { createMailAccount(mailAccount: $m) { id } }",
				Map.of("m", Map.of("name", "Job Mail", "host", "127.0.0.1", "port", 3025, "username", "jp" + s + "@mail.example", "password", "", "defaul", false)))
				.at("/createMailAccount/id").asText();
		graphql("mutation($m: MailAccountInput) { updateMailAccount(mailAccount: $m) { id } }", Map.of("m", Map.of("id", accountId, "name", "Job Mailer")));
		// The list is matched as JSON text, so the id and the new name must sit together in one
		// object.
		assertTrue(graphql("{ mailAccounts { id name } }", null).get("mailAccounts").toString().contains("{\"id\":\"" + accountId + "\",\"name\":\"Job Mailer\"}"));

		// the new user's register mail goes out through the chosen account
		String groupId = graphql("{ groups(filterStr: \"name#EQUAL#公有云域\") { id } }", null).at("/groups/0/id").asText();
		String orgId = graphql("query($f: String) { orgs(filterStr: $f) { id } }", Map.of("f", "name#EQUAL#根部门_&_groupId#EQUAL#" + groupId)).at("/orgs/0/id").asText();
		String email = "jpu" + s + "@mail.example";
		// sendMail true with accountId asks for the register mail to go out through the account
		// made above.
		String userId = graphql("mutation($u: UserInput, $a: String) { createUser(newUser: $u, roleIds: [], sendMail: true, accountId: $a) { id } }",
				Map.of("u", Map.of("username", "jpu" + s, "password", "Secret123", "email", email, "groupId", groupId, "orgId", orgId), "a", accountId))
				.at("/createUser/id").asText();
		List<String> mails = inbox(email);
		// Sending may finish after createUser returns, so the inbox is read again up to ten times,
		// 500 ms apart, about five seconds in all.
		for (int i = 0; i < 10 && mails.isEmpty(); i++) {
			Thread.sleep(500);
			mails = inbox(email);
		}
		// Exactly one mail, with this subject, is expected.
		assertEquals(List.of("[no-reply]设计仿真云 - 账户创建提醒"), mails);
		graphql("mutation($id: String) { deleteMailAccount(mailAccountId: $id) { id } }", Map.of("id", accountId));
		assertFalse(graphql("{ mailAccounts { id } }", null).get("mailAccounts").toString().contains(accountId));

		// an auto demo linked to that user: a later end clears hasDestroy, deleting it deletes the user
		String demoId = graphql("mutation($d: AutoDemoInput) { createAutoDemo(autoDemo: $d) { id } }", Map.of("d", Map.of("groupId", groupId, "userId", userId,
				"username", "jpu" + s, "destroy", true, "hasDestroy", true, "startMail", true, "endMail", true,
				"startTime", "2020-01-01 00:00:00", "endTime", "2020-01-02 00:00:00"))).at("/createAutoDemo/id").asText();
		// The demo starts with hasDestroy true and an end in the past; moving the end to 2099 must
		// reset hasDestroy to false, as the query checks.
		graphql("mutation($d: AutoDemoInput) { updateAutoDemo(autoDemo: $d) { id } }", Map.of("d", Map.of("id", demoId, "endTime", "2099-01-01 00:00:00")));
		JsonNode demo = graphql("{ autoDemos(filterStr: \"id#EQUAL#" + demoId + "\") { hasDestroy endTime userId } }", null).at("/autoDemos/0");
		assertFalse(demo.get("hasDestroy").asBoolean());
		assertEquals("2099-01-01 00:00:00", demo.get("endTime").asText());
		// Deleting the demo also deletes the linked user, so userById returns null afterwards.
		graphql("mutation($id: String) { deleteAutoDemo(autoDemoId: $id) { id } }", Map.of("id", demoId));
		assertTrue(graphql("{ autoDemos(filterStr: \"id#EQUAL#" + demoId + "\") { id } }", null).get("autoDemos").isEmpty());
		assertTrue(graphql("query($id: String) { userById(id: $id) { id } }", Map.of("id", userId)).get("userById").isNull());
	}
}

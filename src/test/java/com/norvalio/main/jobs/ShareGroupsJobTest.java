/*
 * Drives the share-group, disk-log, quota and WebDAV-log endpoints as users made with the
 * NetDiskJobTest helpers, each logging in for its own token. Share groups are built directly
 * through ShareGroupManager on the shared server, then files are shared, listed and unshared over
 * HTTP with the owner's and the member's tokens; a second test shows that one member cannot act
 * for another. The disk-log test uploads a file first, because the later search and Excel export
 * read the log of that upload. Quota and WebDAV-log rows are seeded directly and read back through
 * the size and search endpoints.
 */
package com.norvalio.main.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvalio.main.ServiceTest;
import com.norvalio.main.api.model.account.ShareGroup;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.diskexplore.WebdavOpLog;
import com.norvalio.main.api.model.resource.UserDisk;
import com.norvalio.main.module.account.ShareGroupManager;
import com.norvalio.main.module.diskexplore.WebdavOpLogManager;
import com.norvalio.main.module.resource.UserDiskManager;

/** Share groups (/api/FileManager/*Share*), net-disk logs and quota (/api/disklog/*, /api/webdav/log/*) with Excel export. */
class ShareGroupsJobTest extends ServiceTest {

	/**
	 * Manager beans from the running context, used to set up groups, disk records and log rows
	 * without going through HTTP.
	 */
	@Autowired
	private ShareGroupManager shareGroupManager;
	@Autowired
	private UserDiskManager userDiskManager;
	@Autowired
	private WebdavOpLogManager webdavOpLogManager;

	/**
	 * A fresh eight-character suffix on each call, so every test's users, groups and files get
	 * unique names.
	 */
	private static String suffix() {
		return UUID.randomUUID().toString().substring(0, 8);
	}

	/**
	 * Posts with the admin's token, for checks that should not depend on one user's own session.
	 */
	private JsonNode post(String path, Object body) throws Exception {
		return post(adminToken(), path, body);
	}

	/**
	 * Yields null when the response has no body, which lets the unknown-user check assert null
	 * instead of failing inside readTree.
	 */
	private JsonNode post(String token, String path, Object body) throws Exception {
		String answer = call(token, HttpMethod.POST, path, body).getBody();
		return answer == null ? null : JSON.readTree(answer);
	}

	/**
	 * Every user made by fixtureUser is logged in with NetDiskJobTest.PASSWORD; the access token
	 * is the atoken field of the login answer.
	 */
	private static String token(User user) throws Exception {
		return login(user.getUsername(), NetDiskJobTest.PASSWORD).path("atoken").asText();
	}

	@Test
	void shareFilesInAShareGroup() throws Exception {
		String s = suffix();
		WiseServer server = NetDiskJobTest.fixtureServer();
		User owner = NetDiskJobTest.fixtureUser("fs-owner-" + s);
		User member = NetDiskJobTest.fixtureUser("fs-member-" + s);
		// Both users are added before anything is shared, so the member's listing below has a
		// group that contains the owner's file.
		ShareGroup group = shareGroupManager.createShareGroup(server, server.getGroupId(), "sg-" + s, "tests");
		shareGroupManager.addUserToShareGroup(server, group, owner.getId());
		shareGroupManager.addUserToShareGroup(server, group, member.getId());
		String file = "/MySpace/plan-" + s + ".txt";
		String ownerToken = token(owner);
		String memberToken = token(member);

		// limits true shares the file read-only, which the member's listing reports as limits "0";
		// an empty error means the share went through.
		JsonNode shared = post(ownerToken, "/api/FileManager/shareFileToShareGroup", Map.of("username", owner.getUsername(), "filename", file, "limits", true));
		assertEquals("", shared.path("error").asText());

		JsonNode seen = post(memberToken, "/api/FileManager/showMyShareGroupContents", Map.of("username", member.getUsername()));
		// The first listed entry must be the shared file, with the group's name in child and the
		// owner as its first user.
		JsonNode entry = seen.path("file_list").get(0);
		assertEquals(file, entry.path("name").asText(), seen.toString());
		assertEquals("sg-" + s, entry.path("child").asText());
		assertEquals(owner.getUsername(), entry.path("user_list").get(0).path("username").asText());
		assertEquals("0", entry.path("user_list").get(0).path("limits").asText(), "read-only is sent as limits 0");

		// Unsharing answers status 0, and afterwards the member's listing is empty.
		assertEquals(0, post(ownerToken, "/api/FileManager/removeShareFileToShareGroup", Map.of("username", owner.getUsername(), "filename", file))
				.path("status").asInt());
		assertEquals(0, post(memberToken, "/api/FileManager/showMyShareGroupContents", Map.of("username", member.getUsername())).path("file_list").size());
		// an unknown user gets no answer
		assertNull(post("/api/FileManager/showMyShareGroupContents", Map.of("username", "nobody-" + s)));
	}

	@Test
	void diskLogQuotaAndExport() throws Exception {
		User user = NetDiskJobTest.fixtureUser("fs-log-" + suffix());
		NetDiskJobTest.davFolder("/MySpace/");
		// uuid and sum are sent as form fields next to the file part built by filePart.
		var form = NetDiskJobTest.filePart("file1", "log.txt", "logged");
		form.add("uuid", "u1");
		form.add("sum", "1");
		String folder = "/MySpace/" + user.getUsername() + "/";
		String token = token(user);
		// The target is the user's own folder under /MySpace/, encoded as one path segment, with
		// PUBLIC_LEVEL as the final segment. The upload's answer is not checked; the log search
		// below shows whether the upload happened.
		call(token, HttpMethod.POST, "/api/FileManager/MultiUpload/" + user.getId() + "/" + NetDiskJobTest.pathSegment(folder) + "/PUBLIC_LEVEL", form);

		// Page 1 with up to 10 rows. The first action must be the upload, with the full file path
		// as its message.
		JsonNode log = JSON.readTree(call(token, HttpMethod.GET, "/api/disklog/search/" + user.getId() + "/1/10", null).getBody());
		JsonNode action = log.path("action_list").get(0);
		assertEquals("upload", action.path("type").asText(), log.toString());
		assertEquals(user.getUsername(), action.path("username").asText());
		assertEquals(folder + "log.txt", action.path("message").asText());

		// The export is fetched through HTTP.exchange to get raw bytes, so the token goes into a
		// PARA_ATOKEN header built here.
		HttpHeaders headers = new HttpHeaders();
		headers.set("PARA_ATOKEN", token);
		byte[] xls = HTTP.exchange(url("/api/disklog/export/" + user.getId()), HttpMethod.GET, new HttpEntity<>(headers), byte[].class).getBody();
		// The bytes are read as an .xls workbook with HSSF. Row 0, cell 0 holds the sheet title
		// and row 2, cell 4 the logged path.
		Sheet sheet = new HSSFWorkbook(new ByteArrayInputStream(xls)).getSheetAt(0);
		assertEquals("用户操作日志", sheet.getRow(0).getCell(0).getStringCellValue());
		assertEquals(folder + "log.txt", sheet.getRow(2).getCell(4).getStringCellValue());

		// the quota the disk server reports is copied onto the user's single disk record
		HTTP.postForObject("http://127.0.0.1:18003/_stub/quotas", Map.of("username", user.getUsername(), "totalsize", 50), String.class);
		// A disk record holding only the user id is saved so that sizeinfo has a row to update.
		// The last assertion reads it back by id to see the quota copied onto it.
		UserDisk disk = new UserDisk();
		disk.setUserId(user.getId());
		disk = userDiskManager.saveOrUpdate(disk);
		JsonNode size = JSON.readTree(call(HttpMethod.GET, "/api/disklog/sizeinfo/" + user.getId(), null).getBody());
		assertEquals(50, size.path("totalsize").asInt());
		assertEquals(50, userDiskManager.getById(disk.getId()).getSize());
	}

	@Test
	void anotherUsersSharesAndLogsAreRefused() throws Exception {
		String s = suffix();
		WiseServer server = NetDiskJobTest.fixtureServer();
		User owner = NetDiskJobTest.fixtureUser("fs-own-" + s);
		User other = NetDiskJobTest.fixtureUser("fs-other-" + s);
		ShareGroup group = shareGroupManager.createShareGroup(server, server.getGroupId(), "sg2-" + s, "tests");
		shareGroupManager.addUserToShareGroup(server, group, owner.getId());
		shareGroupManager.addUserToShareGroup(server, group, other.getId());
		String otherToken = token(other);

		// The other user's token is used with the owner's username, so the share is refused with
		// error Unauthorized and the owner's listing stays empty.
		JsonNode shared = post(otherToken, "/api/FileManager/shareFileToShareGroup",
				Map.of("username", owner.getUsername(), "filename", "/MySpace/x-" + s + ".txt", "limits", true));
		assertEquals("Unauthorized", shared.path("error").asText());
		assertEquals(0, post(token(owner), "/api/FileManager/showMyShareGroupContents", Map.of("username", owner.getUsername()))
				.path("file_list").size());
		// Searching the owner's log with the other user's token gives a JSON body with code 401,
		// while the export answers with HTTP status 401 itself.
		assertEquals(401, JSON.readTree(call(otherToken, HttpMethod.GET, "/api/disklog/search/" + owner.getId() + "/1/10", null)
				.getBody()).path("code").asInt());
		assertEquals(401, call(otherToken, HttpMethod.GET, "/api/disklog/export/" + owner.getId(), null).getStatusCodeValue());
	}

	@Test
	void webdavOperationLog() throws Exception {
		User user = NetDiskJobTest.fixtureUser("fs-op-" + suffix());
		// Two rows belong to the user and one to someone-else, stamped 1, 2 and 3 seconds after
		// the epoch, so both ordering and per-user filtering can be checked.
		List<WebdavOpLog> logs = new ArrayList<>();
		logs.add(new WebdavOpLog("PUT", user.getUsername(), "/MySpace/a.txt", "127.0.0.1", "201", new Date(1000)));
		logs.add(new WebdavOpLog("DELETE", user.getUsername(), "/MySpace/a.txt", "127.0.0.1", "204", new Date(2000)));
		logs.add(new WebdavOpLog("PUT", "someone-else", "/MySpace/b.txt", "127.0.0.1", "201", new Date(3000)));
		logs.forEach(webdavOpLogManager::saveOrUpdate);

		// Pages here start at 0. The user's search totals 2 and lists the DELETE at time 2000
		// first.
		JsonNode page = JSON.readTree(call(HttpMethod.GET, "/api/webdav/log/search/" + user.getId() + "/0/10", null).getBody());
		assertEquals(2, page.path("total").asInt(), page.toString());
		assertEquals("DELETE", page.path("data").get(0).path("action").asText(), "newest first");
		// With all as the id, every user's rows are searched. A page size of 1 returns one row
		// while total counts at least the three saved here, and more if other tests wrote logs.
		JsonNode all = JSON.readTree(call(HttpMethod.GET, "/api/webdav/log/search/all/0/1", null).getBody());
		assertTrue(all.path("total").asInt() >= 3);
		assertEquals(1, all.path("data").size());

		// The user's sizeinfo holds 2 entries, matching that user's rows. An unknown id yields at
		// least all three rows, like the all search.
		assertEquals(2, JSON.readTree(call(HttpMethod.GET, "/api/webdav/log/sizeinfo/" + user.getId(), null).getBody()).size());
		assertTrue(JSON.readTree(call(HttpMethod.GET, "/api/webdav/log/sizeinfo/unknown", null).getBody()).size() >= 3);
	}
}

/*
 * Tests the /api/FileManager endpoints against a local WebDAV server, with fixtures created
 * directly through the Spring managers. fixtureServer and fixtureUser look a record up by name and
 * create it only when it is absent, so repeated calls within this JVM share one group, server and
 * user. Both are synchronized, so two callers cannot create the record twice. davFolder makes sure
 * a WebDAV folder exists, pathSegment encodes a path for the upload URLs, filePart builds a
 * one-file multipart form, and ops posts a FileOperations request. The tests run through create,
 * upload, read, rename, copy, move, details, download, the classification table and delete, then
 * check refused uploads and upload-queue failures.
 */
package com.norvalio.main.jobs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.shiro.authc.credential.PasswordService;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.sardine.Sardine;
import com.github.sardine.SardineFactory;
import com.norvalio.main.ServiceTest;
import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.resource.UserNorvaLio;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.resource.UserNorvaLioManager;
import com.norvalio.main.setting.SystemConfig;
import com.norvalio.main.utils.SpringContextHelper;

/** The net-disk file manager /api/FileManager/* on the local WebDAV server. */
class NetDiskJobTest extends ServiceTest {

	/**
	 * Used both as the login password, stored hashed, and as the plain platform password of
	 * fixture users.
	 */
	static final String PASSWORD = "Files#2024";

	/** Get-or-create: a private-cloud group whose only server is a private one on the local WebDAV and WiseDisk. */
	static synchronized WiseServer fixtureServer() {
		// The helpers are static, so beans are fetched from the Spring context instead of being
		// injected.
		WiseServerManager servers = SpringContextHelper.getBean(WiseServerManager.class);
		GroupManager groups = SpringContextHelper.getBean(GroupManager.class);
		List<WiseServer> found = servers.getByFilter("name#EQUAL#files-fixture");
		if (!found.isEmpty()) {
			return found.get(0);
		}
		// The group is saved first because its id is needed by the server and by the link below.
		Group group = groups.saveOrUpdate(new Group("files-fixture", "net-disk tests", false, null, true, "single", new Date()));
		WiseServer server = new WiseServer();
		server.setName("files-fixture");
		server.setManagement("http://127.0.0.1:18001");
		server.setUsername("admin");
		server.setPassword("admin");
		server.setAvaliable(true);
		server.setIsPrivate(true);
		server.setIsDefault(false);
		server.setGroupId(group.getId());
		// The server's WebDAV URL is the configured base plus /webdav, while davFolder works on
		// the bare base.
		server.setWebdavUrl(SpringContextHelper.getBean(SystemConfig.class).getWebDAV() + "/webdav");
		server.setWiseDiskServerUrl("http://127.0.0.1:18003");
		// saveOrUpdate returns the stored server, whose id the link needs.
		server = servers.saveOrUpdate(server);
		// Links the group, as target, to the new server and marks the link active.
		UserNorvaLio link = new UserNorvaLio();
		link.setTargetId(group.getId());
		link.setWiseServerId(server.getId());
		link.setActive(true);
		SpringContextHelper.getBean(UserNorvaLioManager.class).saveOrUpdate(link);
		return server;
	}

	/** Get-or-create a user of the fixture group; password and platform password are {@link #PASSWORD}. */
	static User fixtureUser(String username) {
		return fixtureUser(username, fixtureServer().getGroupId());
	}

	static synchronized User fixtureUser(String username, String groupId) {
		UserManager users = SpringContextHelper.getBean(UserManager.class);
		// A user found by name is returned unchanged, even when groupId differs from its group.
		List<User> found = users.getByFilter("username#EQUAL#" + username);
		if (!found.isEmpty()) {
			return found.get(0);
		}
		User user = new User();
		user.setUsername(username);
		user.setAlias(username);
		user.setEmail(username + "@mail.example");
		// The login password goes through Shiro's PasswordService, while platpwd keeps the plain
		// value.
		user.setPassword(SpringContextHelper.getBean(PasswordService.class).encryptPassword(PASSWORD));
		user.setPlatpwd(PASSWORD);
		user.setGroupId(groupId);
		user.setActive(true);
		user.setDeleted(false);
		user.setFirstLogin(false);
		user.setVisitCloud(false);
		user.setCreateTime(new Date());
		return users.saveOrUpdate(user);
	}

	/** Creates a folder on the WebDAV server when missing, as the net-disk server has each user's spaces (MySpace ...). */
	static void davFolder(String path) throws Exception {
		String url = SpringContextHelper.getBean(SystemConfig.class).getWebDAV() + path;
		Sardine dav = SardineFactory.begin();
		try {
			// A depth-0 listing probes only the resource itself; any IOException is taken to mean
			// the folder is absent, so creation is attempted.
			dav.list(url, 0);
		} catch (IOException e) {
			dav.createDirectory(url);
		}
		dav.shutdown();
	}

	/** Base64 path segment as the client sends it ('/' written as '^'). */
	static String pathSegment(String path) {
		// For example, "/MySpace/" encodes to L015U3BhY2Uv, which has no '/'; any '/' that the
		// standard alphabet does produce becomes '^' so it cannot split the URL path.
		return Base64.getEncoder().encodeToString(path.getBytes(StandardCharsets.UTF_8)).replace('/', '^');
	}

	static MultiValueMap<String, Object> filePart(String key, String name, String text) {
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
		// Spring's multipart writer sends a part as a file only when the resource reports a
		// filename, and a plain ByteArrayResource reports none.
		form.add(key, new ByteArrayResource(text.getBytes(StandardCharsets.UTF_8)) {
			@Override
			public String getFilename() {
				return name;
			}
		});
		return form;
	}

	/** POST /api/FileManager/FileOperations as the admin. */
	static JsonNode ops(String action, String path, String name, String newName, String... dataPaths) throws Exception {
		List<Map<String, Object>> data = new ArrayList<>();
		for (String p : dataPaths) {
			data.add(Map.of("path", p));
		}
		// The map is copied into a HashMap because Map.of is immutable and rejects nulls; name and
		// newName are added only when given.
		Map<String, Object> body = new HashMap<>(Map.of("action", action, "path", path, "data", data));
		if (name != null) {
			body.put("name", name);
		}
		if (newName != null) {
			body.put("newName", newName);
		}
		return JSON.readTree(call(HttpMethod.POST, "/api/FileManager/FileOperations", body).getBody());
	}

	static List<String> names(JsonNode answer) {
		List<String> names = new ArrayList<>();
		// An answer without files yields an empty list.
		answer.path("files").forEach(f -> names.add(f.path("truename").asText()));
		return names;
	}

	@Test
	void fileManagerOverWebDav() throws Exception {
		// The admin's id is needed in the upload and download URLs.
		String adminId = login("admin", "CHANGE_ME").path("id").asText();
		String dir = "nd" + UUID.randomUUID().toString().substring(0, 8);
		String folder = "/MySpace/" + dir + "/";
		davFolder("/MySpace/");

		// A missing error field reads as an empty string, so an empty error means success.
		assertEquals("", ops("create", "/MySpace/", dir, null, "/MySpace/").path("error").asText());

		MultiValueMap<String, Object> form = filePart("file1", "a.txt", "hello net-disk");
		form.add("uuid", "u-" + dir);
		form.add("sum", "1");
		// The URL carries the user id, the encoded folder and a level segment.
		JsonNode up = JSON.readTree(call(HttpMethod.POST, "/api/FileManager/MultiUpload/" + adminId + "/"
				+ pathSegment(folder) + "/SECRET_LEVEL", form).getBody());
		assertTrue(up.path("success").asBoolean(), up.toString());

		JsonNode read = ops("read", folder, null, null, folder);
		assertEquals(dir, read.path("cwd").path("truename").asText());
		assertEquals(List.of("a.txt"), names(read));
		// "hello net-disk" is 5 + 1 + 8 = 14 UTF-8 bytes.
		assertEquals("14 Bytes", read.path("files").get(0).path("length").asText());

		JsonNode renamed = ops("rename", folder, "a.txt", "b.txt");
		assertEquals("b.txt", renamed.path("files").get(0).path("name").asText(), renamed.toString());
		JsonNode copied = ops("copy", folder, "b.txt", "c.txt");
		// path(0), unlike get(0), gives a missing node when files is empty, so the assertion fails
		// with the answer as its message instead of a NullPointerException.
		assertEquals("c.txt", copied.path("files").path(0).path("name").asText(), copied.toString());
		ops("move", folder, "c.txt", "d.txt");
		// The listing order is not fixed, so it is sorted: the rename removed a.txt, the copy
		// added c.txt and the move turned it into d.txt, which leaves b.txt and d.txt.
		assertEquals(List.of("b.txt", "d.txt"), names(ops("read", folder, null, null, folder)).stream().sorted().toList());

		JsonNode details = ops("details", folder, null, null, folder + "b.txt");
		assertEquals("b.txt", details.path("details").path("name").asText());
		assertTrue(details.path("details").path("isFile").asBoolean());

		MultiValueMap<String, Object> download = new LinkedMultiValueMap<>();
		// downloadInput is a JSON string sent as a form field, and its size of 14 matches the
		// uploaded text.
		download.add("downloadInput", JSON.writeValueAsString(Map.of("path", folder,
				"data", List.of(Map.of("path", folder + "b.txt", "name", "b.txt", "size", 14)))));
		ResponseEntity<byte[]> file = HTTP.postForEntity(url("/api/FileManager/Download/" + adminId), download, byte[].class);
		assertArrayEquals("hello net-disk".getBytes(StandardCharsets.UTF_8), file.getBody());

		// browsing records every listed path in the admin's table of the dataClassified database
		SystemConfig cfg = SpringContextHelper.getBean(SystemConfig.class);
		// Opens a separate JDBC connection with the classification database settings from
		// SystemConfig.
		JdbcTemplate classified = new JdbcTemplate(new DriverManagerDataSource(cfg.getDataClassified_db_url(),
				cfg.getDataClassified_db_username(), cfg.getDataClassified_db_password()));
		// Counts path columns in current-schema tables whose names start with c_ and end with
		// admin; the backslash makes the underscore literal in LIKE.
		Integer rows = classified.queryForObject("select count(*) from information_schema.columns c where c.table_schema = database()"
				+ " and c.column_name = 'path' and c.table_name like 'c\\_%admin'", Integer.class);
		assertTrue(rows > 0, "no classification table for admin");

		assertEquals("", ops("delete", folder, null, null, folder).path("error").asText());
		// Reading the deleted folder answers with a cwd named by the root label the service
		// returns.
		assertEquals("我的数据", ops("read", folder, null, null, folder).path("cwd").path("name").asText());
	}

	@Test
	void uploadToAnotherUsersDiskIsRefused() throws Exception {
		// A new user in the fixture group each run, so the folder and upload uuid are unique.
		User other = fixtureUser("nd-other-" + UUID.randomUUID().toString().substring(0, 8));
		String folder = "/MySpace/" + other.getUsername() + "/";
		davFolder("/MySpace/");
		MultiValueMap<String, Object> form = filePart("file1", "planted.txt", "not yours");
		form.add("uuid", "u-" + other.getUsername());
		form.add("sum", "1");

		// the admin's token, the other user's id
		JsonNode up = JSON.readTree(call(HttpMethod.POST, "/api/FileManager/MultiUpload/" + other.getId() + "/"
				+ pathSegment(folder) + "/PUBLIC_LEVEL", form).getBody());
		// The refusal comes as code 401 in the JSON body.
		assertEquals(401, up.path("code").asInt(), up.toString());
		JsonNode queued = JSON.readTree(call(HttpMethod.POST, "/api/FileManager/" + other.getId() + "/" + pathSegment(folder),
				filePart("file", "planted.bin", "not yours")).getBody());
		assertEquals(401, queued.path("code").asInt(), queued.toString());
		Sardine dav = SardineFactory.begin();
		// Neither refused upload left a file behind.
		assertFalse(dav.exists(SpringContextHelper.getBean(SystemConfig.class).getWebDAV() + folder + "planted.txt"));
		dav.shutdown();
	}

	@Test
	void uploadQueueAndFailures() throws Exception {
		String adminId = login("admin", "CHANGE_ME").path("id").asText();
		// No trailing slash here; dir.substring(9) strips the nine characters of "/MySpace/" to
		// give the folder name.
		String dir = "/MySpace/nq" + UUID.randomUUID().toString().substring(0, 8);
		davFolder("/MySpace/");

		// the 2-segment POST goes through the upload queue and answers the stored resource
		ops("create", "/MySpace/", dir.substring(9), null, "/MySpace/");
		// Two segments, the user id and the encoded folder, with no level segment.
		JsonNode queued = JSON.readTree(call(HttpMethod.POST, "/api/FileManager/" + adminId + "/" + pathSegment(dir),
				filePart("file", "q.bin", "queued")).getBody());
		assertTrue(queued.path("success").asBoolean(), queued.toString());
		assertEquals("q.bin", queued.path("data").path("displayName").asText(), queued.toString());

		// A zero-byte file is refused with the message checked below.
		JsonNode empty = JSON.readTree(call(HttpMethod.POST, "/api/FileManager/" + adminId + "/" + pathSegment(dir),
				filePart("file", "e.bin", "")).getBody());
		assertFalse(empty.path("success").asBoolean());
		assertEquals("文件为空，上传失败", empty.path("msg").asText());

		// the queue does not create folders: after its retries the upload fails
		assertEquals(500, call(HttpMethod.POST, "/api/FileManager/" + adminId + "/" + pathSegment(dir + "/none"),
				filePart("file", "q.bin", "queued")).getStatusCodeValue());

		// renaming a missing file reports the WebDAV error and returns no item
		JsonNode missing = ops("rename", dir, "none.txt", "x.txt");
		// The error text is not empty and no item comes back.
		assertFalse(missing.path("error").asText().isEmpty());
		assertEquals(0, missing.path("files").size());
	}
}

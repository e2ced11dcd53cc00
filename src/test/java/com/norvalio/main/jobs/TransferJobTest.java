/*
 * Drives the transfer manager endpoints against a WebDAV folder made for a random VM address on
 * the shared cloud server. Files are uploaded, listed, moved, deleted and downloaded through
 * DragUpload, FileOperations and Download. Classification is set two ways: as a WebDAV property
 * that appears in listings (fileClassified2), and as a database row (fileClassified). The test
 * reads that row directly with JdbcTemplate to see that it follows a move.
 */
package com.norvalio.main.jobs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvalio.main.ServiceTest;
import com.norvalio.main.setting.SystemConfig;
import com.norvalio.main.utils.SpringContextHelper;

/** The transfer manager /api/TransferManager/* on a cloud server's WebDAV, and file classification. */
class TransferJobTest extends ServiceTest {

	/** A VM's folder on the server's WebDAV (webdavUrl + "/" + ip), as the cloud server exposes it. */
	private static String vm() throws Exception {
		String ip = "10.1." + new Random().nextInt(250) + "." + (1 + new Random().nextInt(250));
		NetDiskJobTest.davFolder("/webdav/");
		NetDiskJobTest.davFolder("/webdav/" + ip + "/");
		return ip;
	}

	/**
	 * Builds the FileOperations body from the action, the current path and one data entry per
	 * path. name and newName are added only when name is non-null, because Map.of rejects null
	 * values; this is why the map is copied into a HashMap.
	 */
	private static JsonNode ops(String ws, String ip, String action, String path, String name, String newName, String... dataPaths)
			throws Exception {
		List<Map<String, Object>> data = new ArrayList<>();
		for (String p : dataPaths) {
			data.add(Map.of("path", p));
		}
		Map<String, Object> body = new HashMap<>(Map.of("action", action, "path", path, "data", data));
		if (name != null) {
			body.put("name", name);
			body.put("newName", newName);
		}
		return JSON.readTree(call(HttpMethod.POST, "/api/TransferManager/FileOperations/" + ws + "/" + ip, body).getBody());
	}

	/**
	 * Opens a separate connection with the classification database URL and credentials from
	 * SystemConfig, so the test reads the table the service writes.
	 */
	private static JdbcTemplate classifiedDb() {
		SystemConfig cfg = SpringContextHelper.getBean(SystemConfig.class);
		return new JdbcTemplate(new DriverManagerDataSource(cfg.getDataClassified_db_url(), cfg.getDataClassified_db_username(),
				cfg.getDataClassified_db_password()));
	}

	/**
	 * Reads the arguments as key, value pairs; an odd count fails on the missing value with an
	 * ArrayIndexOutOfBoundsException.
	 */
	private static MultiValueMap<String, Object> form(String... pairs) {
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			form.add(pairs[i], pairs[i + 1]);
		}
		return form;
	}

	@Test
	void transferAndClassification() throws Exception {
		String ws = NetDiskJobTest.fixtureServer().getId();
		// The admin's id from the login answer serves as userId for classification and as the last
		// segment of the download path.
		String adminId = login("admin", "CHANGE_ME").path("id").asText();
		String ip = vm();

		MultiValueMap<String, Object> upload = NetDiskJobTest.filePart("uploadFiles", "a.txt", "to the vm");
		// data gives the target folder relative to the VM folder.
		upload.add("data", "{\"path\":\"/up/\"}");
		JsonNode up = JSON.readTree(call(HttpMethod.POST, "/api/TransferManager/DragUpload/" + ws + "/" + ip, upload).getBody());
		assertTrue(up.path("success").asBoolean(), up.toString());

		// the WebDAV property marks the folder secret; the listing shows it, an unmarked file shows none
		JsonNode marked = JSON.readTree(call(HttpMethod.POST, "/api/TransferManager/fileClassified2",
				form("wiseServerId", ws, "filePath", "/" + ip + "/up", "classified", "SECRET_LEVEL")).getBody());
		assertEquals("修改文件密级成功", marked.path("msg").asText());
		// Requests use paths that start with /ip/, but the listed paths are relative to the VM
		// folder, for example /up/.
		JsonNode root = ops(ws, ip, "read", "/" + ip + "/", null, null, "/" + ip + "/");
		assertEquals("/up/", root.path("files").get(0).path("path").asText(), root.toString());
		assertEquals("秘密", root.path("files").get(0).path("classified").asText());
		JsonNode folder = ops(ws, ip, "read", "/" + ip + "/up/", null, null, "/" + ip + "/up/");
		assertEquals("a.txt", folder.path("files").get(0).path("name").asText(), folder.toString());
		assertEquals("", folder.path("files").get(0).path("classified").asText());

		// the database record follows the file when it moves
		JsonNode saved = JSON.readTree(call(HttpMethod.POST, "/api/TransferManager/fileClassified",
				form("userId", adminId, "filePath", "/" + ip + "/up/a.txt", "classified", "INNER_LEVEL")).getBody());
		assertTrue(saved.path("success").asBoolean());
		// Moving with name a.txt and newName b.txt inside /ip/up/ renames the file, and the
		// classification row's path must become /ip/up/b.txt.
		JsonNode moved = ops(ws, ip, "move", "/" + ip + "/up/", "a.txt", "b.txt");
		assertEquals("b.txt", moved.path("files").get(0).path("name").asText(), moved.toString());
		assertEquals("INNER_LEVEL", classifiedDb().queryForObject("select classifiedLevel from c_cloud_admin where path = ?",
				String.class, "/" + ip + "/up/b.txt"));

		// downloadInput is a JSON string naming the folder and the file with its size: 9 bytes,
		// the length of "to the vm".
		MultiValueMap<String, Object> download = form("downloadInput", JSON.writeValueAsString(Map.of("path", "/up/",
				"data", List.of(Map.of("path", "/up/b.txt", "name", "b.txt", "size", 9)))));
		ResponseEntity<byte[]> file = HTTP.postForEntity(url("/api/TransferManager/Download/" + ws + "/" + ip + "/" + adminId),
				download, byte[].class);
		assertArrayEquals("to the vm".getBytes(StandardCharsets.UTF_8), file.getBody());
	}

	@Test
	void deleteRulesAndRootClassification() throws Exception {
		String ws = NetDiskJobTest.fixtureServer().getId();
		String adminId = login("admin", "CHANGE_ME").path("id").asText();
		String ip = vm();
		NetDiskJobTest.davFolder("/webdav/" + ip + "/gone/");

		// Deleting / is refused with an error message. Deleting /ip/gone/ inside the VM folder
		// gives an empty error and leaves the VM folder with no files.
		assertEquals("无法删除根目录", ops(ws, ip, "delete", "/", null, null, "/").path("error").asText());
		assertEquals("", ops(ws, ip, "delete", "/" + ip + "/", null, null, "/" + ip + "/gone/").path("error").asText());
		assertEquals(0, ops(ws, ip, "read", "/" + ip + "/", null, null, "/" + ip + "/").path("files").size());

		// classifying the root stores it as the transfer root
		call(HttpMethod.POST, "/api/TransferManager/fileClassified", form("userId", adminId, "filePath", "/", "classified", "PUBLIC_LEVEL"));
		assertTrue(classifiedDb().queryForObject("select count(*) from c_cloud_admin where path = '/webdav/' and classifiedLevel = 'PUBLIC_LEVEL'",
				Integer.class) > 0);
	}
}

/*
 * Uploads files through the partner image and market picture endpoints, then fetches the returned
 * /api/storage address to check that the same bytes come back. The installer test writes files
 * straight into the storage folder named by SystemConfig. It then checks that the listing endpoint
 * maps each type folder to its installer and leaves hidden files out.
 */
package com.norvalio.main.jobs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvalio.main.ServiceTest;
import com.norvalio.main.setting.SystemConfig;
import com.norvalio.main.utils.SpringContextHelper;

/** Image uploads into the storage folder, served back at /api/storage/**, and the client installer list. */
class StorageJobTest extends ServiceTest {

	/**
	 * Sends a multipart form with a single part named file, built by NetDiskJobTest.filePart, and
	 * parses the JSON answer.
	 */
	private static JsonNode upload(String path, String name, String text) throws Exception {
		return JSON.readTree(call(HttpMethod.POST, path, NetDiskJobTest.filePart("file", name, text)).getBody());
	}

	@Test
	void uploadedImagesAreStoredAndServed() throws Exception {
		JsonNode partner = upload("/api/file/uploadImg", "logo.png", "partner logo");
		assertTrue(partner.path("success").asBoolean(), partner.toString());
		String address = partner.path("data").asText();
		// The stored name is a 36-character UUID form plus the original extension, so two uploads
		// of logo.png do not overwrite each other.
		assertTrue(address.matches("/api/storage/partner/[0-9a-f-]{36}\\.png"), address);
		assertArrayEquals("partner logo".getBytes(StandardCharsets.UTF_8), HTTP.getForObject(url(address), byte[].class));

		JsonNode market = upload("/api/market/uploadPicture", "model.jpg", "model picture");
		String picture = market.path("data").asText();
		assertTrue(picture.startsWith("/api/storage/market/") && picture.endsWith(".jpg"), picture);
		assertArrayEquals("model picture".getBytes(StandardCharsets.UTF_8), HTTP.getForObject(url(picture), byte[].class));

		// a name without extension keeps none; an empty file is refused
		assertTrue(upload("/api/file/uploadImg", "README", "x").path("data").asText().matches("/api/storage/partner/[0-9a-f-]{36}"));
		// An upload with an empty body is refused with success false and a fixed message text.
		JsonNode empty = upload("/api/file/uploadImg", "empty.png", "");
		assertFalse(empty.path("success").asBoolean());
		assertEquals("文件为空，上传失败", empty.path("msg").asText());
	}

	@Test
	void clientInstallersAreListedByType() throws Exception {
		// A random type folder keeps this run's entry apart from folders left by earlier runs.
		String type = "win-" + UUID.randomUUID().toString().substring(0, 8);
		File clients = new File(SpringContextHelper.getBean(SystemConfig.class).getStorage(), "client/3.0");
		File windows = new File(clients, type);
		windows.mkdirs();
		// The installer sits beside a hidden partial file in the same folder.
		Files.writeString(new File(windows, "setup.exe").toPath(), "installer");
		Files.writeString(new File(windows, ".setup.exe.part").toPath(), "hidden");
		// This plain file lies directly under client/3.0, not in a type folder, so it must not be
		// listed as a type.
		Files.writeString(new File(clients, "notes.txt").toPath(), "not a type folder");

		JsonNode files = JSON.readTree(call(HttpMethod.GET, "/api/file/getDownloadFiles", null).getBody()).path("data");
		String address = "/api/storage/client/3.0/" + type + "/setup.exe";
		// The listing is keyed by type folder name and holds the storage address of that folder's
		// installer. No .part name may appear in it.
		assertEquals(address, files.path(type).asText(), files.toString());
		assertFalse(files.toString().contains(".part"));
		assertEquals("installer", HTTP.getForObject(url(address), String.class));
	}
}

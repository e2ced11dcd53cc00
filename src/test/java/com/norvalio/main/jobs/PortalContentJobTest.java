/*
 * Checks the public portal endpoints against data written straight through the managers:
 * announcements filtered by user and expiry, publishing case and news pages from the editor
 * folders, documents, consultations, unique document paths and the workstation catalogue. A
 * class-wide random suffix S marks every title and file so other data on the same service is
 * ignored, and hasTitle scans a returned list for one of them. Tests that write editor files
 * remove them through cleanUp at the end.
 */
package com.norvalio.main.jobs;

import static com.norvalio.main.jobs.ClientLoginJobTest.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvalio.main.ServiceTest;
import com.norvalio.main.api.model.console.VirtualMachineModel;
import com.norvalio.main.api.model.protal.Announcement;
import com.norvalio.main.api.model.protal.AnnouncementUsers;
import com.norvalio.main.api.model.protal.Case;
import com.norvalio.main.api.model.protal.Documents;
import com.norvalio.main.api.model.protal.News;
import com.norvalio.main.module.console.VirtualMachineModelManager;
import com.norvalio.main.module.protal.AnnouncementManager;
import com.norvalio.main.module.protal.AnnouncementUsersManager;
import com.norvalio.main.module.protal.CaseManager;
import com.norvalio.main.module.protal.ConsultManager;
import com.norvalio.main.module.protal.DocumentsManager;
import com.norvalio.main.module.protal.NewsManager;
import com.norvalio.main.setting.SystemConfig;

/** Portal content and product catalogue. */
class PortalContentJobTest extends ServiceTest {

	/**
	 * Shared by all tests in the class, fixed once when the class loads.
	 */
	static final String S = UUID.randomUUID().toString().substring(0, 8);

	/**
	 * GET through ServiceTest.call with the given token, body parsed as JSON; tests pass null
	 * where no login is wanted.
	 */
	static JsonNode get(String path, String token) throws Exception {
		return JSON.readTree(call(token, HttpMethod.GET, path, null).getBody());
	}

	/**
	 * POSTs the body with the plain HTTP client and no token, parsing the reply as JSON.
	 */
	static JsonNode post(String path, Object body) throws Exception {
		return JSON.readTree(HTTP.postForObject(url(path), body, String.class));
	}

	/**
	 * Linear scan; a node without a title reads as an empty string and so never matches a real
	 * title.
	 */
	static boolean hasTitle(JsonNode list, String title) {
		for (JsonNode n : list) {
			if (title.equals(n.path("title").asText())) {
				return true;
			}
		}
		return false;
	}

	@Test
	void announcementsForTheLoggedInUser() throws Exception {
		ClientLoginJobTest.Fixture f = ClientLoginJobTest.fixture();
		// The atoken from login is what the by-expiry announcement endpoint reads the user from.
		String token = login(f.user.getUsername(), f.password).path("atoken").asText();
		AnnouncementManager announcements = bean(AnnouncementManager.class);
		Date future = new Date(System.currentTimeMillis() + 3600_000L);
		// Four announcements: all-S for everyone, mine-S and other-S restricted with a user mark
		// only on mine-S, and old-S for everyone but expired one second ago.
		announcements.saveOrUpdate(new Announcement("admin", "notice", "all-" + S, "d", future, new Date(), true, ""));
		Announcement mine = announcements.saveOrUpdate(new Announcement("admin", "notice", "mine-" + S, "d", future, new Date(), false, ""));
		bean(AnnouncementUsersManager.class).saveOrUpdate(new AnnouncementUsers(mine.getId(), f.user.getId(), false));
		announcements.saveOrUpdate(new Announcement("admin", "notice", "other-" + S, "d", future, new Date(), false, ""));
		announcements.saveOrUpdate(new Announcement("admin", "notice", "old-" + S, "d", new Date(System.currentTimeMillis() - 1000), new Date(), true, ""));

		JsonNode visible = get("/api/announcement/getAllAnnouncementsByExpTime", token).path("data");
		assertTrue(hasTitle(visible, "all-" + S));
		assertTrue(hasTitle(visible, "mine-" + S));
		assertFalse(hasTitle(visible, "other-" + S), "addressed to other users only");
		assertFalse(hasTitle(visible, "old-" + S), "expired");
		// Without a token the endpoint answers with code 500 in the body.
		assertEquals(500, get("/api/announcement/getAllAnnouncementsByExpTime", null).path("code").asInt());

		// The full list ignores user and expiry, and expireTime comes formatted to the minute as
		// yyyy-MM-dd HH:mm.
		JsonNode all = get("/api/announcement/getAllAnnouncements", null).path("data");
		assertTrue(hasTitle(all, "old-" + S) && hasTitle(all, "other-" + S));
		for (JsonNode n : all) {
			if (("old-" + S).equals(n.path("title").asText())) {
				assertTrue(n.path("expireTime").asText().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
			}
		}
	}

	@Test
	void publishCaseCopiesEditorPagesAndUploads() throws Exception {
		SystemConfig cfg = bean(SystemConfig.class);
		Case c = new Case();
		c.setTitle("case-" + S);
		c.setStatus("draft");
		c = bean(CaseManager.class).saveOrUpdate(c);
		// Editor pages sit in a folder named by the case id; a page and an image go there, one
		// file into the editor uploads, and a stale file into the public uploads.
		File page = new File(cfg.getEditorPages(), c.getId() + "/index.html");
		FileUtils.writeStringToFile(page, "<p>" + S + "</p>", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(cfg.getEditorPages(), c.getId() + "/img/a.png"), "png", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(cfg.getEditorUploads(), "up-" + S + ".png"), "up", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(cfg.getEditorPublicUploads(), "stale-" + S + ".png"), "old", StandardCharsets.UTF_8);

		// Publishing must copy the case's folder tree to the publish folder, replace the public
		// uploads with the editor uploads, and set the status to published, as checked below.
		assertEquals(200, get("/api/case/publish/" + c.getId(), null).path("code").asInt());
		File published = new File(cfg.getEditorPublish(), c.getId());
		assertEquals("<p>" + S + "</p>", Files.readString(new File(published, "index.html").toPath()));
		assertTrue(new File(published, "img/a.png").isFile());
		assertTrue(new File(cfg.getEditorPublicUploads(), "up-" + S + ".png").isFile(), "editor uploads published");
		assertFalse(new File(cfg.getEditorPublicUploads(), "stale-" + S + ".png").exists(), "old uploads replaced");
		assertEquals("published", bean(CaseManager.class).getById(c.getId()).getStatus());
		assertTrue(hasTitle(get("/api/case/getAllCases", null).path("data"), "case-" + S));
		// The upload files are named here because cleanUp itself deletes only the case's page and
		// publish folders.
		cleanUp(cfg, c.getId(), new File(cfg.getEditorUploads(), "up-" + S + ".png"), new File(cfg.getEditorPublicUploads(), "up-" + S + ".png"));
	}

	/** The editor folders lie in the working folder when the tests start the service without a home path. */
	static void cleanUp(SystemConfig cfg, String id, File... files) {
		FileUtils.deleteQuietly(new File(cfg.getEditorPages(), id));
		FileUtils.deleteQuietly(new File(cfg.getEditorPublish(), id));
		// Deletion is quiet, so files never made or already gone are skipped without error.
		for (File file : files) {
			FileUtils.deleteQuietly(file);
		}
	}

	@Test
	void publishNewsAndListIt() throws Exception {
		SystemConfig cfg = bean(SystemConfig.class);
		News n = new News();
		n.setTitle("news-" + S);
		n = bean(NewsManager.class).saveOrUpdate(n);
		// Only index.html is written; publish needs it in the editor folder to copy it.
		FileUtils.writeStringToFile(new File(cfg.getEditorPages(), n.getId() + "/index.html"), S, StandardCharsets.UTF_8);
		assertEquals(200, get("/api/news/publish/" + n.getId(), null).path("code").asInt());
		assertTrue(new File(cfg.getEditorPublish(), n.getId() + "/index.html").isFile());
		assertEquals("published", bean(NewsManager.class).getById(n.getId()).getStatus());
		assertTrue(hasTitle(get("/api/news/getAllNews", null).path("data"), "news-" + S));
		cleanUp(cfg, n.getId());
	}

	@Test
	void documentsAndConsultations() throws Exception {
		Documents doc = bean(DocumentsManager.class).saveOrUpdate(new Documents("admin", "guide", null, "doc-" + S, "d", "old", new Date(), "/"));
		// The save endpoint takes the new content in the body and stores it on the document with
		// that id.
		assertEquals(200, post("/api/documents/save/" + doc.getId(), Map.of("content", "new " + S)).path("code").asInt());
		assertEquals("new " + S, bean(DocumentsManager.class).getById(doc.getId()).getContent());
		boolean listed = false;
		for (JsonNode d : get("/api/documents/getAllDocuments", null).path("data")) {
			listed |= ("new " + S).equals(d.path("content").asText());
		}
		assertTrue(listed);

		// createTime 0 is sent, yet the check below needs a server-set time; asText("1970") also
		// yields 1970 when the field is missing, so an absent time fails too.
		JsonNode consult = post("/api/consultant/addConsultant", Map.of("question", "q-" + S, "scene", "cae", "contactuser", "Li",
				"phone", "123", "company", "ACME", "createTime", 0));
		assertNotNull(bean(ConsultManager.class).getById(consult.path("id").asText()));
		assertFalse(consult.path("createTime").asText("1970").startsWith("1970"), "creation time set by the server");
		// every field is required
		assertEquals(500, HTTP.postForEntity(url("/api/consultant/addConsultant"), Map.of("question", "q"), String.class).getStatusCodeValue());
	}

	@Test
	void documentPathStaysUniqueAfterADelete() throws Exception {
		String create = "mutation($d: DocumentsInput) { createDocuments(documents: $d) { id documentsPath } }";
		Map<String, Object> top = Map.of("d", Map.of("parentId", "0", "name", "top-" + S));
		// Two documents with the same name under parent 0, then the first is deleted and a third
		// made; its path must belong to exactly one document, so it may not repeat the path of the
		// second, which still exists.
		String first = graphql(create, top).path("createDocuments").path("id").asText();
		graphql(create, top);
		graphql("mutation($id: String) { deleteDocuments(documentsId: $id) { id } }", Map.of("id", first));
		String path = graphql(create, top).path("createDocuments").path("documentsPath").asText();
		assertEquals(1, bean(DocumentsManager.class).getByFilter("documentsPath#EQUAL#" + path).size(), path);
	}

	@Test
	void productCatalogueListsAvailableModels() throws Exception {
		VirtualMachineModelManager models = bean(VirtualMachineModelManager.class);
		// Two models with the same settings, one available and one not.
		for (boolean available : new boolean[]{true, false}) {
			VirtualMachineModel m = new VirtualMachineModel();
			m.setServerModel("ws-" + available + "-" + S);
			m.setServerType("workstation");
			m.setCpuCore(8);
			m.setAvaliable(available);
			models.saveOrUpdate(m);
		}
		JsonNode list = get("/api/product/workstations", null).path("data");
		boolean shown = false;
		for (JsonNode w : list) {
			// The unavailable model must never appear; the available one shows its cpu as the text
			// 8 and cad true.
			assertFalse(("ws-false-" + S).equals(w.path("model").asText()), "unavailable model listed");
			if (("ws-true-" + S).equals(w.path("model").asText())) {
				shown = true;
				assertEquals("8", w.path("cpu").asText());
				assertTrue(w.path("cad").asBoolean());
			}
		}
		assertTrue(shown);
		// Only checks that the licence list is non-empty; this test creates no licences.
		assertTrue(get("/api/product/applicenses", null).path("data").size() > 0);
	}
}

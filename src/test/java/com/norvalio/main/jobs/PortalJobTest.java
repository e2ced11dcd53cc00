/*
 * Checks that creating news and cases through GraphQL makes an index.html from the editor template
 * in a folder named by the id, and that deleting them removes that folder and the record.
 * Announcement creation is checked for per-user read marks: one unread mark per selected user,
 * none for an announcement to all users.
 */
package com.norvalio.main.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.norvalio.main.ServiceTest;
import com.norvalio.main.module.protal.AnnouncementUsersManager;
import com.norvalio.main.setting.SystemConfig;
import com.norvalio.main.utils.SpringContextHelper;

/** News, cases and announcements; news and case pages are made in the editor folder. */
class PortalJobTest extends ServiceTest {

	/**
	 * Random suffix for this class's titles, so filters ignore other data.
	 */
	private static final String S = UUID.randomUUID().toString().substring(0, 8);
	@Test
	void newsAndCasePagesLiveInTheEditorFolder() throws Exception {
		File pages = new File(SpringContextHelper.getBean(SystemConfig.class).getEditorPages());
		String newsId = graphql("mutation{ createNews(news:{ title:\"news-" + S + "\", category:\"c\", descri:\"d\" }){ id } }", null)
				.at("/createNews/id").asText();
		File page = new File(pages, newsId + "/index.html");
		assertTrue(page.isFile(), "news page from the editor template");
		assertEquals(1, graphql("{ news(filterStr:\"title#EQUAL#news-" + S + "\"){ id } }", null).get("news").size());
		graphql("mutation{ deleteNews(id:\"" + newsId + "\"){ id } }", null);
		// Delete removes the whole id folder, not just the page.
		assertFalse(new File(pages, newsId).exists());
		assertEquals(0, graphql("{ news(filterStr:\"id#EQUAL#" + newsId + "\"){ id } }", null).get("news").size());

		String caseId = graphql("mutation{ createCase(cases:{ title:\"case-" + S + "\" }){ id } }", null).at("/createCase/id").asText();
		assertTrue(new File(pages, caseId + "/index.html").isFile(), "case page from the editor template");
		graphql("mutation{ updateCase(cases:{ id:\"" + caseId + "\", status:\"draft\" }){ id } }", null);
		// Both conditions joined by _&_ must hold, so the title comes back only if the update set
		// the status to draft.
		assertEquals("case-" + S, graphql("{ cases(filterStr:\"status#EQUAL#draft_&_id#EQUAL#" + caseId + "\"){ title } }", null)
				.at("/cases/0/title").asText());
		graphql("mutation{ deleteCase(caseId:\"" + caseId + "\"){ id } }", null);
		assertFalse(new File(pages, caseId).exists());
	}

	@Test
	void announcementsMarkTheSelectedUsersOnly() throws Exception {
		// The admin user's id serves as the single selected user.
		String admin = graphql("{ getUserByUserName(username:\"admin\"){ data{ id } } }", null).at("/getUserByUserName/data/0/id").asText();
		AnnouncementUsersManager marks = SpringContextHelper.getBean(AnnouncementUsersManager.class);
		String selected = graphql("mutation{ createAnnouncement(announcement:{ title:\"sel-" + S + "\", descri:\"d\", allUsers:false, selectUsers:\""
				+ admin + "\", createTime:\"2024-01-02 10:00:00\" }){ id } }", null).at("/createAnnouncement/id").asText();
		// Exactly one unread mark, for the selected admin.
		assertEquals(1, marks.getByFilter("announcementId#EQUAL#" + selected + "_&_readFlag#EQUAL#false").size());
		// an announcement to everyone keeps no per-user marks
		String all = graphql("mutation{ createAnnouncement(announcement:{ title:\"all-" + S + "\", descri:\"d\", allUsers:true,"
				+ " createTime:\"2024-01-02 10:00:00\" }){ id } }", null).at("/createAnnouncement/id").asText();
		assertEquals(0, marks.getByFilter("announcementId#EQUAL#" + all).size());
		// The LIKE pattern %-S matches both sel-S and all-S, hence two.
		assertEquals(2, graphql("{ announcements(filterStr:\"title#LIKE#%-" + S + "\"){ id } }", null).get("announcements").size());
	}
}

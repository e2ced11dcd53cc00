/*
 * Checks through GraphQL that a user's download approvers are stored and read back, and that an
 * approver must hold at least that user's secret level. Two users are created in the group named
 * 公有云域, one at GENERAL_LEVEL and one at CORE_LEVEL. The higher one is set as the lower one's
 * approver and read back through three queries. The reverse assignment is then refused.
 */
package com.norvalio.main.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvalio.main.ServiceTest;

/** Download-approver mapping by secret level, download lists, data classifications. */
class DiskExploreJobTest extends ServiceTest {

	/**
	 * Random eight-character suffix shared by the whole class, so the usernames of one run differ
	 * from those of another.
	 */
	private static final String S = UUID.randomUUID().toString().substring(0, 8);

	/**
	 * Creates the user, then sets classifiedLevel in a second mutation and returns the new id;
	 * level is spliced in unquoted, so it must be an enum name such as GENERAL_LEVEL.
	 */
	private static String user(String groupId, String name, String level) throws Exception {
		String id = graphql("mutation{ createUser(newUser:{ username:\"" + name + "-" + S + "\", password:\"Passw0rd!\", groupId:\"" + groupId
				+ "\" }, roleIds:[], sendMail:false){ id } }", null).at("/createUser/id").asText();
		graphql("mutation{ updateUserInfo(newUser:{ id:\"" + id + "\", classifiedLevel:" + level + " }){ id } }", null);
		return id;
	}

	/**
	 * Returns the mutation's answer as text: "true" when accepted, otherwise the refusal message
	 * the test compares against.
	 */
	private static String setApprovers(String target, String type, String approver) throws Exception {
		return graphql("mutation{ updateDownloadApprover(userId:\"" + target + "\", type:\"" + type + "\", approverIds:[\"" + approver + "\"]) }",
				null).get("updateDownloadApprover").asText();
	}

	@Test
	void approversMustHoldAtLeastTheUsersSecretLevel() throws Exception {
		// Takes the first group named 公有云域, which must already exist.
		String groupId = graphql("{ groups(filterStr:\"name#EQUAL#公有云域\"){ id } }", null).at("/groups/0/id").asText();
		String staff = user(groupId, "staff", "GENERAL_LEVEL");
		String chief = user(groupId, "chief", "CORE_LEVEL");

		// A CORE_LEVEL approver for a GENERAL_LEVEL user is accepted.
		assertEquals("true", setApprovers(staff, "user", chief));
		JsonNode mapped = graphql("{ downloadApprovalMapping(userId:\"" + staff + "\"){ type approvedUserId approvedUserName } "
				+ "userById(id:\"" + staff + "\"){ downloadApprovalUsers{ approvedUserName } } downloadLists{ id } dataClassifieds{ id } }", null);
		assertEquals(chief, mapped.at("/downloadApprovalMapping/0/approvedUserId").asText());
		assertEquals("chief-" + S, mapped.at("/downloadApprovalMapping/0/approvedUserName").asText());
		assertEquals("chief-" + S, mapped.at("/userById/downloadApprovalUsers/0/approvedUserName").asText());

		// a lower level cannot approve, and the user's earlier approvers are gone
		assertEquals("无法设置比当前人员密级低的人员作为审批人", setApprovers(chief, "user", staff));
		// Zero mappings for the higher user after the refused call.
		assertEquals(0, graphql("{ downloadApprovalMapping(userId:\"" + chief + "\"){ id } }", null).get("downloadApprovalMapping").size());
	}
}

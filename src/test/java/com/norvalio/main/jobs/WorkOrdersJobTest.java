/*
 * Checks work orders and process definitions through GraphQL calls. messages reads a user's notice
 * texts. The work order test asserts on those texts after assigning the order, repeating the
 * assignment and adding a reply. The suffix S keeps the names of users, orders and processes
 * unique for each run.
 */
package com.norvalio.main.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvalio.main.ServiceTest;
import com.norvalio.main.center.message.TemplateLoader;
import com.norvalio.main.utils.SpringContextHelper;

/** Work orders with their replies and notices, and process definitions. */
class WorkOrdersJobTest extends ServiceTest {

	/**
	 * Created once per class load, so both tests in a run share one suffix.
	 */
	private static final String S = UUID.randomUUID().toString().substring(0, 8);

	/**
	 * Collects message texts in the order GraphQL returns them; duplicates are kept, which the
	 * single-assignment count relies on.
	 */
	private static List<String> messages(String userId) throws Exception {
		List<String> texts = new ArrayList<>();
		graphql("{ userById(id:\"" + userId + "\"){ messages{ message } } }", null).at("/userById/messages")
				.forEach(m -> texts.add(m.get("message").asText()));
		return texts;
	}

	@Test
	void workOrderIsAssignedAndAnswered() throws Exception {
		// the notice texts load 30 s after the start; load them now
		SpringContextHelper.getBean(TemplateLoader.class).run();
		// The solver is a new user with no roles in 公有云域, made fresh each run through S.
		String groupId = graphql("{ groups(filterStr:\"name#EQUAL#公有云域\"){ id } }", null).at("/groups/0/id").asText();
		String solver = graphql("mutation{ createUser(newUser:{ username:\"solver-" + S + "\", password:\"Passw0rd!\", groupId:\"" + groupId
				+ "\" }, roleIds:[], sendMail:false){ id } }", null).at("/createUser/id").asText();
		JsonNode created = graphql("mutation{ createWorkOrder(workorder:{ title:\"wo-" + S + "\", solver:\"\", cc:\"\", status:\"new\" }){ id num } }", null)
				.get("createWorkOrder");
		String id = created.get("id").asText();
		String num = created.get("num").asText();
		// The generated work order number must be exactly 17 digits.
		assertTrue(num.matches("\\d{17}"), num);

		// Setting the solver and the status assigned must send the solver one notice that names
		// the number.
		graphql("mutation{ updateWorkOrder(workorder:{ id:\"" + id + "\", num:\"" + num + "\", solver:\"" + solver + "\", cc:\"\", status:\"assigned\" }){ id } }", null);
		assertTrue(messages(solver).contains("工单 " + num + " 已指派给您，请及时处理。"));
		// the same solver again is not told twice
		graphql("mutation{ updateWorkOrder(workorder:{ id:\"" + id + "\", num:\"" + num + "\", solver:\"" + solver + "\", cc:\"\" }){ id } }", null);
		graphql("mutation{ createWorkorderDetail(workorderDetail:{ workorderId:\"" + id + "\", respondent:\"x\", message:\"hi\" }){ id } }", null);
		// After two updates that name the same solver there must be exactly one assignment notice,
		// plus a notice for the reply.
		List<String> told = messages(solver);
		assertEquals(1, told.stream().filter(m -> m.contains("已指派")).count());
		assertTrue(told.contains("工单 " + num + " 有新的回复。"));

		JsonNode wo = graphql("{ workorders(filterStr:\"id#EQUAL#" + id + "\"){ status solver } workorderDetails(filterStr:\"workorderId#EQUAL#" + id
				+ "\"){ message } }", null);
		// The status stays assigned even though the second update sent none.
		assertEquals("assigned", wo.at("/workorders/0/status").asText());
		assertEquals("hi", wo.at("/workorderDetails/0/message").asText());
	}

	@Test
	void processDefinitions() throws Exception {
		String id = graphql("mutation{ createProcess(process:{ name:\"p-" + S + "\", processType:\"order\", active:true }){ id } }", null)
				.at("/createProcess/id").asText();
		graphql("mutation{ updateProcess(process:{ id:\"" + id + "\", active:false }){ id } }", null);
		JsonNode found = null;
		for (JsonNode p : graphql("{ processes{ id name active } }", null).get("processes")) {
			if (id.equals(p.get("id").asText())) {
				found = p;
			}
		}
		assertEquals("p-" + S, found.get("name").asText());
		assertEquals(false, found.get("active").asBoolean());
		graphql("mutation{ deleteProcess(processId:\"" + id + "\"){ id } }", null);
		// After deletion no listed process may carry the id.
		graphql("{ processes{ id } }", null).get("processes").forEach(p -> assertTrue(!id.equals(p.get("id").asText())));
	}
}

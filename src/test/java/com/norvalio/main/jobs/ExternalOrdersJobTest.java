/*
 * Drives external orders and their business flows through GraphQL mutations and queries. A flow
 * created on an order in a given state lists its next events. Committing an event moves the state,
 * adds a deploy log, and updates the order's status and current flow. It also makes the committer
 * the service user when none was set. Other tests build lines, issues, order users, charges and
 * resource links on one order; they also cover deletion, trial accounts and a duty calendar
 * updated by date. Names carry the class suffix S, and the admin's id serves as sales user and
 * committer.
 */
package com.norvalio.main.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvalio.main.ServiceTest;

/** External orders, their parts, order users, charges, resource links, the business flow, trials, duty calendar. */
class ExternalOrdersJobTest extends ServiceTest {

	/**
	 * One suffix for the whole class, so names agree within a run and differ between runs.
	 */
	private static final String S = UUID.randomUUID().toString().substring(0, 8);

	/**
	 * Finds the built-in admin by username and returns the first match's id.
	 */
	private static String adminId() throws Exception {
		return graphql("{ getUserByUserName(username:\"admin\"){ data{ id } } }", null).at("/getUserByUserName/data/0/id").asText();
	}

	/**
	 * Creates a trial order for company acme-S with the given sales user id and returns its id;
	 * the code is generated by the service.
	 */
	private static String createOrder(String sales) throws Exception {
		return graphql("mutation($o: ExternalOrderInput){ createExternalOrder(externalOrder:$o){ id } }",
				Map.of("o", Map.of("company", "acme-" + S, "etype", "trial", "sales", sales))).at("/createExternalOrder/id").asText();
	}

	/**
	 * Commits one event with message "to <event>" and returns state, log, committer name and the
	 * flow's deploy logs.
	 */
	private static JsonNode commit(String flowId, String userId, String event) throws Exception {
		return graphql("mutation($c: CommitFlowStateInput){ commitBusinessFlow(commit:$c){ state log username deployLogs{ preState postState } } }",
				Map.of("c", Map.of("flowId", flowId, "userId", userId, "message", "to " + event, "event", event))).get("commitBusinessFlow");
	}

	@Test
	void orderFlowMovesThroughTheStateMachine() throws Exception {
		String admin = adminId();
		String orderId = createOrder(admin);
		JsonNode flow = graphql("mutation($f: BusinessFlowInput){ createBusinessFlow(flow:$f){ id nextStates{ event } } }",
				Map.of("f", Map.of("externalOrderId", orderId, "name", "flow-" + S, "state", "OPERATIONING", "reqType", "TRIAL_REQ")))
				.get("createBusinessFlow");
		// A TRIAL_REQ flow starting in OPERATIONING offers four next events.
		assertEquals(4, flow.get("nextStates").size());
		String flowId = flow.get("id").asText();

		// OPERATION_2_CONFIG moves OPERATIONING to CONFIGING; log is the commit message and
		// username is looked up from the user id.
		JsonNode moved = commit(flowId, admin, "OPERATION_2_CONFIG");
		assertEquals("CONFIGING", moved.get("state").asText());
		assertEquals("to OPERATION_2_CONFIG", moved.get("log").asText());
		assertEquals("admin", moved.get("username").asText());
		// The first deploy log keeps the state before the move.
		assertEquals("OPERATIONING", moved.at("/deployLogs/0/preState").asText());
		JsonNode order = graphql("{ externalOrders(filterStr:\"id#EQUAL#" + orderId + "\"){ status serviceUser{ id } currentFlow{ id } } }", null)
				.at("/externalOrders/0");
		assertEquals("CONFIGING", order.get("status").asText());
		// the committer becomes the order's service user when it had none
		assertEquals(admin, order.at("/serviceUser/id").asText());
		assertEquals(flowId, order.at("/currentFlow/id").asText());

		// an event the current state does not list is not taken
		assertEquals("CONFIGING", commit(flowId, admin, "DEPLOY_2_CLOSE").get("state").asText());
		JsonNode back = commit(flowId, admin, "CONFIG_2_OPERATION");
		assertEquals("OPERATIONING", back.get("state").asText());
		// Two taken moves give two logs; the refused DEPLOY_2_CLOSE added none.
		assertEquals(2, back.get("deployLogs").size());

		// no deployer on the flow and no 运维经理 user: the deploy step is still taken, with nobody to tell
		commit(flowId, admin, "OPERATION_2_DEPLOY");
		assertEquals("DEPLOYING", graphql("{ externalOrders(filterStr:\"id#EQUAL#" + orderId + "\"){ status } }", null)
				.at("/externalOrders/0/status").asText());
	}

	@Test
	void orderWithoutSalesStillMoves() throws Exception {
		String admin = adminId();
		// Unlike createOrder, no sales field is sent.
		String orderId = graphql("mutation($o: ExternalOrderInput){ createExternalOrder(externalOrder:$o){ id } }",
				Map.of("o", Map.of("company", "nosales-" + S, "etype", "trial"))).at("/createExternalOrder/id").asText();
		String flowId = graphql("mutation($f: BusinessFlowInput){ createBusinessFlow(flow:$f){ id } }",
				Map.of("f", Map.of("externalOrderId", orderId, "name", "nosales-" + S, "state", "OPERATIONING", "reqType", "TRIAL_REQ")))
				.at("/createBusinessFlow/id").asText();
		// The status still follows the flow when the order has no sales user.
		commit(flowId, admin, "OPERATION_2_CONFIG");
		assertEquals("CONFIGING", graphql("{ externalOrders(filterStr:\"id#EQUAL#" + orderId + "\"){ status } }", null)
				.at("/externalOrders/0/status").asText());
	}

	@Test
	void deployStepTellsTheDeployer() throws Exception {
		String admin = adminId();
		String groupId = graphql("{ groups(filterStr:\"name#EQUAL#公有云域\"){ id } }", null).at("/groups/0/id").asText();
		String deployer = graphql("mutation{ createUser(newUser:{ username:\"deployer-" + S + "\", password:\"Passw0rd!\", groupId:\"" + groupId
				+ "\" }, roleIds:[], sendMail:false){ id } }", null).at("/createUser/id").asText();
		// A FORMAL_REQ flow that starts in DEPLOYING with the new user as deployer.
		String flowId = graphql("mutation($f: BusinessFlowInput){ createBusinessFlow(flow:$f){ id } }",
				Map.of("f", Map.of("externalOrderId", createOrder(admin), "name", "deploy-" + S, "state", "DEPLOYING", "reqType", "FORMAL_REQ",
						"deployer", deployer))).at("/createBusinessFlow/id").asText();
		assertEquals("DEPLOYING", commit(flowId, admin, "DEPLOY_2_ASYNC").get("state").asText());
		// Each DEPLOY_2_ASYNC commit sends the deployer one message: 1 now, 2 after the second
		// commit.
		assertEquals(1, graphql("{ userById(id:\"" + deployer + "\"){ messages{ id } } }", null).at("/userById/messages").size());
		// a server id that does not exist is skipped: the step answers and the deployer is told again
		assertEquals("DEPLOYING", graphql("mutation($c: CommitFlowStateInput){ commitBusinessFlow(commit:$c){ state } }",
				Map.of("c", Map.of("flowId", flowId, "userId", admin, "message", "sync", "event", "DEPLOY_2_ASYNC", "extra", "missing-" + S)))
				.at("/commitBusinessFlow/state").asText());
		assertEquals(2, graphql("{ userById(id:\"" + deployer + "\"){ messages{ id } } }", null).at("/userById/messages").size());
	}

	@Test
	void orderPartsUsersChargesAndResourceLinks() throws Exception {
		String admin = adminId();
		// Order codes start with EO- and today's date as yyyyMMdd.
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		String first = createOrder(admin);
		String second = createOrder(admin);
		JsonNode codes = graphql("{ externalOrders(filterStr:\"id#IN#" + first + "," + second + "\"){ id code } }", null).get("externalOrders");
		assertTrue(codes.get(0).get("code").asText().startsWith("EO-" + today));
		// Two orders made on the same day still get distinct codes.
		assertNotEquals(codes.get(0).get("code").asText(), codes.get(1).get("code").asText());

		// counts 2 is the target the deployed resources are measured against: one linked gives
		// 部分部署, two give 部署完成.
		String orderAppId = graphql("mutation($a: OrderAppInput){ createExternalOrderApp(externalOrderApp:$a){ id } }",
				Map.of("a", Map.of("externalOrderId", first, "appId", "app-" + S, "counts", 2))).at("/createExternalOrderApp/id").asText();
		graphql("mutation($i: ExternalOrderIssueInput){ createExternalOrderIssue(externalOrderIssue:$i){ id } }",
				Map.of("i", Map.of("externalOrderId", first, "issueType", "bug", "handType", "NEW")));
		// The order user points at the admin account through userId.
		String orderUserId = graphql("mutation($u: OrderUserInput){ createOrderUser(orderUser:$u){ id } }",
				Map.of("u", Map.of("externalOrderId", first, "username", "ou-" + S, "userId", admin))).at("/createOrderUser/id").asText();
		// resourceId links the order user to the order line.
		graphql("mutation($r: OrderUserAppInput){ createOrderUserApp(orderUserApp:$r){ id } }",
				Map.of("r", Map.of("orderUserId", orderUserId, "resourceId", orderAppId)));
		// A 30.0 charge on the first order; its detail targets the order user, which is how
		// chargeDetail shows under orderUsers.
		String chargeId = graphql("mutation($c: OrderChargeInput){ createOrderCharge(orderCharge:$c){ id } }",
				Map.of("c", Map.of("externalOrderId", first, "money", 30.0, "chargeDate", "2024-01-02"))).at("/createOrderCharge/id").asText();
		graphql("mutation($d: OrderChargeDetailInput){ createOrderChargeDetail(orderChargeDetail:$d){ id } }",
				Map.of("d", Map.of("orderChargeId", chargeId, "targetId", orderUserId, "money", 30.0)));

		// linking resources counts the deployed ones of the order line
		graphql("mutation{ connectOrderApp(userAppId:\"ua1-" + S + "\", orderAppId:\"" + orderAppId + "\"){ id } }", null);
		// One of two linked: 部分部署.
		assertEquals("部分部署", graphql("{ externalOrderApps(filterStr:\"id#EQUAL#" + orderAppId + "\"){ status } }", null)
				.at("/externalOrderApps/0/status").asText());
		// A second distinct resource brings deploy to 2.
		graphql("mutation{ connectOrderApp(userAppId:\"ua2-" + S + "\", orderAppId:\"" + orderAppId + "\"){ id } }", null);
		// a resource already linked is moved, not counted twice
		JsonNode linked = graphql("mutation{ connectOrderApp(userAppId:\"ua2-" + S + "\", orderAppId:\"" + orderAppId + "\"){ id } }", null);
		// Relinking ua2 answers with the order's id, not the line's.
		assertEquals(first, linked.at("/connectOrderApp/id").asText());

		JsonNode order = graphql("{ externalOrders(filterStr:\"id#EQUAL#" + first + "\"){ salesUser{ username } orderIssues{ handType } "
				+ "orderApps{ deploy status } orderUsers{ username orderUserApps{ orderApps{ id } } chargeDetail{ money } } } }", null)
				.at("/externalOrders/0");
		assertEquals("admin", order.at("/salesUser/username").asText());
		assertEquals("NEW", order.at("/orderIssues/0/handType").asText());
		// deploy is still 2 after the repeated link, so status reads 部署完成.
		assertEquals(2, order.at("/orderApps/0/deploy").asInt());
		assertEquals("部署完成", order.at("/orderApps/0/status").asText());
		// orderApps under an order user app is one object, not a list.
		assertEquals(orderAppId, order.at("/orderUsers/0/orderUserApps/0/orderApps/id").asText());
		assertEquals(30.0, order.at("/orderUsers/0/chargeDetail/0/money").asDouble());

		// deleting the order takes its lines with it
		graphql("mutation{ deleteExternalOrder(externalOrderId:\"" + first + "\"){ id } }", null);
		// No lines remain for the deleted order's id.
		assertEquals(0, graphql("{ externalOrderApps(filterStr:\"externalOrderId#EQUAL#" + first + "\"){ id } }", null)
				.get("externalOrderApps").size());
	}

	@Test
	void trialAccountAndDutyCalendar() throws Exception {
		String groupId = graphql("{ groups(filterStr:\"name#EQUAL#公有云域\"){ id } }", null).at("/groups/0/id").asText();
		// trailRequestId "none" with empty groupname and salesId; the account goes into the group
		// given by id.
		String trial = "mutation{ createTrailAccount(trailRequestId:\"none\", groupid:\"" + groupId + "\", groupname:\"\", mail:\"t-" + S
				+ "@example.com\", salesId:\"\", username:\"trial-" + S + "\", password:\"Passw0rd!\"){ id } }";
		graphql(trial, null);
		JsonNode user = graphql("{ getUserByUserName(username:\"trial-" + S + "\"){ total data{ groupId roles{ name } } } }", null)
				.get("getUserByUserName");
		assertEquals(groupId, user.at("/data/0/groupId").asText());
		// The new account's first role is 公有云成员.
		assertEquals("公有云成员", user.at("/data/0/roles/0/name").asText());
		// the same name again makes no second account
		graphql(trial, null);
		// total stays 1 after the second identical call.
		assertEquals(1, graphql("{ getUserByUserName(username:\"trial-" + S + "\"){ total } }", null).at("/getUserByUserName/total").asInt());

		// Builds 2031-<month>-<S>: the month comes from S's hash and the day part is S itself, so
		// the text differs from run to run.
		String date = "2031-" + (1 + Math.abs(S.hashCode()) % 12) + "-" + S;
		String id = graphql("mutation{ createDutyCalendar(dutyCalendar:{ userId:\"u1\", alias:\"A\", date:\"" + date + "\" }){ id } }", null)
				.at("/createDutyCalendar/id").asText();
		// an update names the day, not the row: that day's entry gets the new person
		JsonNode updated = graphql("mutation{ updateDutyCalendar(dutyCalendar:{ userId:\"u2\", alias:\"B\", date:\"" + date + "\" }){ id alias } }", null)
				.get("updateDutyCalendar");
		assertEquals(id, updated.get("id").asText());
		assertEquals("B", updated.get("alias").asText());
		// Still one row for that date, so the update did not add another.
		assertEquals(1, graphql("{ dutyCalendars(filterStr:\"date#EQUAL#" + date + "\"){ id } }", null).get("dutyCalendars").size());
	}
}

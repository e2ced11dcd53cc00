/*
 * Checks how points accounts move under approved and declined charges and under cards that succeed
 * and are then refused, reading balances through pointsByUser and bills through pointsbills by
 * account. Each test uses its own unique account id, so balances start from nothing.
 */
package com.norvalio.main.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvalio.main.ServiceTest;

/** Points and cards. */
class PointsJobTest extends ServiceTest {

	/**
	 * Balance of the account; if the path is absent, path yields a missing node and asDouble gives
	 * 0.0.
	 */
	static double points(String target) throws Exception {
		return graphql("query($u:String){ pointsByUser(userid:$u){ points } }", Map.of("u", target)).path("pointsByUser").path("points").asDouble();
	}

	/**
	 * Creates a charge in WAITING state, checks its code is PC- followed by twelve digits, then
	 * approves or declines it with decision and checks the returned state equals that decision.
	 */
	static void charge(String target, double point, String type, String decision) throws Exception {
		JsonNode c = graphql("mutation($c:PointsChargeInput){ createPointsCharge(pointsCharge:$c){ id code approveType } }",
				Map.of("c", Map.of("targetId", target, "point", point, "chargeType", type, "approveType", "WAITING"))).path("createPointsCharge");
		assertTrue(c.path("code").asText().matches("PC-\\d{12}"), c.toString());
		assertEquals(decision, graphql("mutation($c:String,$t:ApproveType){ approvePointsCharge(pointsChargeId:$c, approveType:$t){ approveType } }",
				Map.of("c", c.path("id").asText(), "t", decision)).path("approvePointsCharge").path("approveType").asText());
	}

	@Test
	void approvedPointsChargesMoveTheAccount() throws Exception {
		String t = "pts-" + AccountsJobTest.unique();
		charge(t, 40, "SPEND", "APPROVED"); // the first approved spend opens the account below zero
		assertEquals(-40.0, points(t));
		// Creating an account with 100 for a target already at -40 leaves 60, so the create adds
		// to the open balance instead of replacing it.
		graphql("mutation($a:AccountPointsInput){ createAccountPoints(accountPoints:$a){ id } }", Map.of("a", Map.of("targetId", t, "points", 100)));
		assertEquals(60.0, points(t));
		// Trace: 60 - 30 = 30, then + 5 = 35, and the declined 1000 leaves 35.
		charge(t, 30, "SPEND", "APPROVED");
		charge(t, 5, "INCOME", "APPROVED");
		charge(t, 1000, "INCOME", "DECLINE");
		assertEquals(35.0, points(t));
		// updateAccountPoints with 10 returns 25 from 35, so it deducts the given amount.
		assertEquals(25.0, graphql("mutation($a:String){ updateAccountPoints(accountId:$a, points:10){ points } }", Map.of("a", t)).path("updateAccountPoints").path("points").asDouble());
		JsonNode bills = graphql("query($f:String){ pointsbills(filterStr:$f){ points descri } }", Map.of("f", "account#EQUAL#" + t)).path("pointsbills");
		// Three bills for the account, two of them carrying the description text checked below.
		assertEquals(3, bills.size());
		assertEquals(2, bills.findValuesAsText("descri").stream().filter("操作手动扣除"::equals).count());
	}

	@Test
	void aRefusedCardGivesThePointsBack() throws Exception {
		String t = "pts-" + AccountsJobTest.unique();
		// Start at 50; the points record of 20 tied to an external order and the card built on it
		// leave the balance alone, which still reads 50 after the card turns SUCCESS.
		graphql("mutation($a:AccountPointsInput){ createAccountPoints(accountPoints:$a){ id } }", Map.of("a", Map.of("targetId", t, "points", 50)));
		JsonNode order = graphql("mutation($e:ExternalOrderInput){ createExternalOrder(externalOrder:$e){ id code } }", Map.of("e", Map.of("company", "co" + t)))
				.path("createExternalOrder");
		String pid = graphql("mutation($p:[PointsInput]){ createPoints(points:$p){ id } }", Map.of("p", List.of(Map.of("points", 20, "account", t,
				"orderId", order.path("id").asText(), "descri", "taken"))))
				.path("createPoints").path(0).path("id").asText();
		String card = graphql("mutation($c:CardInput){ createCard(card:$c){ id } }", Map.of("c", Map.of("status", "NEW", "account", t, "pointsId", pid, "money", 20)))
				.path("createCard").path("id").asText();
		graphql("mutation($c:CardInput){ updateCard(card:$c){ id } }", Map.of("c", Map.of("id", card, "status", "SUCCESS", "pointsId", pid)));
		assertEquals(50.0, points(t));
		// Refusing the card gives the 20 points back, 50 + 20 = 70, and adds a second bill.
		assertEquals("REFUSE", graphql("mutation($c:CardInput){ updateCard(card:$c){ status } }",
				Map.of("c", Map.of("id", card, "status", "REFUSE", "pointsId", pid, "reason", "no"))).path("updateCard").path("status").asText());
		assertEquals(70.0, points(t));
		JsonNode bills = graphql("query($f:String){ pointsbills(filterStr:$f){ id points descri remark orderPointsCard{ id } } }", Map.of("f", "account#EQUAL#" + t)).path("pointsbills");
		assertEquals(2, bills.size());
		// The original points record must link to the card; the other bill is the refund, whose
		// description embeds the order code and whose remark is the refusal reason.
		for (JsonNode b : bills) {
			if (b.path("id").asText().equals(pid)) {
				assertEquals(card, b.path("orderPointsCard").path("id").asText());
			} else {
				assertEquals("订单" + order.path("code").asText() + "积分提取失败，返回积分！", b.path("descri").asText());
				assertEquals("no", b.path("remark").asText());
			}
		}
	}
}

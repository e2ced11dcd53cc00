package com.norvalio.main.jobs;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvalio.main.ServiceTest;

class PointsJobTest extends ServiceTest {

	static JsonNode p(String q, Map<String, Object> v) throws Exception {
		JsonNode a = graphqlAnswer(q, v);
		System.out.println("ANSWER " + q.substring(0, Math.min(70, q.length())) + " => " + a);
		return a.path("data");
	}

	@Test
	void explore() throws Exception {
		String s = UUID.randomUUID().toString().substring(0, 8);
		String t = "t" + s;
		p("mutation($a:AccountPointsInput){ createAccountPoints(accountPoints:$a){ id points targetId } }", Map.of("a", Map.of("targetId", t, "points", 100)));
		String pc = p("mutation($c:PointsChargeInput){ createPointsCharge(pointsCharge:$c){ id code point approveType } }", Map.of("c", Map.of("targetId", t, "point", 30, "chargeType", "SPEND", "approveType", "WAITING"))).path("createPointsCharge").path("id").asText();
		p("mutation($c:String){ approvePointsCharge(pointsChargeId:$c, approveType:APPROVED){ id approveType } }", Map.of("c", pc));
		p("query($u:String){ pointsByUser(userid:$u){ id points } }", Map.of("u", t));
		p("mutation($a:String){ updateAccountPoints(accountId:$a, points:5){ id points } }", Map.of("a", t));
		JsonNode pts = p("mutation($p:[PointsInput]){ createPoints(points:$p){ id points account } }", Map.of("p", List.of(Map.of("points", 20, "account", t, "descri", "x"))));
		String eo = p("mutation($e:ExternalOrderInput){ createExternalOrder(externalOrder:$e){ id code } }", Map.of("e", Map.of("company", "co" + s))).path("createExternalOrder").path("id").asText();
		String pid = pts.path("createPoints").path(0).path("id").asText();
		p("mutation($p:PointsInput){ updatePoints(points:$p){ id orderId } }", Map.of("p", Map.of("id", pid, "orderId", eo)));
		String card = p("mutation($c:CardInput){ createCard(card:$c){ id status } }", Map.of("c", Map.of("status", "NEW", "account", t, "pointsId", pid, "money", 20))).path("createCard").path("id").asText();
		p("mutation($c:CardInput){ updateCard(card:$c){ id status reason } }", Map.of("c", Map.of("id", card, "status", "REFUSE", "pointsId", pid, "reason", "no")));
		p("query($f:String,$g:String){ accountpoints(filterStr:$f){ id points } pointsbills(filterStr:$g){ id points descri orderPointsCard{ id status } } cards(filterStr:$g){ id status } }", Map.of("f", "targetId#EQUAL#" + t, "g", "account#EQUAL#" + t));
	}
}

package com.norvalio.main.jobs;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvalio.main.ServiceTest;

class CombosJobTest extends ServiceTest {

	static JsonNode p(String q, Map<String, Object> v) throws Exception {
		JsonNode a = graphqlAnswer(q, v);
		System.out.println("ANSWER " + q.substring(0, Math.min(70, q.length())) + " => " + a);
		return a.path("data");
	}

	@Test
	void explore() throws Exception {
		String s = UUID.randomUUID().toString().substring(0, 8);
		String cid = p("mutation($c:ComboInput){ createCombo(combo:$c){ id name } }", Map.of("c", Map.of("name", "combo" + s, "userCount", 2))).path("createCombo").path("id").asText();
		p("mutation($c:ComboChargeInput){ createComboCharge(comboCharge:$c){ id money billType } }", Map.of("c", Map.of("comboId", cid, "money", 100, "billType", "single")));
		p("mutation($c:ComboInput,$a:[ComboAppInput],$v:[ComboVmInput],$b:[ComboBindInput],$l:[ComboLocalDiskInput]){ updateCombo(combo:$c, comboPhysicsServerModels:[], comboApps:$a, comboDisks:[], comboLinks:[], comboOptimizes:[], comboVms:$v, comboBinds:$b, comboLocalDisks:$l){ id name descri comboApps{ id appId counts } comboVms{ id templateId } comboBinds{ id parentResourceId } comboLocalDisks{ id parentResourceId } comboCharge{ id money } } }",
				Map.of("c", Map.of("id", cid, "descri", "d"), "a", List.of(Map.of("appId", "app" + s, "counts", 3, "month", 1, "billType", "month")),
						"v", List.of(Map.of("id", "tmp1", "templateId", "t" + s, "counts", 1, "month", 1)),
						"b", List.of(Map.of("parentResourceId", "tmp1", "bindId", "b" + s, "counts", 1)),
						"l", List.of(Map.of("parentResourceId", "tmp1", "diskId", "ld" + s, "counts", 1))));
		p("query($f:String){ combos(filterStr:$f){ id comboApps{ id } comboVms{ id } comboBinds{ id } comboLocalDisks{ id } } comboApps(filterStr:$f){ id } comboVms(filterStr:$f){ id } }", Map.of("f", "comboId#EQUAL#" + cid));
		String eo = p("mutation($e:ExternalOrderInput){ createExternalOrder(externalOrder:$e){ id code } }", Map.of("e", Map.of("company", "co" + s))).path("createExternalOrder").path("id").asText();
		p("mutation($o:String,$c:String){ createComboAsOrder(userCounts:2, orderId:$o, comboId:$c){ id code } }", Map.of("o", eo, "c", cid));
		p("query($f:String){ orderUsers(filterStr:$f){ id username } externalOrderApps(filterStr:$f){ id appId counts } orderCharges(filterStr:$f){ id money billType } externalOrderVms(filterStr:$f){ id } }", Map.of("f", "externalOrderId#EQUAL#" + eo));
		p("query($f:String){ orderUserApps(filterStr:$f){ id orderUserId resourceId } }", null);
		p("mutation($c:String){ deleteCombo(comboId:$c){ id } }", Map.of("c", cid));
	}
}

/*
 * Drives the combo GraphQL API end to end. combo() creates a combo for 2 users and attaches one
 * charge. UPDATE sets its resources, and takeAsOrder turns it into an external order for a
 * company, reading back the order's users, apps, VMs and charges in one query. details() lists the
 * per-target lines of the order's first charge. The two tests contrast a "single" charge, split
 * across the order's users, with a "global" one billed once to the company.
 */
package com.norvalio.main.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvalio.main.ServiceTest;

/** Combos, combo charges and resources; a combo taken as an external order. */
class CombosJobTest extends ServiceTest {

	/**
	 * Passes empty lists for physics server models, disks, links and optimizes, and takes apps,
	 * VMs, binds and local disks from variables. The selection returns the resources and the
	 * charge amount, so one call both updates and verifies.
	 */
	static final String UPDATE = "mutation($c:ComboInput,$a:[ComboAppInput],$v:[ComboVmInput],$b:[ComboBindInput],$l:[ComboLocalDiskInput]){ updateCombo(combo:$c,"
			+ " comboPhysicsServerModels:[], comboApps:$a, comboDisks:[], comboLinks:[], comboOptimizes:[], comboVms:$v, comboBinds:$b, comboLocalDisks:$l){"
			+ " id name descri comboApps{ appId counts } comboVms{ id templateId } comboBinds{ bindId parentResourceId } comboLocalDisks{ diskId parentResourceId } comboCharge{ money } } }";

	/**
	 * Returns the new combo's id; the charge is then created against that id with the given bill
	 * type and amount.
	 */
	static String combo(String s, String billType, double money) throws Exception {
		String id = graphql("mutation($c:ComboInput){ createCombo(combo:$c){ id } }", Map.of("c", Map.of("name", "combo" + s, "userCount", 2)))
				.path("createCombo").path("id").asText();
		graphql("mutation($c:ComboChargeInput){ createComboCharge(comboCharge:$c){ id } }", Map.of("c", Map.of("comboId", id, "money", money, "billType", billType)));
		return id;
	}

	/**
	 * Users, apps, VMs and charges are all filtered by externalOrderId, so one query reads back
	 * everything the conversion produced.
	 */
	static JsonNode takeAsOrder(String combo, String company, int users) throws Exception {
		String order = graphql("mutation($e:ExternalOrderInput){ createExternalOrder(externalOrder:$e){ id } }", Map.of("e", Map.of("company", company)))
				.path("createExternalOrder").path("id").asText();
		graphql("mutation($o:String,$c:String,$n:Int){ createComboAsOrder(userCounts:$n, orderId:$o, comboId:$c){ id } }", Map.of("o", order, "c", combo, "n", users));
		return graphql("query($f:String){ orderUsers(filterStr:$f){ id username } externalOrderApps(filterStr:$f){ id appId counts status } externalOrderVms(filterStr:$f){ id }"
				+ " orderCharges(filterStr:$f){ id money billType } }", Map.of("f", "externalOrderId#EQUAL#" + order));
	}

	/**
	 * Reads only the order's first charge, which is enough because each combo here has a single
	 * charge.
	 */
	static JsonNode details(JsonNode order) throws Exception {
		return graphql("query($f:String){ orderChargeDetails(filterStr:$f){ targetId targetName money } }",
				Map.of("f", "orderChargeId#EQUAL#" + order.path("orderCharges").path(0).path("id").asText())).path("orderChargeDetails");
	}

	@Test
	void comboResourcesAreReplacedAndTakenAsAnOrder() throws Exception {
		// The unique suffix keeps combo, app and company names apart between runs.
		String s = AccountsJobTest.unique(), id = combo(s, "single", 100);
		// binds and local disks name their parent VM by the id it has in the request
		JsonNode c = graphql(UPDATE, Map.of("c", Map.of("id", id, "descri", "d"),
				"a", List.of(Map.of("appId", "app" + s, "counts", 3, "month", 1, "billType", "month")),
				"v", List.of(Map.of("id", "vm-1", "templateId", "t" + s, "counts", 1, "month", 1)),
				"b", List.of(Map.of("parentResourceId", "vm-1", "bindId", "b" + s, "counts", 1), Map.of("parentResourceId", "other", "bindId", "x", "counts", 1)),
				"l", List.of(Map.of("parentResourceId", "vm-1", "diskId", "ld" + s, "counts", 1)))).path("updateCombo");
		assertEquals("combo" + s, c.path("name").asText());
		assertEquals("d", c.path("descri").asText());
		assertEquals(100.0, c.path("comboCharge").path("money").asDouble());
		String vm = c.path("comboVms").path(0).path("id").asText();
		// Only one bind is kept: the one whose parentResourceId "other" names no VM in the request
		// is left out.
		assertEquals(1, c.path("comboBinds").size());
		// The kept bind and the local disk point at the VM's saved id, not at the request id
		// "vm-1".
		assertEquals(vm, c.path("comboBinds").path(0).path("parentResourceId").asText());
		assertEquals(vm, c.path("comboLocalDisks").path(0).path("parentResourceId").asText());
		// a second update replaces the apps instead of adding to them
		JsonNode again = graphql(UPDATE, Map.of("c", Map.of("id", id), "a", List.of(Map.of("appId", "app2" + s, "counts", 2, "month", 1)),
				"v", List.of(), "b", List.of(), "l", List.of())).path("updateCombo");
		assertEquals(1, again.path("comboApps").size());
		assertEquals("app2" + s, again.path("comboApps").path(0).path("appId").asText());
		// An empty VM list leaves the combo with no VMs.
		assertTrue(again.path("comboVms").isEmpty());

		JsonNode order = takeAsOrder(id, "co" + s, 2);
		// Requesting 2 users gives the order exactly two users.
		assertEquals(2, order.path("orderUsers").size());
		// The app keeps the combo's counts and starts with the status "未部署" (not deployed).
		assertEquals(List.of("app2" + s, 2, "未部署"), List.of(order.path("externalOrderApps").path(0).path("appId").asText(),
				order.path("externalOrderApps").path(0).path("counts").asInt(), order.path("externalOrderApps").path(0).path("status").asText()));
		assertEquals("single", order.path("orderCharges").path(0).path("billType").asText());
		JsonNode perUser = details(order);
		assertEquals(2, perUser.size());
		// The "single" charge of 100 is split over the 2 users, giving 50 each.
		perUser.forEach(d -> assertEquals(50.0, d.path("money").asDouble()));
		String appUser = graphql("query($f:String){ orderUserApps(filterStr:$f){ orderUserId } }",
				Map.of("f", "resourceId#EQUAL#" + order.path("externalOrderApps").path(0).path("id").asText())).path("orderUserApps").path(0).path("orderUserId").asText();
		// The order's app resource is assigned to one of the order's own users.
		assertTrue(order.path("orderUsers").findValuesAsText("id").contains(appUser));

		graphql("mutation($c:String){ deleteCombo(comboId:$c){ id } }", Map.of("c", id));
		JsonNode gone = graphql("query($f:String,$g:String){ combos(filterStr:$g){ id } comboApps(filterStr:$f){ id } }", Map.of("f", "comboId#EQUAL#" + id, "g", "id#EQUAL#" + id));
		// Deleting the combo removes both the combo and its apps.
		assertTrue(gone.path("combos").isEmpty() && gone.path("comboApps").isEmpty(), gone.toString());
	}

	@Test
	void aGlobalComboChargeIsBilledToTheCompanyOnce() throws Exception {
		String s = AccountsJobTest.unique();
		// A "global" charge of 90 on an order with 3 users.
		JsonNode order = takeAsOrder(combo(s, "global", 90), "co" + s, 3);
		assertEquals(3, order.path("orderUsers").size());
		JsonNode d = details(order);
		// A global charge gives one line of 90, targeted at the company, instead of 30 per user.
		assertEquals(1, d.size());
		assertEquals("co" + s, d.path(0).path("targetName").asText());
		assertEquals(90.0, d.path(0).path("money").asDouble());
	}
}

/*
 * Tests the order flow through the portal's GraphQL API against a stub cloud service at CLOUD_OS,
 * plus CAE apps against a second stub. app() runs before each test but publishes and syncs one app
 * only once, and keeps its ids in static fields that every test orders against. order() builds a
 * purchase input, pay() sends the returned order back for payment, and userApps() and assigned()
 * read the portal's relations and the stub's user list, so each test can check both sides. hours()
 * turns start and end times into a whole number of hours for the period checks.
 */
package com.norvalio.main.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvalio.main.ServiceTest;

/** Orders (create, extend, pay, cancel) and the trial, install and release of app resources. */
class OrdersJobTest extends ServiceTest {

	/**
	 * Also passed as the management and address of the created server, so the portal's sync calls
	 * reach this stub.
	 */
	static final String CLOUD_OS = "http://127.0.0.1:18001";
	/**
	 * The fields requested from every order mutation. pay() sends the whole returned node back as
	 * CloudOrderInput, so these are the fields that travel with it.
	 */
	static final String ORDER_FIELDS = "id name status ctype period money orderType orderAction resourceId userId trail preOrder setting descri groupId startTime endTime";
	/**
	 * Static because JUnit makes a new instance for each test method; appId being null means the
	 * one-time setup has not run yet.
	 */
	static String appId, appName, remoteAppId;

	/** An app published on a collection host of the cloud-OS stand-in, synced into a new WiseServer (once). */
	@BeforeEach
	void app() throws Exception {
		// Later tests reuse the app published by the first one.
		if (appId != null) {
			return;
		}
		String s = AccountsJobTest.unique();
		// The stub answers with an array, and its first element is the new collection host, whose
		// id places the app on it.
		JsonNode host = JSON.readTree(HTTP.postForObject(CLOUD_OS + "/_stub/collectionhosts",
				Map.of("collectionHostName", "h" + s, "collectionHostIp", "127.0.0.1", "status", "active", "online", true), String.class)).get(0);
		appName = "app" + s;
		// The app starts with no assigned users, so the names that assigned() finds later come
		// only from the portal's assignments.
		remoteAppId = JSON.readTree(HTTP.postForObject(CLOUD_OS + "/_stub/apps", Map.of("collectionHostId", host.get("id"), "displayName", appName,
				"note", "n", "appType", 0, "userNames", List.of(), "teamIds", List.of()), String.class)).get(0).path("id").asText();
		// The server is created public with group "-1", and its id is needed for the sync that
		// follows.
		String ws = graphql("mutation($s:WiseServerInput){ createWiseServer(server:$s){ id } }", Map.of("s", Map.of("name", "ws" + s,
				"management", CLOUD_OS, "address", CLOUD_OS, "username", "admin", "password", "admin", "groupId", "-1", "isPrivate", false)))
				.path("createWiseServer").path("id").asText();
		// The sync copies the stub's apps into the portal, which gives the app a portal-side id
		// separate from remoteAppId.
		graphql("mutation($w:String){ syncAppServers(wiseServerId:$w){ id } }", Map.of("w", ws));
		// Looks up the synced app by its unique display name to get the portal id used in all
		// orders.
		appId = graphql("query($f:String){ rdApps(filterStr:$f){ id } }", Map.of("f", "name#EQUAL#" + appName)).path("rdApps").path(0).path("id").asText();
	}

	/**
	 * The mutation name is both the field called and the path read back. order("createOrder",
	 * user, "request", 720) returns the new order for product PRO01 at 12.5 on a package charge,
	 * with resourceId set to the shared app.
	 */
	static JsonNode order(String mutation, String user, String action, int period) throws Exception {
		return graphql("mutation($i:PurchaseInput){ " + mutation + "(input:$i){ " + ORDER_FIELDS + " } }", Map.of("i", Map.of("userId", user,
				"productCode", "PRO01", "productAction", action, "chargeType", "package", "period", period, "resourceId", appId, "money", 12.5))).path(mutation);
	}

	/**
	 * Converts the order node into a Map so the same fields go back as input, and returns the
	 * first paid order.
	 */
	static JsonNode pay(JsonNode order) throws Exception {
		return graphql("mutation($o:[CloudOrderInput]){ paymentOrders(orders:$o){ id status startTime endTime } }",
				Map.of("o", List.of(JSON.convertValue(order, Map.class)))).path("paymentOrders").path(0);
	}

	static JsonNode userApps(String user) throws Exception {
		// The filter string uses the form field#EQUAL#value.
		return graphql("query($f:String){ userApps(filterStr:$f){ id status trial billType expireTime } }", Map.of("f", "userId#EQUAL#" + user)).path("userApps");
	}

	static List<String> assigned() throws Exception {
		// Reads the stub's full state, takes the entry for the remote app by its id, and returns
		// its userNames as a list.
		JsonNode a = JSON.readTree(HTTP.getForObject(CLOUD_OS + "/_stub", String.class)).path("apps").path(remoteAppId).path("userNames");
		return JSON.convertValue(a, List.class);
	}

	/**
	 * Parses both texts with the same pattern and zone, subtracts the milliseconds and divides by
	 * 3,600,000 with truncation. From 2024-01-01 00:00:00 to 2024-01-31 00:00:00 gives 720, while
	 * a gap of 59 minutes gives 0. A text in another format makes parse throw ParseException.
	 */
	static long hours(JsonNode from, JsonNode to) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return (f.parse(to.asText()).getTime() - f.parse(from.asText()).getTime()) / 3_600_000L;
	}

	@Test
	void paidOrderAssignsTheAppAndReleaseTakesItBack() throws Exception {
		JsonNode u = AccountsJobTest.newUser();
		String user = u.path("id").asText(), name = u.path("username").asText();
		// A period of 720 hours, which is 30 days.
		JsonNode created = order("createOrder", user, "request", 720);
		assertEquals("due_payment", created.path("status").asText());
		// The order name is a fixed product prefix followed by the app's name.
		assertEquals("CAD远程设计应用-" + appName, created.path("name").asText());
		// An unpaid order creates no app relation.
		assertTrue(userApps(user).isEmpty());

		JsonNode paid = pay(created);
		assertEquals("succ_payment", paid.path("status").asText());
		// Payment sets start and end times exactly the ordered period apart.
		assertEquals(720, hours(paid.path("startTime"), paid.path("endTime")));
		JsonNode apps = userApps(user);
		assertEquals(1, apps.size());
		assertEquals("应用购买成功", apps.path(0).path("status").asText());
		// Payment also assigns the app to the user's name on the stub, not only in the portal.
		assertTrue(assigned().contains(name));
		// The new relation is linked back to the order that created it.
		assertEquals(created.path("id").asText(), graphql("query($r:String){ userResourceCloudOrders(userResourceId:$r){ id } }",
				Map.of("r", apps.path(0).path("id").asText())).path("userResourceCloudOrders").path(0).path("id").asText());

		// Release answers with a message text, removes the portal relation and takes the name off
		// the stub's app.
		assertEquals("应用卸载成功！", graphql("mutation($a:String,$u:String){ releaseAppResource(appId:$a, userId:$u) }", Map.of("a", appId, "u", user)).path("releaseAppResource").asText());
		assertTrue(userApps(user).isEmpty());
		assertFalse(assigned().contains(name));
		// A second release finds no relation and returns a different message, not an error.
		assertEquals("未找到应用关联关系", graphql("mutation($a:String,$u:String){ releaseAppResource(appId:$a, userId:$u) }", Map.of("a", appId, "u", user)).path("releaseAppResource").asText());
	}

	@Test
	void trialAndInstallMakeRelationsWithTheirOwnTerms() throws Exception {
		String user = AccountsJobTest.newUser().path("id").asText();
		// The trial is taken first; the install below makes a second relation instead of replacing
		// it.
		graphql("mutation($a:String,$u:String){ trailAppResource(appId:$a, userId:$u){ id } }", Map.of("a", appId, "u", user));
		JsonNode trial = userApps(user).path(0);
		assertTrue(trial.path("trial").asBoolean());
		// The status text names a one-hour trial period.
		assertEquals("1小时试用时间", trial.path("status").asText());
		graphql("mutation($a:String,$u:String){ installAppResource(appId:$a, userId:$u){ id } }", Map.of("a", appId, "u", user));
		// Both the trial and the install are recorded as orders that are already paid.
		JsonNode orders = graphql("query($f:String){ cloudOrders(filterStr:$f){ orderAction trail status period startTime endTime } }", Map.of("f", "userId#EQUAL#" + user)).path("cloudOrders");
		assertEquals(2, orders.size());
		for (JsonNode o : orders) {
			assertEquals("succ_payment", o.path("status").asText());
			long h = hours(o.path("startTime"), o.path("endTime"));
			// The request order is the trial and spans 1 hour. The other order is the install,
			// whose span must equal its period.
			if (o.path("orderAction").asText().equals("request")) {
				assertTrue(o.path("trail").asBoolean());
				assertEquals(1, h);
			} else {
				assertEquals(o.path("period").asLong(), h);
				// 24 * 365 * 99 is 867,240 hours, so the install period covers more than 99 years.
				assertTrue(h > 24L * 365 * 99, o.toString());
			}
		}
		assertEquals(2, userApps(user).size());
	}

	@Test
	void extensionOrdersWaitForPaymentAndCanBeCancelled() throws Exception {
		String user = AccountsJobTest.newUser().path("id").asText();
		// An extension order for 24 hours stays due until it is paid.
		JsonNode ext = order("extensionOrder", user, "extension", 24);
		assertEquals("due_payment", ext.path("status").asText());
		// Cancelling needs only the order id, and the result keeps the order's name.
		JsonNode cancelled = graphql("mutation($o:[CloudOrderInput]){ cancelOrders(orders:$o){ id status name } }",
				Map.of("o", List.of(Map.of("id", ext.path("id").asText())))).path("cancelOrders").path(0);
		assertEquals("cancel_payment", cancelled.path("status").asText());
		assertEquals(ext.path("name").asText(), cancelled.path("name").asText());
		// an action the product does not have leaves the order as it was
		assertEquals("due_payment", pay(order("createOrder", user, "bogus", 1)).path("status").asText());
		assertTrue(userApps(user).isEmpty());
	}

	@Test
	void caeAppTrialInstallAndRelease() throws Exception {
		String s = AccountsJobTest.unique(), hpc = "http://127.0.0.1:18002";
		HTTP.postForObject(hpc + "/_stub/apps", Map.of("appName", "cae" + s, "appCode", "c" + s, "appType", "cae",
				"createdDate", System.currentTimeMillis(), "updatedDate", System.currentTimeMillis()), String.class);
		// Registers the HPC stub as a public para cloud so its apps can be synced.
		String pc = graphql("mutation($s:ParaCloudInput){ createParaCloud(server:$s){ id } }", Map.of("s", Map.of("name", "pc" + s, "address", hpc,
				"management", hpc, "intranet", hpc, "username", "admin", "password", "admin", "isPrivate", false))).path("createParaCloud").path("id").asText();
		graphql("mutation($p:String){ syncParaCloud(serverId:$p){ id } }", Map.of("p", pc)); // runs on its own thread
		String admin = login("admin", "CHANGE_ME").path("id").asText(), app = null;
		// Polls up to 50 times at 200 ms, about 10 seconds, until the synced app appears in the
		// admin's list. The inner loop keeps the last name match, and app stays null if the sync
		// never lands.
		for (int i = 0; i < 50 && app == null; i++) {
			Thread.sleep(200);
			for (JsonNode a : graphql("query($u:String){ caeApps(userId:$u){ id name } }", Map.of("u", admin)).path("caeApps")) {
				app = a.path("name").asText().equals("cae" + s) ? a.path("id").asText() : app;
			}
		}
		JsonNode u = AccountsJobTest.newUser();
		String user = u.path("id").asText();
		HTTP.postForObject(hpc + "/_stub/users", Map.of("username", u.path("username").asText(), "password", "x"), String.class); // the portal's account
		// Map.of needs a non-null app id, so a sync that never lands fails here with
		// NullPointerException.
		Map<String, Object> args = Map.of("a", app, "u", user);
		graphql("mutation($a:String,$u:String){ trailCaeAppResource(appId:$a, userId:$u){ id } }", args);
		graphql("mutation($a:String,$u:String){ installCaeAppResource(appId:$a, userId:$u){ id } }", args);
		JsonNode rel = graphql("query($f:String){ userCaeApps(filterStr:$f){ status trial } }", Map.of("f", "userId#EQUAL#" + user)).path("userCaeApps");
		// Comparing sets ignores the order of the two relations returned.
		assertEquals(Set.of("1小时试用时间", "应用购买成功"), Set.copyOf(rel.findValuesAsText("status")));
		assertEquals("应用卸载成功！", graphql("mutation($a:String,$u:String){ releaseCaeAppResource(appId:$a, userId:$u) }", args).path("releaseCaeAppResource").asText());
		// A release removes every CAE relation of the user, the trial one as well as the bought
		// one.
		assertTrue(graphql("query($f:String){ userCaeApps(filterStr:$f){ id } }", Map.of("f", "userId#EQUAL#" + user)).path("userCaeApps").isEmpty());
	}
}

/*
 * Runs one online-deployment scenario end to end through GraphQL: an order and its number, an
 * admin who is also a platform user, a server model, a server and a user. It then reads the whole
 * tree back with one nested query, marks the user for deletion and removes the admin. Each step
 * uses ids returned by earlier steps, and the nested query checks values set by the preceding
 * updates, so the steps must stay in this order. n from CloudServersJobTest.uid keeps names unique
 * per run.
 */
package com.norvalio.main.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvalio.main.ServiceTest;

/** Online deployments (orders, admins, users, servers, server models, VMs). */
class OnlineDeployJobTest extends ServiceTest {

	@Test
	void onlineOrderWithAdminServerAndUsers() throws Exception {
		String n = CloudServersJobTest.uid();
		JsonNode order = graphql("mutation { createOnlineOrder(onlineOrder: {company: \"c" + n + "\", usercount: 3}) { id orderNo } }", null).get("createOnlineOrder");
		String orderId = order.get("id").asText();
		// The prefix is 3 + 8 = 11 characters, so the order number is this prefix plus a
		// four-digit counter starting at index 11.
		String prefix = "SO-" + new SimpleDateFormat("yyyyMMdd").format(new Date());
		assertTrue(order.get("orderNo").asText().matches(prefix + "\\d{4}"), order.toString());
		// the next order of the day takes the next number
		JsonNode next = graphql("mutation { createOnlineOrder(onlineOrder: {company: \"d" + n + "\"}) { id orderNo } }", null).get("createOnlineOrder");
		// parseInt drops leading zeros, so counters such as 0007 and 0008 compare as 7 and 8.
		assertEquals(Integer.parseInt(order.get("orderNo").asText().substring(11)) + 1, Integer.parseInt(next.get("orderNo").asText().substring(11)));
		// The second order only checks numbering and is removed right away.
		graphql("mutation { deleteOnlineOrder(onlineOrderId: \"" + next.get("id").asText() + "\") { id } }", null);

		// an admin is also a platform user of the online domain who can log in; a second one of that name is refused
		JsonNode admin = graphql("mutation { createOnlineAdmin(onlineAdmin: {username: \"oa" + n + "\", password: \"Pw" + n + "\", orderId: \"" + orderId + "\"})"
				+ " { id platpwd password } }", null).get("createOnlineAdmin");
		// platpwd keeps the given password, while password must not contain it in plain text.
		assertEquals("Pw" + n, admin.get("platpwd").asText());
		assertFalse(admin.get("password").asText().contains("Pw" + n));
		// A second admin with the same username yields a null result rather than an error.
		assertTrue(graphql("mutation { createOnlineAdmin(onlineAdmin: {username: \"oa" + n + "\", password: \"x\", orderId: \"" + orderId + "\"}) { id } }", null)
				.get("createOnlineAdmin").isNull());
		// The login returns the admin's own id, so the admin record and the platform user share
		// one id.
		assertEquals(admin.get("id").asText(), login("oa" + n, "Pw" + n).path("id").asText());
		JsonNode user = graphql("{ userById(id: \"" + admin.get("id").asText() + "\") { group { name } roles { name } } }", null).get("userById");
		assertEquals("在线管理域", user.at("/group/name").asText());
		assertEquals("在线设备管理员", user.at("/roles/0/name").asText());
		// The order is found through its admin's username.
		assertEquals(orderId, graphql("{ onlineOrderByAdmin(username: \"oa" + n + "\") { id } }", null).at("/onlineOrderByAdmin/0/id").asText());

		String model = graphql("mutation { createOnlineServerModel(onlineServerModel: {serverType: \"t\", serverModel: \"m" + n + "\", vcpu: 4, vmem: 8, vdisk: 100,"
				+ " vgpu: 1}) { id } }", null).at("/createOnlineServerModel/id").asText();
		String server = graphql("mutation { createOnlineServer(onlineServer: {modelId: \"" + model + "\", orderId: \"" + orderId + "\", serverUuid: \"u" + n + "\"}) { id } }",
				null).at("/createOnlineServer/id").asText();
		JsonNode ou = graphql("mutation { createOnlineUser(onlineUser: {username: \"ou" + n + "\", password: \"p" + n + "\", orderId: \"" + orderId + "\","
				+ " onlineServerId: \"" + server + "\", deployPercent: 0, deployState: \"new\", action: \"create\"}) { id platpwd } }", null).get("createOnlineUser");
		assertEquals("p" + n, ou.get("platpwd").asText());
		// Only vcpu is sent, so vmem must keep its original 8, as checked in the tree below.
		graphql("mutation { updateOnlineServerModel(onlineServerModel: {id: \"" + model + "\", vcpu: 8}) { id } }", null);
		graphql("mutation { updateOnlineServer(onlineServer: {id: \"" + server + "\", deviceState: \"ready\"}) { id } }", null);
		// Filtering by id leaves a single order at index 0.
		JsonNode tree = graphql("{ onlineOrders(filterStr: \"id#EQUAL#" + orderId + "\") { company onlineAdmins { username } onlineServers { serverUuid deviceState"
				+ " onlineServerModel { vcpu vmem } onlineUsers { username } } } }", null).at("/onlineOrders/0");
		assertEquals("c" + n, tree.get("company").asText());
		assertEquals("oa" + n, tree.at("/onlineAdmins/0/username").asText());
		assertEquals("ready", tree.at("/onlineServers/0/deviceState").asText());
		assertEquals(8, tree.at("/onlineServers/0/onlineServerModel/vcpu").asInt());
		assertEquals(8, tree.at("/onlineServers/0/onlineServerModel/vmem").asInt());
		assertEquals("ou" + n, tree.at("/onlineServers/0/onlineUsers/0/username").asText());

		// a user marked for deletion keeps its other fields
		JsonNode marked = graphql("mutation { updateOnlineUser(onlineUser: {id: \"" + ou.get("id").asText() + "\", action: \"delete\"}) { action username platpwd } }", null)
				.get("updateOnlineUser");
		assertEquals("delete", marked.get("action").asText());
		assertEquals("ou" + n, marked.get("username").asText());
		assertEquals("p" + n, marked.get("platpwd").asText());

		// deleting the admin removes its platform user
		graphql("mutation { deleteOnlineAdmin(onlineAdminId: \"" + admin.get("id").asText() + "\") { id } }", null);
		// Deleting the admin also removes its platform user, and the order has no admins left.
		assertTrue(graphql("{ userById(id: \"" + admin.get("id").asText() + "\") { id } }", null).get("userById").isNull());
		assertEquals(0, graphql("{ onlineAdmins(filterStr: \"orderId#EQUAL#" + orderId + "\") { id } }", null).get("onlineAdmins").size());
	}
}

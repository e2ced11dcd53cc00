/*
 * Drives physical servers and their desktop pools end to end through GraphQL mutations and checks
 * each step both in the local lists and in the cloud OS state read back with
 * CloudServersJobTest.stub. Each test makes its own cloud server with newServer and a uid suffix,
 * builds on it, and deletes that server last, so names never clash with other tests. A successful
 * cloud login is needed before a server is created; when the login fails nothing is stored, while
 * pools made directly still work.
 */
package com.norvalio.main.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvalio.main.ServiceTest;

/** Physical servers and desktop pools, made, changed and removed through the cloud OS. */
class PhysicalServersJobTest extends ServiceTest {

	/**
	 * Creates a server in pool "pool"+n with host "h"+n and returns the new id; later queries
	 * filter on these names, so callers must pass the same n they used for the cloud server.
	 */
	static String create(String server, String n) throws Exception {
		return graphql("mutation { createPhysicsServer(server: {wiseServerId: \"" + server + "\", poolName: \"pool" + n + "\", note: \"n\", hostName: \"h" + n
				+ "\", ipAddress: \"10.88.0.1\", adminUser: \"adm\", adminPwd: \"pw\", maxConnPerUser: 2}) { id } }", null).at("/createPhysicsServer/id").asText();
	}

	@Test
	void physicsServerLifecycleThroughCloudOs() throws Exception {
		String n = CloudServersJobTest.uid();
		String server = CloudServersJobTest.newServer(n);
		String id = create(server, n);
		// the stand-in holds other tests' pools too, so only this test's names are looked at
		String q = "{ physicsServers(filterStr: \"wiseServerId#EQUAL#" + server + "_&_hostName#IN#h" + n + ",u" + n + "\") { id remoteId hostName ipAddress maxConn note pstate }"
				+ " physicsServerPools(filterStr: \"wiseServerId#EQUAL#" + server + "_&_name#EQUAL#pool" + n + "\") { id remoteId name physicsServers { id } } }";
		// The one query reads both lists; with the filter above each holds at most this test's
		// single server and pool, so index 0 is the record just made.
		JsonNode local = graphql(q, null);
		JsonNode ps = local.at("/physicsServers/0");
		assertEquals(id, ps.get("id").asText());
		assertEquals("on", ps.get("pstate").asText());
		String remotePool = local.at("/physicsServerPools/0/remoteId").asText();
		assertEquals(id, local.at("/physicsServerPools/0/physicsServers/0/id").asText());
		// The desktop is found in the cloud OS map by the remote id stored locally, which ties the
		// local record to the remote desktop, and its poolId must equal the local pool's remoteId.
		JsonNode desktop = CloudServersJobTest.stub("desktops").get(ps.get("remoteId").asText());
		assertEquals("h" + n, desktop.get("hostName").asText());
		assertEquals(remotePool, desktop.get("poolId").asText());
		assertEquals("pool" + n, CloudServersJobTest.stub("pools").at("/" + remotePool + "/name").asText());

		// The update response is checked for host name and maxConn, raised from 2 to 3; the new IP
		// address is then read from the cloud side to show the change was pushed out.
		JsonNode updated = graphql("mutation { updatePhysicsServer(server: {physicsServerId: \"" + id + "\", hostName: \"u" + n + "\", ipAddress: \"10.88.0.2\","
				+ " adminUser: \"adm\", adminPwd: \"pw\", maxConnPerUser: 3, note: \"n2\"}) { hostName ipAddress maxConn } }", null).get("updatePhysicsServer");
		assertEquals("u" + n, updated.get("hostName").asText());
		assertEquals(3, updated.get("maxConn").asInt());
		assertEquals("10.88.0.2", CloudServersJobTest.stub("desktops").at("/" + ps.get("remoteId").asText() + "/ipAddress").asText());

		// a sync finds the same pool and server again, it adds no copy
		graphql("mutation { syncPhysicsServers(wiseServerId: \"" + server + "\") { id } }", null);
		// Query q still matches the renamed host because its IN list holds both h+n and u+n;
		// exactly one server and one pool after the sync means the remote records were matched to
		// the local ones, and the note n2 from the update is kept.
		local = graphql(q, null);
		assertEquals(1, local.get("physicsServers").size());
		assertEquals(1, local.get("physicsServerPools").size());
		assertEquals("n2", local.at("/physicsServers/0/note").asText());

		// Deleting the server also removes its now empty pool, locally and in the cloud OS, as the
		// four checks below show.
		assertEquals(id, graphql("mutation { deletePhysicsServer(id: \"" + id + "\") { id } }", null).at("/deletePhysicsServer/id").asText());
		local = graphql(q, null);
		assertEquals(0, local.get("physicsServers").size());
		assertEquals(0, local.get("physicsServerPools").size());
		assertFalse(CloudServersJobTest.stub("desktops").has(ps.get("remoteId").asText()));
		assertFalse(CloudServersJobTest.stub("pools").has(remotePool));
		graphql("mutation { deleteWiseServer(serverId: \"" + server + "\") { id } }", null);
	}

	@Test
	void failedLoginMakesNothingAndPoolsEditLocally() throws Exception {
		String n = CloudServersJobTest.uid();
		String server = CloudServersJobTest.newServer(n);
		// A wrong password on the cloud server makes the later cloud login fail.
		graphql("mutation { updateWiseServer(server: {id: \"" + server + "\", password: \"wrong\"}) { id } }", null);
		// With the login failing the mutation returns null, and the two checks below show that no
		// local server and no remote pool named pool+n were made; the remote check searches the
		// whole pools map as text.
		assertTrue(graphql("mutation { createPhysicsServer(server: {wiseServerId: \"" + server + "\", poolName: \"pool" + n + "\", hostName: \"h" + n + "\","
				+ " ipAddress: \"10.88.0.3\", adminUser: \"a\", adminPwd: \"p\", maxConnPerUser: 1}) { id } }", null).get("createPhysicsServer").isNull());
		assertEquals(0, graphql("{ physicsServers(filterStr: \"wiseServerId#EQUAL#" + server + "\") { id } }", null).get("physicsServers").size());
		assertFalse(CloudServersJobTest.stub("pools").toString().contains("pool" + n));

		// These pool mutations succeed even with the wrong password set above, so they need no
		// cloud login.
		String pool = graphql("mutation { createPhysicsServerPool(pool: {name: \"lp" + n + "\", wiseServerId: \"" + server + "\", maxConnPerUser: 1}) { id } }", null)
				.at("/createPhysicsServerPool/id").asText();
		assertEquals(4, graphql("mutation { updatePhysicsServerPool(pool: {id: \"" + pool + "\", maxConnPerUser: 4}) { maxConnPerUser } }", null)
				.at("/updatePhysicsServerPool/maxConnPerUser").asInt());
		graphql("mutation { deletePhysicsServerPool(id: \"" + pool + "\") { id } }", null);
		assertEquals(0, graphql("{ physicsServerPools(filterStr: \"id#EQUAL#" + pool + "\") { id } }", null).get("physicsServerPools").size());
		graphql("mutation { deleteWiseServer(serverId: \"" + server + "\") { id } }", null);
	}

	@Test
	void renewalWithoutABindingBindsThePhysicsServer() throws Exception {
		String n = CloudServersJobTest.uid();
		String server = CloudServersJobTest.newServer(n);
		String ps = create(server, n);
		String user = CloudServersJobTest.newUser("pe" + n);
		// The user has no binding to this server yet; the extension must create one, which the
		// query below finds by user id.
		graphql("mutation { adminExtensionUserPhysicsServer(userId: \"" + user + "\", appServerId: \"" + ps + "\", expireTime: \"2030-01-01\", billType: \"package\") { id } }", null);
		assertEquals(ps, graphql("{ userPhysicsServers(filterStr: \"userId#EQUAL#" + user + "\") { appServerId } }", null).at("/userPhysicsServers/0/appServerId").asText());
		// The binding is removed before the server and then the cloud server are deleted.
		graphql("mutation { adminUnassignUserPhysicsServer(userId: \"" + user + "\", appServerId: \"" + ps + "\") { id } }", null);
		graphql("mutation { deletePhysicsServer(id: \"" + ps + "\") { id } }", null);
		graphql("mutation { deleteWiseServer(serverId: \"" + server + "\") { id } }", null);
	}
}

/*
 * Drives an HPC cloud against the local HPC portal: creates a cloud and region through GraphQL,
 * adds apps to the portal through its /_stub endpoints, and syncs them in as CAE apps. It then
 * assigns and unassigns an app to a user, checking both the local userCaeApps records and the
 * portal's assignments. Syncing runs in the background, so sync polls the cloud until its syncTime
 * changes. Finally the cloud is renamed and deleted.
 */
package com.norvalio.main.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvalio.main.ServiceTest;

/** HPC clouds (HPC portal stand-in) and their CAE apps, assigned to users. */
class HpcCloudsJobTest extends ServiceTest {

	/**
	 * The HPC portal's address; the same host and port are passed as the cloud's management,
	 * intranet and address.
	 */
	static final String HPC = "http://127.0.0.1:18002";

	static JsonNode hpc(String collection) throws Exception {
		// GET /_stub returns the portal's collections as one JSON object; path yields a missing
		// node for an absent collection, which iterates as empty.
		return JSON.readTree(HTTP.getForObject(HPC + "/_stub", String.class)).path(collection);
	}

	static boolean assigned(long app, String user) throws Exception {
		// The loop returns true on the first assignment whose appId and username both match.
		for (JsonNode a : hpc("assignments")) {
			if (a.get("appId").asLong() == app && a.get("username").asText().equals(user)) {
				return true;
			}
		}
		return false;
	}

	/** Syncs the cloud (in the background, as the mutation does) and waits for the new sync time. */
	static JsonNode sync(String id, String before) throws Exception {
		// Without this pause, a sync finishing in the same second as the previous one would leave
		// syncTime unchanged and the loop below would wait its full time.
		Thread.sleep(1100); // sync times have whole seconds
		graphql("mutation { syncParaCloud(serverId: \"" + id + "\") { id } }", null);
		JsonNode cloud = null;
		// The loop polls at most 60 times, 500 ms apart (about 30 seconds), and stops as soon as
		// the syncTime read differs from before; on timeout it returns the last cloud read.
		for (int i = 0; i < 60 && (cloud == null || cloud.get("syncTime").asText().equals(before)); i++) {
			Thread.sleep(500);
			cloud = graphql("{ paraClouds(filterStr: \"id#EQUAL#" + id + "\") { syncTime message caeApps { id name code remoteId iconPath publish } } }", null)
					.at("/paraClouds/0");
		}
		return cloud;
	}

	@Test
	void hpcCloudSyncsCaeAppsThatAreAssignedToUsers() throws Exception {
		String n = CloudServersJobTest.uid();
		String region = graphql("mutation { createRegion(region: {name: \"hr" + n + "\"}) { id } }", null).at("/createRegion/id").asText();
		String id = graphql("mutation { createParaCloud(server: {name: \"hpc" + n + "\", management: \"127.0.0.1:18002\", intranet: \"127.0.0.1:18002\","
				+ " address: \"127.0.0.1:18002\", username: \"admin\", password: \"admin\", avaliable: true, isPrivate: false, regionId: \"" + region + "\","
				+ " zoneId: \"hz" + n + "\"}) { id } }", null).at("/createParaCloud/id").asText();
		long now = System.currentTimeMillis();
		HTTP.postForObject(HPC + "/_stub/apps", Map.of("appCode", "k" + n, "appName", "keep" + n, "appUrl", "/k", "appIconUrl", "/k.png", "createdDate", now,
				"updatedDate", now), String.class); // the portal never lists no app at all here
		// The portal answers with an array of apps; the id of its first element is the portal-side
		// id that the synced app keeps as remoteId.
		long remote = JSON.readTree(HTTP.postForObject(HPC + "/_stub/apps", Map.of("appCode", "c" + n, "appName", "cae" + n, "appType", "gui", "appRenderType", "vnc",
				"appUrl", "/a", "appIconUrl", "/i" + n + ".png", "createdDate", now, "updatedDate", now), String.class)).at("/0/id").asLong();
		// A cloud that was never synced reads back syncTime as JSON null, whose asText is "null",
		// so that value is passed as before.
		JsonNode cloud = sync(id, "null");
		assertEquals("同步成功", cloud.get("message").asText());
		JsonNode app = null;
		// The synced app is picked out by its remoteId, so the keep app added above is passed
		// over.
		for (JsonNode a : cloud.get("caeApps")) {
			if (a.get("remoteId").asLong() == remote) {
				app = a;
			}
		}
		assertEquals("cae" + n, app.get("name").asText());
		assertEquals("http://127.0.0.1:18002/i" + n + ".png", app.get("iconPath").asText());
		assertTrue(app.get("publish").asBoolean());
		String appId = app.get("id").asText();

		String name = "hu" + n;
		String user = CloudServersJobTest.newUser(name);
		graphql("mutation { adminAssignUserCaeApp(userId: \"" + user + "\", appId: \"" + appId + "\", expireTime: \"2030-01-01\", billType: \"package\") { id } }", null);
		// The failure message prints the portal's whole assignments list.
		assertTrue(assigned(remote, name), hpc("assignments").toString());
		String q = "{ userCaeApps(filterStr: \"userId#EQUAL#" + user + "\") { id appId name active billType expireTime targetId } }";
		// A fresh user has exactly one userCaeApps record after one assignment, so the first
		// element is taken.
		JsonNode ua = graphql(q, null).at("/userCaeApps/0");
		assertEquals(appId, ua.get("appId").asText());
		assertEquals("cae" + n, ua.get("name").asText());
		assertEquals(user, ua.get("targetId").asText());
		// assigning again only moves the expiry of the same record
		graphql("mutation { adminAssignUserCaeApp(userId: \"" + user + "\", appId: \"" + appId + "\", expireTime: \"2031-02-03\", billType: \"month\") { id } }", null);
		JsonNode again = graphql(q, null).get("userCaeApps");
		assertEquals(1, again.size());
		// The date-only expireTime comes back with a midnight time part.
		assertEquals("2031-02-03 00:00:00", again.at("/0/expireTime").asText());
		assertEquals("month", again.at("/0/billType").asText());

		graphql("mutation { adminUnassignUserCaeApp(userId: \"" + user + "\", appId: \"" + appId + "\") { id } }", null);
		// Unassigning removes both the portal assignment and the local record checked next.
		assertFalse(assigned(remote, name));
		assertEquals(0, graphql(q, null).get("userCaeApps").size());

		// a second sync keeps the app once; an app gone from the portal is dropped
		graphql("mutation { updateCaeApp(caeApp: {id: \"" + appId + "\", remoteId: " + remote + ", category: \"cfd\"}) { id } }", null);
		assertEquals(appId, sync(id, cloud.get("syncTime").asText()).at("/caeApps").findValues("id").stream()
				.filter(v -> v.asText().equals(appId)).findFirst().get().asText());
		HTTP.delete(HPC + "/_stub/apps/" + remote);
		JsonNode last = graphql("{ paraClouds(filterStr: \"id#EQUAL#" + id + "\") { syncTime } }", null).at("/paraClouds/0/syncTime");
		// After the app is deleted on the portal, no synced app carries its name.
		assertFalse(sync(id, last.asText()).get("caeApps").toString().contains("cae" + n));

		assertEquals("hpc2" + n, graphql("mutation { updateParaCloud(server: {id: \"" + id + "\", name: \"hpc2" + n + "\"}) { name } }", null)
				.at("/updateParaCloud/name").asText());
		graphql("mutation { deleteParaCloud(serverId: \"" + id + "\") { id } }", null);
		// After deletion, a filter on the cloud's id returns an empty list.
		assertEquals(0, graphql("{ paraClouds(filterStr: \"id#EQUAL#" + id + "\") { id } }", null).get("paraClouds").size());
	}
}

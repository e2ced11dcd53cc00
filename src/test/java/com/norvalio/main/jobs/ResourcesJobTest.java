/*
 * Exercises the resource-assignment GraphQL API end to end. Each test builds a fresh server and
 * user named from a unique suffix, assigns resources through admin mutations, and then checks two
 * sides: the local records, through list queries filtered as "field#EQUAL#value", and the remote
 * side, through the stub collections read by remote or CloudServersJobTest.stub. Steps inside a
 * test depend on each other, since later mutations take the record id read back after the first
 * assignment. Each test ends by deleting its server with deleteWiseServer.
 */
package com.norvalio.main.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvalio.main.ServiceTest;

/** Assigning, unassigning and extending user and group resources, billing flags, discounts, bill times, authorizations. */
class ResourcesJobTest extends ServiceTest {

	/**
	 * Scans a stub collection for the first object whose field, read as text, equals value. It
	 * returns null when nothing matches, so a caller chaining .get(...) fails with a
	 * NullPointerException if the remote object was never created. A missing field reads as empty
	 * text through path, so it never matches a non-empty value.
	 */
	static JsonNode remote(String collection, String field, String value) throws Exception {
		for (JsonNode o : CloudServersJobTest.stub(collection)) {
			if (value.equals(o.path(field).asText())) {
				return o;
			}
		}
		return null;
	}

	@Test
	void userAppIsAssignedBilledExtendedAndUnassigned() throws Exception {
		// The unique suffix n keeps server, user, app and remote names apart between runs, and
		// remote later finds the app by "app" + n.
		String n = CloudServersJobTest.uid();
		String server = CloudServersJobTest.newServer(n);
		String name = "ru" + n;
		String user = CloudServersJobTest.newUser(name);
		String app = CloudServersJobTest.newApp(server, n);
		// Expiry and bill type are sent as variables so the same mutation text can be sent again
		// later with other values to test reassignment.
		String assign = "mutation($e: Date, $b: String) { adminAssignUserApp(userId: \"" + user + "\", appId: \"" + app + "\", expireTime: $e, billType: $b) { id } }";
		graphql(assign, java.util.Map.of("e", "2030-01-01", "b", "package"));
		// The remote app's userNames is checked as raw JSON text, and contains is a substring
		// test, so this only shows that the name appears somewhere in it.
		assertTrue(remote("apps", "displayName", "app" + n).get("userNames").toString().contains(name));
		String q = "{ userApps(filterStr: \"userId#EQUAL#" + user + "\") { id appId active billType expireTime discount startBill billTime lastOrder targetId } }";
		// The user is fresh, so the record at index 0 is the one just assigned. Its id and
		// lastOrder are kept for the comparisons further down.
		JsonNode ua = graphql(q, null).at("/userApps/0");
		assertEquals(app, ua.get("appId").asText());
		assertEquals(user, ua.get("targetId").asText());
		// A new assignment starts with billing off; markBillingUserApp switches it on in the next
		// step.
		assertFalse(ua.get("startBill").asBoolean());
		String id = ua.get("id").asText();

		assertTrue(graphql("mutation { markBillingUserApp(userAppId: \"" + id + "\", billing: true) { startBill } }", null).at("/markBillingUserApp/startBill").asBoolean());
		assertEquals(0.8, graphql("mutation { updateDiscountUserApp(userAppId: \"" + id + "\", discount: 0.8) { discount } }", null)
				.at("/updateDiscountUserApp/discount").asDouble());
		// The value 12345 is read back as a long to show that the bill time is stored and returned
		// by the update.
		assertEquals(12345, graphql("mutation { updateBillTimeUserApp(userAppId: \"" + id + "\", billTime: 12345) { billTime } }", null)
				.at("/updateBillTimeUserApp/billTime").asLong());
		JsonNode stopped = graphql("mutation { markBillingUserApp(userAppId: \"" + id + "\", billing: false) { startBill billTime active } }", null)
				.get("markBillingUserApp");
		assertFalse(stopped.get("startBill").asBoolean());
		// Turning billing off also clears billTime: the 12345 set above comes back as JSON null,
		// not only startBill false.
		assertTrue(stopped.get("billTime").isNull());

		// assigning again keeps the record and moves its expiry
		graphql(assign, java.util.Map.of("e", "2031-01-01", "b", "month"));
		JsonNode again = graphql(q, null).get("userApps");
		// Reassigning with a new expiry and bill type updates the existing row rather than adding
		// one. There is still one record with the same id, its expiry is midnight of 2031-01-01
		// and its billType is month.
		assertEquals(1, again.size());
		assertEquals(id, again.at("/0/id").asText());
		assertEquals("2031-01-01 00:00:00", again.at("/0/expireTime").asText());
		assertEquals("month", again.at("/0/billType").asText());
		// an extension is a new order on the same record
		graphql("mutation { adminExtensionUserApp(userId: \"" + user + "\", appId: \"" + app + "\", expireTime: \"2032-01-01\", billType: \"package\") { id } }", null);
		JsonNode extended = graphql(q, null).at("/userApps/0");
		assertEquals(id, extended.get("id").asText());
		assertEquals("package", extended.get("billType").asText());
		// lastOrder is compared with the value from the first read: the extension must record a
		// different order while the id stays the same.
		assertFalse(extended.get("lastOrder").asText().equals(ua.get("lastOrder").asText()));

		graphql("mutation { adminUnassignUserApp(userId: \"" + user + "\", appId: \"" + app + "\") { id } }", null);
		assertFalse(remote("apps", "displayName", "app" + n).get("userNames").toString().contains(name));
		// Unassignment removes both the remote membership and the local record, so the filtered
		// query returns an empty list.
		assertEquals(0, graphql(q, null).get("userApps").size());
		graphql("mutation { deleteWiseServer(serverId: \"" + server + "\") { id } }", null);
	}

	@Test
	void vmIsAssignedWithAddOnsAndReleased() throws Exception {
		String n = CloudServersJobTest.uid();
		String server = CloudServersJobTest.newServer(n);
		String name = "rv" + n;
		String user = CloudServersJobTest.newUser(name);
		// seedVm returns the VM's remote numeric id; syncVirtualMachines imports it so the local
		// VM can be found by remoteId.
		long remoteVm = CloudServersJobTest.seedVm(n);
		graphql("mutation { syncVirtualMachines(wiseServerId: \"" + server + "\") { id } }", null);
		String vm = graphql("{ virtualMachines(filterStr: \"remoteId#EQUAL#" + remoteVm + "\") { id } }", null).at("/virtualMachines/0/id").asText();
		graphql("mutation { adminAssignUserVm(userId: \"" + user + "\", vmId: \"" + vm + "\", expireTime: \"2030-01-01\", billType: \"package\") { id } }", null);
		// The stub's vms object is keyed by the remote id as text, so the pointer
		// "/<remoteId>/username" reads the name of the user the VM was assigned to.
		assertEquals(name, CloudServersJobTest.stub("vms").at("/" + remoteVm + "/username").asText());
		String q = "{ userVms(filterStr: \"userId#EQUAL#" + user + "\") { id vmId expireTime billType startBill } }";
		JsonNode uv = graphql(q, null).at("/userVms/0");
		assertEquals(vm, uv.get("vmId").asText());
		// The pattern accepts the stored expiry as either 2029-12-31 or 2030-01-01 followed by a
		// time. The record is passed as the failure message.
		assertTrue(uv.get("expireTime").asText().matches("(2029-12-31|2030-01-01) .*"), uv.toString());
		String id = uv.get("id").asText();

		// assigning again keeps the record, moves its expiry and asks the cloud OS to extend the VM
		graphql("mutation { adminAssignUserVm(userId: \"" + user + "\", vmId: \"" + vm + "\", expireTime: \"2031-01-01\", billType: \"month\") { id } }", null);
		JsonNode again = graphql(q, null).at("/userVms/0");
		assertEquals(id, again.get("id").asText());
		assertEquals("2031-01-01 00:00:00", again.get("expireTime").asText());
		// The remote endTime is the requested expiry written to the minute ("2031-01-01 00:00"),
		// unlike the local form that ends in seconds.
		assertEquals("2031-01-01 00:00", CloudServersJobTest.stub("vms").at("/" + remoteVm + "/endTime").asText());

		// binds and local disks hang off the VM and follow its billing flag
		String bind = graphql("mutation { createBindPackage(bindPackage: {name: \"b" + n + "\", size: 1, wiseServerId: \"" + server + "\", avaliable: true}) { id } }", null)
				.at("/createBindPackage/id").asText();
		String disk = graphql("mutation { createLocalDiskPackage(localDiskPackage: {name: \"l" + n + "\", size: 50, wiseServerId: \"" + server + "\", avaliable: true})"
				+ " { id } }", null).at("/createLocalDiskPackage/id").asText();
		// Both add-ons take the user VM record id, not the VM id, as parentResourceId; the
		// children query below filters on that same id.
		graphql("mutation { createUserBind(userId: \"" + user + "\", parentResourceId: \"" + id + "\", bindPackageId: \"" + bind + "\", billType: \"package\") { id } }", null);
		graphql("mutation { createUserLocalDisk(userId: \"" + user + "\", parentResourceId: \"" + id + "\", localDiskPackageId: \"" + disk + "\", billType: \"package\")"
				+ " { id } }", null);
		// Only the parent's billing flag is switched here. The following assertions show that both
		// children's startBill turned on with it.
		graphql("mutation { markBillingUserVm(userVmId: \"" + id + "\", billing: true) { id } }", null);
		String children = "{ userBinds(filterStr: \"parentResourceId#EQUAL#" + id + "\") { startBill } userLocalDisks(filterStr: \"parentResourceId#EQUAL#" + id
				+ "\") { startBill } }";
		JsonNode addOns = graphql(children, null);
		assertTrue(addOns.at("/userBinds/0/startBill").asBoolean());
		assertTrue(addOns.at("/userLocalDisks/0/startBill").asBoolean());

		// releasing the VM removes the user's record with its add-ons and takes the VM offline
		graphql("mutation { adminUnassignUserVm(userId: \"" + user + "\", vmId: \"" + vm + "\") { id } }", null);
		assertEquals(0, graphql(q, null).get("userVms").size());
		addOns = graphql(children, null);
		// The sum of the two list sizes is zero only if each list is empty, so one check covers
		// both binds and local disks.
		assertEquals(0, addOns.get("userBinds").size() + addOns.get("userLocalDisks").size());
		// After release the VM's remote id is no longer a key of the stub's vms object.
		assertFalse(CloudServersJobTest.stub("vms").has(String.valueOf(remoteVm)));
		graphql("mutation { deleteWiseServer(serverId: \"" + server + "\") { id } }", null);
	}

	@Test
	void groupAndUserPackagesDesktopsAndAuthorizations() throws Exception {
		String n = CloudServersJobTest.uid();
		String server = CloudServersJobTest.newServer(n);
		String name = "rg" + n;
		String user = CloudServersJobTest.newUser(name);
		String diskPkg = graphql("mutation { createDiskPackage(diskPackage: {name: \"d" + n + "\", size: 20, wiseServerId: \"" + server + "\", avaliable: true}) { id } }",
				null).at("/createDiskPackage/id").asText();
		// a user disk package sets the user's WiseDisk quota
		graphql("mutation { adminAssignUserDisk(userId: \"" + user + "\", diskPackageId: \"" + diskPkg + "\", expireTime: \"2030-01-01\", billType: \"package\") { id } }",
				null);
		// The size 20 comes from the disk package created above.
		assertEquals(20, graphql("{ userDisks(filterStr: \"userId#EQUAL#" + user + "\") { size } }", null).at("/userDisks/0/size").asInt());
		// Reads the stub's state on port 18003 directly over HTTP. Its quotas must list the user
		// with totalsize 20, matched as JSON text, and the whole quotas node is printed on
		// failure.
		JsonNode quota = JSON.readTree(HTTP.getForObject("http://127.0.0.1:18003/_stub", String.class)).path("quotas");
		assertTrue(quota.toString().contains("{\"username\":\"" + name + "\",\"totalsize\":20"), quota.toString());

		String group = graphql("mutation { createGroup(group: {name: \"g" + n + "\", addomain: \"g" + n + ".com\", propCloud: false, privateLine: false,"
				+ " preferArrearage: false, accountType: \"global\"}, busIds: [], serverIds: []) { id } }", null).at("/createGroup/id").asText();
		String groupDisk = graphql("mutation { adminAssignGroupDisk(groupId: \"" + group + "\", diskPackageId: \"" + diskPkg + "\", expireTime: \"2030-01-01\","
				+ " billType: \"package\") { id size } }", null).at("/adminAssignGroupDisk/id").asText();
		// the group keeps one disk record: a second assignment updates it
		JsonNode gd = graphql("mutation { adminAssignGroupDisk(groupId: \"" + group + "\", diskPackageId: \"" + diskPkg + "\", expireTime: \"2031-01-01\","
				+ " billType: \"month\") { id expireTime billType } }", null).get("adminAssignGroupDisk");
		// The second assignment returns the id of the first, with the new expiry at midnight.
		assertEquals(groupDisk, gd.get("id").asText());
		assertEquals("2031-01-01 00:00:00", gd.get("expireTime").asText());
		assertTrue(graphql("mutation { markBillingGroupDisk(groupDiskId: \"" + groupDisk + "\", billing: true) { startBill } }", null)
				.at("/markBillingGroupDisk/startBill").asBoolean());
		String link = graphql("mutation { createLinkPackage(linkPackage: {name: \"l" + n + "\", size: 10, wiseServerId: \"" + server + "\", avaliable: true}) { id } }", null)
				.at("/createLinkPackage/id").asText();
		String groupLink = graphql("mutation { adminAssignGroupLink(groupId: \"" + group + "\", linkPackageId: \"" + link + "\", expireTime: \"2030-01-01\","
				+ " billType: \"package\") { id } }", null).at("/adminAssignGroupLink/id").asText();
		// The discount 0.5 set on the group link is returned as a double.
		assertEquals(0.5, graphql("mutation { updateDiscountGroupLink(groupLinkId: \"" + groupLink + "\", discount: 0.5) { discount } }", null)
				.at("/updateDiscountGroupLink/discount").asDouble());
		String pkg = graphql("mutation { createUserPackage(userPackage: {name: \"u" + n + "\", size: 10, ptype: \"account\", avaliable: true}) { id } }", null)
				.at("/createUserPackage/id").asText();
		String account = graphql("mutation { adminAssignGroupAccount(groupId: \"" + group + "\", userPackageId: \"" + pkg + "\", expireTime: \"2030-01-01\","
				+ " billType: \"package\") { id } }", null).at("/adminAssignGroupAccount/id").asText();
		// The value 99 is read back as a long to show that the group account's bill time is
		// updated.
		assertEquals(99, graphql("mutation { updateBillTimeGroupAccount(groupAccountId: \"" + account + "\", billTime: 99) { billTime } }", null)
				.at("/updateBillTimeGroupAccount/billTime").asLong());
		// Group disk, link and account are unassigned by their own record ids, unlike user apps
		// and VMs, which are unassigned by user id and resource id.
		graphql("mutation { adminUnassignGroupDisk(groupDiskId: \"" + groupDisk + "\") { id } }", null);
		graphql("mutation { adminUnassignGroupLink(groupLinkId: \"" + groupLink + "\") { id } }", null);
		graphql("mutation { adminUnassignGroupAccount(groupAccountId: \"" + account + "\") { id } }", null);
		JsonNode left = graphql("{ groupDisks(filterStr: \"groupId#EQUAL#" + group + "\") { id } groupLinks(filterStr: \"groupId#EQUAL#" + group + "\") { id }"
				+ " groupAccounts(filterStr: \"groupId#EQUAL#" + group + "\") { id } }", null);
		// All three filtered lists must be empty after the three unassignments; their summed size
		// checks this in one assertion.
		assertEquals(0, left.get("groupDisks").size() + left.get("groupLinks").size() + left.get("groupAccounts").size());

		// a desktop (physics server) assignment puts the user in the pool; the first holder is the master
		String ps = PhysicalServersJobTest.create(server, n);
		// The pool id is looked up in the stub by the name "pool" + n and then used as a key into
		// the stub's pools object.
		String pool = remote("pools", "name", "pool" + n).get("id").asText();
		graphql("mutation { adminAssignUserPhysicsServer(userId: \"" + user + "\", appServerId: \"" + ps + "\", expireTime: \"2030-01-01\", billType: \"package\") { id } }",
				null);
		// Pool membership is checked as a substring of the pool's users JSON text.
		assertTrue(CloudServersJobTest.stub("pools").get(pool).get("users").toString().contains(name));
		JsonNode ups = graphql("{ userPhysicsServers(filterStr: \"userId#EQUAL#" + user + "\") { id master appServerId } }", null).at("/userPhysicsServers/0");
		assertEquals(ps, ups.get("appServerId").asText());
		assertTrue(ups.get("master").asBoolean());
		graphql("mutation { adminUnassignUserPhysicsServer(userId: \"" + user + "\", appServerId: \"" + ps + "\") { id } }", null);
		// Unassigning the desktop takes the user's name out of the same pool's users.
		assertFalse(CloudServersJobTest.stub("pools").get(pool).get("users").toString().contains(name));
		assertEquals(0, graphql("{ userPhysicsServers(filterStr: \"userId#EQUAL#" + user + "\") { id } }", null).get("userPhysicsServers").size());

		// authorizations are replaced as a whole set
		String auth = "mutation($r: [String]) { updateUserAuthorizes(resourceIds: $r, userId: \"" + user + "\", platType: \"wiseos\", isPrivate: false)"
				+ " { resId resType platType } }";
		String app = CloudServersJobTest.newApp(server, n);
		// Resource ids carry a type prefix. The response gives the bare app id as resId and
		// resType "cadApp" for the CADAPP_ entry, with two entries in all.
		JsonNode both = graphql(auth, java.util.Map.of("r", List.of("WISEOS_" + server, "CADAPP_" + app))).get("updateUserAuthorizes");
		assertEquals(2, both.size());
		assertTrue(both.toString().contains("{\"resId\":\"" + app + "\",\"resType\":\"cadApp\",\"platType\":\"wiseos\"}"), both.toString());
		// With only the server entry sent, the app's authorization is gone. The remaining entry
		// has the bare server id and resType wiseos.
		JsonNode one = graphql(auth, java.util.Map.of("r", List.of("WISEOS_" + server))).get("updateUserAuthorizes");
		assertEquals(1, one.size());
		assertEquals(server, one.at("/0/resId").asText());
		assertEquals("wiseos", one.at("/0/resType").asText());
		// The server is deleted last, after every resource hung on it has been released.
		graphql("mutation { deleteWiseServer(serverId: \"" + server + "\") { id } }", null);
	}
}

package com.norvalio.main.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvalio.main.ServiceTest;
import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.common.Property;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.common.PropertyManager;
import com.norvalio.main.utils.SpringContextHelper;

/** Cloud servers, regions and zones, app servers, remote apps, VMs, VM templates, packages. */
class CloudServersJobTest extends ServiceTest {

	/**
	 * Same stub as CLOUD_OS in ClientLoginJobTest.
	 */
	static final String CLOUDOS = "http://127.0.0.1:18001";

	/** Tells the cloud OS stand-in what an operator would enter; the stored object. */
	static JsonNode seed(String collection, Object body) throws Exception {
		// The reply is a JSON array; its first element is the stored record with the id the stub
		// gave it.
		return JSON.readTree(HTTP.postForObject(CLOUDOS + "/_stub/" + collection, body, String.class)).get(0);
	}

	/** One collection of the cloud OS stand-in. */
	static JsonNode stub(String collection) throws Exception {
		// GET /_stub returns every collection at once; path picks one, which is keyed by record
		// id, so tests check membership with has(id).
		return JSON.readTree(HTTP.getForObject(CLOUDOS + "/_stub", String.class)).path(collection);
	}

	static String uid() {
		// First eight hex characters of a random UUID, appended to every name.
		return UUID.randomUUID().toString().substring(0, 8);
	}

	/** A public cloud OS (stand-in) server in a new region and zone; its id. */
	static String newServer(String n) throws Exception {
		// Each server gets its own region rn and zone zn, so the zone name can be checked later on
		// synced VMs.
		String region = graphql("mutation { createRegion(region: {name: \"r" + n + "\"}) { id } }", null).at("/createRegion/id").asText();
		String zone = graphql("mutation { createAvaliableZone(zone: {name: \"z" + n + "\", regionId: \"" + region + "\"}) { id } }", null)
				.at("/createAvaliableZone/id").asText();
		// A public, available, non-default server with group -1, whose management, intranet and
		// address are the stub without a scheme.
		return graphql("mutation { createWiseServer(server: {name: \"cs" + n + "\", management: \"127.0.0.1:18001\", intranet: \"127.0.0.1:18001\","
				+ " address: \"127.0.0.1:18001\", username: \"admin\", password: \"admin\", avaliable: true, isPrivate: false, isDefault: false,"
				+ " wiseDiskServerUrl: \"127.0.0.1:18003\", regionId: \"" + region + "\", zoneId: \"" + zone + "\", groupId: \"-1\"}) { id } }", null)
				.at("/createWiseServer/id").asText();
	}

	/** A public-cloud user (the service makes it on the outside servers too); its id. */
	static String newUser(String name) throws Exception {
		// Group, root org and member role are looked up by their fixed names; the user is created
		// in that group and org with that single role.
		String group = graphql("{ groups(filterStr: \"name#EQUAL#公有云域\") { id } }", null).at("/groups/0/id").asText();
		String org = graphql("{ orgs(filterStr: \"groupId#EQUAL#" + group + "_&_name#EQUAL#根部门\") { id } }", null).at("/orgs/0/id").asText();
		String role = graphql("{ roles(filterStr: \"name#EQUAL#公有云成员\") { id } }", null).at("/roles/0/id").asText();
		return graphql("mutation($u: UserInput, $r: [String]) { createUser(newUser: $u, roleIds: $r, sendMail: false, accountId: null) { id } }",
				Map.of("u", Map.of("username", name, "password", "Secret123", "email", name + "@mail.example", "alias", name, "groupId", group, "orgId", org),
						"r", List.of(role))).at("/createUser/id").asText();
	}

	/** A remote app on a new collection host of the cloud OS, synced in; the local app id. */
	static String newApp(String serverId, String n) throws Exception {
		// The collection host is posted first because the app refers to it by collectionHostId.
		long host = seed("collectionhosts", Map.of("collectionHostName", "h" + n, "collectionHostIp", "10.66.0.1", "status", "active", "online", true))
				.get("id").asLong();
		seed("apps", Map.of("collectionHostId", host, "displayName", "app" + n, "alias", "app" + n, "appType", 0, "userNames", List.of(), "teamIds", List.of()));
		// syncAppServers copies the host and its apps into the local store; the app is then found
		// by server and name.
		graphql("mutation { syncAppServers(wiseServerId: \"" + serverId + "\") { id } }", null);
		return graphql("{ rdApps(filterStr: \"wiseServerId#EQUAL#" + serverId + "_&_name#EQUAL#app" + n + "\") { id } }", null).at("/rdApps/0/id").asText();
	}

	/** A VM on a new environment, cluster and host of the cloud OS; the remote VM id. */
	static long seedVm(String n) throws Exception {
		// Environment, cluster and host are posted in that order, each referring to the previous
		// one's id.
		long env = seed("environments", Map.of("name", "env" + n, "type", "kvm")).get("id").asLong();
		long clu = seed("clusters", Map.of("envId", env, "name", "clu" + n)).get("id").asLong();
		String ip = "10.77." + (clu % 250) + ".1";
		seed("hosts", Map.of("clusterId", clu, "address", ip, "status", "active", "name", "h" + n, "cpucore", 8, "ram", 64));
		// Returns the VM's stub id, which the local VM keeps as remoteId.
		return seed("vms", Map.of("clusterid", clu, "hostip", ip, "name", "vm" + n, "username", "admin", "pstate", "on", "dstate", "active",
				"ipaddress", "10.77.200.1")).get("id").asLong();
	}

	@Test
	void serverSyncsFromCloudOsAndDeleteCascades() throws Exception {
		String n = uid();
		// Everything the sync should copy is posted before the server exists: a VM, a service
		// center with a template, a collection host and a settings tree with one child.
		long vm = seedVm(n);
		long sc = seed("servicecenters", Map.of("name", "sc" + n)).get("id").asLong();
		seed("templates", Map.of("scId", sc, "name", "tpl" + n, "cpu", 2, "memory", 4096, "ostype", "linux"));
		seed("collectionhosts", Map.of("collectionHostName", "h" + n, "collectionHostIp", "10.66.0.2", "status", "active", "online", true));
		seed("settings", Map.of("id", "cfg" + n, "name", "cfg" + n, "tag", "platform", "value", "on", "leaf", false,
				"children", List.of(Map.of("name", "sub" + n, "tag", "platform", "value", 3, "leaf", true, "children", List.of()))));
		String id = newServer(n);
		// Renamed before the sync; the assertions below expect the local name to survive it.
		graphql("mutation { updateWiseServer(server: {id: \"" + id + "\", name: \"cu" + n + "\"}) { id } }", null);
		// The sync is awaited by polling below until syncTime is set.
		graphql("mutation { syncWiseServer(serverId: \"" + id + "\") { id } }", null);
		JsonNode server = null;
		// the sync walks every user and object of the shared stand-in, which grows with each run: allow it minutes
		for (int i = 0; i < 360 && (server == null || server.get("syncTime").isNull()); i++) {
			// At most 360 polls of 500 ms, about 180 seconds; if syncTime is still null then, the
			// assertion on it fails with the server shown.
			Thread.sleep(500);
			server = graphql("{ wiseServers(filterStr: \"id#EQUAL#" + id + "\") { name management syncTime message region { name } avaliableZone { name } } }", null)
					.at("/wiseServers/0");
		}
		assertEquals("cu" + n, server.get("name").asText());
		assertEquals("127.0.0.1:18001", server.get("management").asText());
		assertFalse(server.get("syncTime").isNull(), server.toString());
		assertEquals("z" + n, server.at("/avaliableZone/name").asText());
		// One query reads everything the sync should have made for this server; it is run again
		// after the VM is deleted.
		String q = "{ virtualMachines(filterStr: \"wiseServerId#EQUAL#" + id + "_&_remoteId#EQUAL#" + vm + "\") { name hostId zone { name } }"
				+ " vmTemplates(filterStr: \"wiseServerId#EQUAL#" + id + "_&_name#EQUAL#tpl" + n + "\") { cpu memory scName }"
				+ " appServers(filterStr: \"wiseServerId#EQUAL#" + id + "_&_name#EQUAL#h" + n + "\") { address }"
				+ " wiseServerConfigs(wiseServerId: \"" + id + "\") { name value }"
				+ " regions(filterStr: \"name#EQUAL#r" + n + "\") { avaliableZones { name } } }";
		JsonNode synced = graphql(q, null);
		assertEquals("vm" + n, synced.at("/virtualMachines/0/name").asText());
		// The VM is tied to a local host and carries the server's zone.
		assertFalse(synced.at("/virtualMachines/0/hostId").isNull());
		assertEquals("z" + n, synced.at("/virtualMachines/0/zone/name").asText());
		assertEquals(4096, synced.at("/vmTemplates/0/memory").asInt());
		assertEquals("sc" + n, synced.at("/vmTemplates/0/scName").asText());
		assertEquals("10.66.0.2", synced.at("/appServers/0/address").asText());
		// The child setting's numeric value 3 comes back as the string "3".
		assertTrue(synced.get("wiseServerConfigs").toString().contains("{\"name\":\"sub" + n + "\",\"value\":\"3\"}"), synced.toString());
		assertEquals("z" + n, synced.at("/regions/0/avaliableZones/0/name").asText());

		// a VM gone from the cloud OS is dropped by the next VM sync
		HTTP.delete(CLOUDOS + "/_stub/vms/" + vm);
		graphql("mutation { syncVirtualMachines(wiseServerId: \"" + id + "\") { id } }", null);
		assertEquals(0, graphql(q, null).get("virtualMachines").size());

		// deleting the server removes what was kept under it, packages and models included
		graphql("mutation { createDiskPackage(diskPackage: {name: \"d" + n + "\", size: 10, wiseServerId: \"" + id + "\", avaliable: true}) { id } }", null);
		graphql("mutation { createVirtualMachineModel(virtualMachineModel: {name: \"m" + n + "\", wiseServerId: \"" + id + "\", cpuCore: 2, avaliable: true}) { id } }", null);
		// deleteWiseServer answers with the deleted server's id.
		assertEquals(id, graphql("mutation { deleteWiseServer(serverId: \"" + id + "\") { id } }", null).at("/deleteWiseServer/id").asText());
		JsonNode after = graphql("{ wiseServers(filterStr: \"id#EQUAL#" + id + "\") { id } vmTemplates(filterStr: \"wiseServerId#EQUAL#" + id + "\") { id }"
				+ " appServers(filterStr: \"wiseServerId#EQUAL#" + id + "\") { id } wiseServerConfigs(wiseServerId: \"" + id + "\") { id }"
				+ " virtualMachineModels(filterStr: \"wiseServerId#EQUAL#" + id + "\") { id } diskPackages { name } }", null);
		for (String list : List.of("wiseServers", "vmTemplates", "appServers", "wiseServerConfigs", "virtualMachineModels")) {
			assertEquals(0, after.get(list).size(), list);
		}
		// diskPackages is not filtered by server, so the check is that this run's package name is
		// gone.
		assertFalse(after.get("diskPackages").toString().contains("d" + n));
	}

	@Test
	void appServersAndRemoteAppsAreAddedAndRemovedOnCloudOs() throws Exception {
		String n = uid();
		String id = newServer(n);
		// Adding an app server creates a collection host in the stub; the local record keeps the
		// host's stub id as remoteId and its IP as address.
		JsonNode as = graphql("mutation { addAppServer(wiseServerId: \"" + id + "\", payload: {collectionHostIp: \"10.67.0.1\", collectionHostName: \"as" + n + "\","
				+ " collectionHostOs: \"win\", collectionHostUserName: \"a\", collectionHostPassword: \"b\", collectionHostType: \"rds\", isPrivate: true})"
				+ " { id remoteId isPrivate address } }", null).get("addAppServer");
		assertTrue(as.get("isPrivate").asBoolean());
		assertEquals("10.67.0.1", as.get("address").asText());
		String asId = as.get("id").asText();
		long remote = as.get("remoteId").asLong();
		assertTrue(stub("collectionhosts").has(String.valueOf(remote)));

		// The app is added to the host by the host's stub id, with its icon sent as a data URI.
		JsonNode apps = graphql("mutation { addRdApp(appServerId: \"" + asId + "\", payload: {alias: \"app" + n + "\", fullName: \"App\", filePath: \"c:/a.exe\","
				+ " collectionHostId: " + remote + ", iconBase64: \"data:image/png;base64,AAAA\"}) { remoteApps { id name remoteId } } }", null).at("/addRdApp/remoteApps");
		assertEquals(1, apps.size());
		assertEquals("app" + n, apps.at("/0/name").asText());
		String remoteApp = apps.at("/0/remoteId").asText();
		// The stub holds only the base64 part after the data URI prefix.
		assertEquals("AAAA", stub("apps").at("/" + remoteApp + "/iconBase64").asText());
		// Updating with only id, remoteId and category keeps the existing name.
		JsonNode app = graphql("mutation { updateRdApp(rdApp: {id: \"" + apps.at("/0/id").asText() + "\", remoteId: " + remoteApp + ", category: \"cad\"}) { name category } }", null).get("updateRdApp");
		assertEquals("cad", app.get("category").asText());
		assertEquals("app" + n, app.get("name").asText());

		// Deleting the only app leaves the server's app list empty and removes the app from the
		// stub.
		assertEquals(0, graphql("mutation { delRdApp(appServerId: \"" + asId + "\", appId: \"" + apps.at("/0/id").asText() + "\") { remoteApps { id } } }", null)
				.get("delRdApp").get("remoteApps").size());
		assertFalse(stub("apps").has(remoteApp));

		// Deleting the app server drops it from the local list and its collection host from the
		// stub.
		JsonNode left = graphql("mutation { delAppServer(wiseServerId: \"" + id + "\", appServerId: \"" + asId + "\") { appServers { id } } }", null)
				.get("delAppServer").get("appServers");
		assertFalse(left.toString().contains(asId));
		assertFalse(stub("collectionhosts").has(String.valueOf(remote)));
		graphql("mutation { deleteWiseServer(serverId: \"" + id + "\") { id } }", null);
	}

	@Test
	void regionPropertiesAreTheRegionsOwn() throws Exception {
		String n = uid();
		String region = graphql("mutation { createRegion(region: {name: \"rp" + n + "\"}) { id } }", null).at("/createRegion/id").asText();
		// A property saved directly through PropertyManager under the new region's id; the region
		// query must return exactly this one key and value.
		SpringContextHelper.getBean(PropertyManager.class).saveOrUpdate(new Property(region, null, "", "Region", "k" + n, "v" + n));
		JsonNode props = graphql("{ regions(filterStr: \"id#EQUAL#" + region + "\") { properties { propKey propValue } } }", null).at("/regions/0/properties");
		assertEquals("[{\"propKey\":\"k" + n + "\",\"propValue\":\"v" + n + "\"}]", props.toString());
	}

	@Test
	void remoteAppsOfAGroupAreTheAppsAssignedToIt() throws Exception {
		String n = uid();
		String id = newServer(n);
		// Two apps on one server with only the first assigned to a new group, so the group's list
		// must hold the first and not the second.
		String assigned = newApp(id, n);
		String other = newApp(id, n + "b");
		String group = SpringContextHelper.getBean(GroupManager.class).saveOrUpdate(new Group("ga" + n, "", false, "ga" + n + ".com", false, "global", new Date())).getId();
		// Assigned with bill type package, and unassigned below before the server is deleted.
		graphql("mutation { adminAssignGroupApp(groupId: \"" + group + "\", appId: \"" + assigned + "\", billType: \"package\") { id } }", null);
		String apps = graphql("{ remoteAppsByGroupId(groupId: \"" + group + "\") { id } }", null).get("remoteAppsByGroupId").toString();
		assertTrue(apps.contains(assigned), apps);
		assertFalse(apps.contains(other), apps);
		graphql("mutation { adminUnassignedGroupApp(groupId: \"" + group + "\", appId: \"" + assigned + "\") { id } }", null);
		graphql("mutation { deleteWiseServer(serverId: \"" + id + "\") { id } }", null);
	}

	@Test
	void privateServerIsAssignedToItsGroup() throws Exception {
		UsersJobTest.ensureServers(); // a group is created on the default cloud server
		String n = uid();
		// A group with propCloud true, created through GraphQL with no businesses and no servers.
		String group = graphql("mutation { createGroup(group: {name: \"pg" + n + "\", addomain: \"pg" + n + ".com\", propCloud: true, privateLine: false,"
				+ " preferArrearage: false, accountType: \"global\"}, busIds: [], serverIds: []) { id } }", null).at("/createGroup/id").asText();
		// A private server owned by that group.
		String id = graphql("mutation { createWiseServer(server: {name: \"ps" + n + "\", management: \"127.0.0.1:18001\", intranet: \"127.0.0.1:18001\","
				+ " address: \"127.0.0.1:18001\", username: \"admin\", password: \"admin\", avaliable: true, isPrivate: true, isDefault: false,"
				+ " groupId: \"" + group + "\"}) { id } }", null).at("/createWiseServer/id").asText();
		JsonNode server = graphql("{ wiseServers(filterStr: \"id#EQUAL#" + id + "\") { groupId enterprise } userWiseClouds(filterStr: \"targetId#EQUAL#" + group + "\")"
				+ " { wiseServerId billType active expireTime } privateWiseServers(groupId: \"" + group + "\") { id } }", null);
		// The server's enterprise field reads the owning group's name.
		assertEquals("pg" + n, server.at("/wiseServers/0/enterprise").asText());
		// Creating the server also made exactly one userWiseClouds record for the group, pointing
		// at it and expiring in the year after the current one.
		assertEquals(1, server.get("userWiseClouds").size());
		assertEquals(id, server.at("/userWiseClouds/0/wiseServerId").asText());
		assertTrue(server.at("/userWiseClouds/0/expireTime").asText().startsWith(String.valueOf(java.time.LocalDate.now().getYear() + 1)));
		assertTrue(server.get("privateWiseServers").toString().contains(id));
		graphql("mutation { deleteWiseServer(serverId: \"" + id + "\") { id } }", null);
		// Deleting the server removes that record as well.
		assertEquals(0, graphql("{ userWiseClouds(filterStr: \"targetId#EQUAL#" + group + "\") { id } }", null).get("userWiseClouds").size());
	}

	@Test
	void vmTemplatesModelsAndPackages() throws Exception {
		String n = uid();
		String id = newServer(n);
		long vm = seedVm(n);
		// The VM is synced in first so a local id exists to set a template on.
		graphql("mutation { syncVirtualMachines(wiseServerId: \"" + id + "\") { id } }", null);
		String vmId = graphql("{ virtualMachines(filterStr: \"remoteId#EQUAL#" + vm + "\") { id } }", null).at("/virtualMachines/0/id").asText();
		String model = graphql("mutation { createVirtualMachineModel(virtualMachineModel: {name: \"m" + n + "\", wiseServerId: \"" + id + "\", cpuCore: 4,"
				+ " avaliable: true}) { id } }", null).at("/createVirtualMachineModel/id").asText();
		// A VM model id is accepted as templateId, and the VM then reports the model's name as its
		// template.
		assertEquals("m" + n, graphql("mutation { setVmTemplate(vmId: \"" + vmId + "\", templateId: \"" + model + "\") { vmTemplate { name } } }", null)
				.at("/setVmTemplate/vmTemplate/name").asText());
		graphql("mutation { createDiskPackage(diskPackage: {name: \"d" + n + "\", size: 10, wiseServerId: \"" + id + "\", avaliable: true}) { id } }", null);
		// A user package of size 5, updated to 9; the package list must show the new size.
		String upk = graphql("mutation { createUserPackage(userPackage: {name: \"u" + n + "\", size: 5, ptype: \"account\", avaliable: true}) { id } }", null)
				.at("/createUserPackage/id").asText();
		assertEquals(9, graphql("mutation { updateUserPackage(userPackage: {id: \"" + upk + "\", size: 9}) { size } }", null).at("/updateUserPackage/size").asInt());
		// The ByType lists with publicCloud true include the package and model made under this
		// public server.
		JsonNode lists = graphql("{ diskPackagesByType(publicCloud: true) { name } virtualMachineModelsByType(publicCloud: true) { name } userPackages { name size } }", null);
		assertTrue(lists.get("diskPackagesByType").toString().contains("d" + n));
		assertTrue(lists.get("virtualMachineModelsByType").toString().contains("m" + n));
		assertTrue(lists.get("userPackages").toString().contains("{\"name\":\"u" + n + "\",\"size\":9}"));
		// Cleanup removes the user package, then the server with what it holds.
		graphql("mutation { deleteUserPackage(userPackageId: \"" + upk + "\") { id } }", null);
		graphql("mutation { deleteWiseServer(serverId: \"" + id + "\") { id } }", null);
	}
}

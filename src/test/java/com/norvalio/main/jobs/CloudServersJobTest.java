package com.norvalio.main.jobs;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvalio.main.ServiceTest;

class CloudServersJobTest extends ServiceTest {

	static final String CLOUDOS = "http://127.0.0.1:18001";

	static JsonNode seed(String collection, Object body) throws Exception {
		return JSON.readTree(HTTP.postForObject(CLOUDOS + "/_stub/" + collection, body, String.class)).get(0);
	}

	/** A cloud OS (stand-in) server in a new region and zone; its id. */
	static String newServer(String n) throws Exception {
		String region = graphql("mutation { createRegion(region: {name: \"r" + n + "\"}) { id } }", null).at("/createRegion/id").asText();
		String zone = graphql("mutation { createAvaliableZone(zone: {name: \"z" + n + "\", regionId: \"" + region + "\"}) { id } }", null).at("/createAvaliableZone/id").asText();
		return graphql("mutation { createWiseServer(server: {name: \"cs" + n + "\", management: \"127.0.0.1:18001\", intranet: \"127.0.0.1:18001\","
				+ " address: \"127.0.0.1:18001\", username: \"admin\", password: \"admin\", avaliable: true, isPrivate: false, isDefault: false,"
				+ " wiseDiskServerUrl: \"127.0.0.1:18003\", regionId: \"" + region + "\", zoneId: \"" + zone + "\","
				+ " groupId: \"-1\"}) { id } }", null).at("/createWiseServer/id").asText();
	}

	/** A public-cloud user (made on the outside servers too); its id. */
	static String newUser(String name) throws Exception {
		String group = graphql("{ groups(filterStr: \"name#EQUAL#公有云域\") { id } }", null).at("/groups/0/id").asText();
		String org = graphql("{ orgs(filterStr: \"groupId#EQUAL#" + group + "_&_name#EQUAL#根部门\") { id } }", null).at("/orgs/0/id").asText();
		String role = graphql("{ roles(filterStr: \"name#EQUAL#公有云成员\") { id } }", null).at("/roles/0/id").asText();
		return graphql("mutation($u: UserInput, $r: [String]) { createUser(newUser: $u, roleIds: $r, sendMail: false, accountId: null) { id } }",
				Map.of("u", Map.of("username", name, "password", "Secret123", "email", name + "@mail.example", "alias", name, "groupId", group, "orgId", org), "r", List.of(role)))
				.at("/createUser/id").asText();
	}

	/** A remote app on a new collection host of the cloud OS, synced in; the local app id. */
	static String newApp(String serverId, String n) throws Exception {
		long host = seed("collectionhosts", Map.of("collectionHostName", "h" + n, "collectionHostIp", "10.66.0.1", "status", "active", "online", true)).get("id").asLong();
		seed("apps", Map.of("collectionHostId", host, "displayName", "app" + n, "alias", "app" + n, "appType", 0, "userNames", List.of(), "teamIds", List.of()));
		graphql("mutation { syncAppServers(wiseServerId: \"" + serverId + "\") { id } }", null);
		return graphql("{ rdApps(filterStr: \"wiseServerId#EQUAL#" + serverId + "_&_name#EQUAL#app" + n + "\") { id } }", null).at("/rdApps/0/id").asText();
	}

	static void p(String label, String q) throws Exception {
		System.out.println("XX " + label + " " + graphqlAnswer(q, null));
	}

	@Test
	void explore() throws Exception {
		String n = UUID.randomUUID().toString().substring(0, 8);
		String region = graphql("mutation { createRegion(region: {name: \"r" + n + "\"}) { id } }", null).at("/createRegion/id").asText();
		String zone = graphql("mutation { createAvaliableZone(zone: {name: \"z" + n + "\", regionId: \"" + region + "\"}) { id } }", null).at("/createAvaliableZone/id").asText();
		String id = graphql("mutation { createWiseServer(server: {name: \"cs" + n + "\", management: \"127.0.0.1:18001\", intranet: \"127.0.0.1:18001\","
				+ " address: \"127.0.0.1:18001\", username: \"admin\", password: \"admin\", avaliable: true, isPrivate: false, regionId: \"" + region + "\", zoneId: \"" + zone + "\","
				+ " groupId: \"-1\"}) { id } }", null).at("/createWiseServer/id").asText();
		long env = seed("environments", Map.of("name", "env" + n, "type", "kvm")).get("id").asLong();
		long clu = seed("clusters", Map.of("envId", env, "name", "clu" + n)).get("id").asLong();
		long host = seed("hosts", Map.of("clusterId", clu, "address", "10.77.0." + (clu % 200), "status", "active", "name", "h" + n, "cpucore", 8, "ram", 64)).get("id").asLong();
		seed("vms", Map.of("clusterid", clu, "hostip", "10.77.0." + (clu % 200), "name", "vm" + n, "username", "admin", "pstate", "on", "dstate", "active", "ipaddress", "10.77.1.1"));
		long sc = seed("servicecenters", Map.of("name", "sc" + n)).get("id").asLong();
		seed("templates", Map.of("scId", sc, "name", "tpl" + n, "cpu", 2, "memory", 4096, "ostype", "linux"));
		p("syncVMs", "mutation { syncVirtualMachines(wiseServerId: \"" + id + "\") { id } }");
		p("vms", "{ virtualMachines(filterStr: \"wiseServerId#EQUAL#" + id + "\") { id name hostId remoteId zone { name } } }");
		p("hosts", "{ wiseServers(filterStr: \"id#EQUAL#" + id + "\") { wiseHosts { name cpucore ram virtualMachines { name } } avaliableZone { name } region { name } } }");
		p("syncTpl", "mutation { syncVmTemplates(wiseServerId: \"" + id + "\") { id } }");
		p("tpls", "{ vmTemplates(filterStr: \"wiseServerId#EQUAL#" + id + "\") { id name cpu memory scName } }");
		p("addAS", "mutation { addAppServer(wiseServerId: \"" + id + "\", payload: {collectionHostIp: \"10.77.2.1\", collectionHostName: \"as" + n + "\", collectionHostOs: \"win\", collectionHostUserName: \"a\", collectionHostPassword: \"b\", collectionHostType: \"rds\", isPrivate: true}) { id name remoteId isPrivate address } }");
		JsonNode as = graphql("{ appServers(filterStr: \"wiseServerId#EQUAL#" + id + "_&_name#EQUAL#as" + n + "\") { id remoteId } }", null).get("appServers");
		System.out.println("XX as " + as);
		if (as.size() > 0) {
			String asId = as.get(0).get("id").asText();
			long remote = as.get(0).get("remoteId").asLong();
			p("addApp", "mutation { addRdApp(appServerId: \"" + asId + "\", payload: {alias: \"app" + n + "\", fullName: \"App " + n + "\", filePath: \"c:/a.exe\", collectionHostId: " + remote + "}) { id remoteApps { id name remoteId } } }");
			p("rdApps", "{ rdApps(filterStr: \"appServerId#EQUAL#" + asId + "\") { id name remoteId wiseServerId } }");
			JsonNode apps = graphql("{ rdApps(filterStr: \"appServerId#EQUAL#" + asId + "\") { id } }", null).get("rdApps");
			if (apps.size() > 0) {
				p("delApp", "mutation { delRdApp(appServerId: \"" + asId + "\", appId: \"" + apps.get(0).get("id").asText() + "\") { id remoteApps { id } } }");
			}
			p("syncRdApps", "mutation { syncRdApps(appServerId: \"" + asId + "\") { id remoteApps { id } } }");
			p("updAS", "mutation { updateAppServerPrivate(appServerId: \"" + asId + "\", isPrivate: false) { isPrivate } }");
			p("delAS", "mutation { delAppServer(wiseServerId: \"" + id + "\", appServerId: \"" + asId + "\") { id appServers { id name } } }");
		}
		p("update", "mutation { updateWiseServer(server: {id: \"" + id + "\", name: \"cu" + n + "\"}) { id name management } }");
		p("disk", "mutation { createDiskPackage(diskPackage: {name: \"d" + n + "\", size: 10, wiseServerId: \"" + id + "\", avaliable: true}) { id name } }");
		p("ldisk", "mutation { createLocalDiskPackage(localDiskPackage: {name: \"d" + n + "\", size: 10, wiseServerId: \"" + id + "\", avaliable: true}) { id name } }");
		p("upk", "mutation { createUserPackage(userPackage: {name: \"u" + n + "\", size: 10, ptype: \"disk\"}) { id name } }");
		p("pkgs", "{ diskPackages { id name } userPackages { id name } diskPackagesByType(publicCloud: true) { id name } }");
		p("vmm", "mutation { createVirtualMachineModel(virtualMachineModel: {name: \"m" + n + "\", wiseServerId: \"" + id + "\", cpuCore: 2, avaliable: true}) { id name } }");
		p("vmms", "{ virtualMachineModels(filterStr: \"wiseServerId#EQUAL#" + id + "\") { id name } virtualMachineModelsByType(publicCloud: true) { id name } }");
		p("regions", "{ regions(filterStr: \"id#EQUAL#" + region + "\") { name availableZones { name wiseServers { name } } avaliableZones { name } } }");
		p("sync", "mutation { syncWiseServer(serverId: \"" + id + "\") { id } }");
		Thread.sleep(4000);
		p("synced", "{ wiseServers(filterStr: \"id#EQUAL#" + id + "\") { syncTime message appServers { name } } wiseServerConfigs(wiseServerId: \"" + id + "\") { name value } }");
		p("delete", "mutation { deleteWiseServer(serverId: \"" + id + "\") { id } }");
		p("after", "{ virtualMachines(filterStr: \"wiseServerId#EQUAL#" + id + "\") { id } vmTemplates(filterStr: \"wiseServerId#EQUAL#" + id + "\") { id } appServers(filterStr: \"wiseServerId#EQUAL#" + id + "\") { id } wiseServers(filterStr: \"id#EQUAL#" + id + "\") { id } }");
	}
}

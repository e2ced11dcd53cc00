package com.norvalio.main.jobs;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvalio.main.ServiceTest;

class ResourcesJobTest extends ServiceTest {

	static void p(String label, String q) throws Exception {
		System.out.println("XX " + label + " " + graphqlAnswer(q, null));
	}

	static String stubApp(String name) throws Exception {
		JsonNode apps = JSON.readTree(HTTP.getForObject("http://127.0.0.1:18001/_stub", String.class)).path("apps");
		for (JsonNode a : apps) if (name.equals(a.path("displayName").asText())) return a.toString();
		return null;
	}

	@Test
	void explore() throws Exception {
		String n = UUID.randomUUID().toString().substring(0, 8);
		String server = CloudServersJobTest.newServer(n);
		String user = CloudServersJobTest.newUser("ru" + n);
		String app = CloudServersJobTest.newApp(server, n);
		System.out.println("XX ids " + server + " " + user + " " + app);
		// disks / links / optimize / accounts
		String disk = graphql("mutation { createDiskPackage(diskPackage: {name: \"d" + n + "\", size: 10, wiseServerId: \"" + server + "\", avaliable: true}) { id } }", null).at("/createDiskPackage/id").asText();
		p("udisk", "mutation { adminAssignUserDisk(userId: \"" + user + "\", diskPackageId: \"" + disk + "\", expireTime: \"2030-01-01\", billType: \"package\") { id } }");
		p("udisks", "{ userDisks(filterStr: \"userId#EQUAL#" + user + "\") { id size diskPackageId expireTime active } }");
		p("cdisk", "mutation { customAssignUserDisk(userId: \"" + user + "\", size: 7) { id } }");
		p("udisks2", "{ userDisks(filterStr: \"userId#EQUAL#" + user + "\") { id size diskPackageId expireTime } }");
		String gname = "g" + n;
		String g = graphql("mutation { createGroup(group: {name: \"" + gname + "\", addomain: \"" + gname + ".com\", propCloud: false, privateLine: false, preferArrearage: false, accountType: \"global\"}, busIds: [], serverIds: []) { id } }", null).at("/createGroup/id").asText();
		System.out.println("XX group " + g);
		p("gdisk", "mutation { adminAssignGroupDisk(groupId: \"" + g + "\", diskPackageId: \"" + disk + "\", expireTime: \"2030-01-01\", billType: \"package\") { id size expireTime diskPackageId } }");
		String link = graphql("mutation { createLinkPackage(linkPackage: {name: \"l" + n + "\", size: 10, wiseServerId: \"" + server + "\", avaliable: true}) { id } }", null).at("/createLinkPackage/id").asText();
		p("glink", "mutation { adminAssignGroupLink(groupId: \"" + g + "\", linkPackageId: \"" + link + "\", expireTime: \"2030-01-01\", billType: \"package\") { id expireTime } }");
		String opt = graphqlAnswer("mutation { createOptimizePackage(optimizePackage: {name: \"o" + n + "\", wiseServerId: \"" + server + "\", avaliable: true}) { id } }", null).toString();
		System.out.println("XX opt " + opt);
		String upk = graphql("mutation { createUserPackage(userPackage: {name: \"u" + n + "\", size: 10, ptype: \"account\"}) { id } }", null).at("/createUserPackage/id").asText();
		p("gacc", "mutation { adminAssignGroupAccount(groupId: \"" + g + "\", userPackageId: \"" + upk + "\", expireTime: \"2030-01-01\", billType: \"package\") { id expireTime } }");
		p("glists", "{ groupDisks(filterStr: \"groupId#EQUAL#" + g + "\") { id } groupLinks(filterStr: \"groupId#EQUAL#" + g + "\") { id } groupAccounts(filterStr: \"groupId#EQUAL#" + g + "\") { id } }");
		// authorizations
		p("auth", "mutation { updateUserAuthorizes(resourceIds: [\"CADAPP_" + app + "\", \"WISEOS_" + server + "\"], userId: \"" + user + "\", platType: \"wiseos\", isPrivate: false) { id resId resType platType } }");
		p("auth2", "mutation { updateUserAuthorizes(resourceIds: [\"WISEOS_" + server + "\"], userId: \"" + user + "\", platType: \"wiseos\", isPrivate: false) { id resId resType platType } }");
		// VM
		JsonNode vm = JSON.readTree(HTTP.postForObject("http://127.0.0.1:18001/_stub/vms", Map.of("name", "vm" + n, "username", "admin", "pstate", "on", "dstate", "active"), String.class)).get(0);
		long env = CloudServersJobTest.seed("environments", Map.of("name", "env" + n, "type", "kvm")).get("id").asLong();
		long clu = CloudServersJobTest.seed("clusters", Map.of("envId", env, "name", "clu" + n)).get("id").asLong();
		CloudServersJobTest.seed("hosts", Map.of("clusterId", clu, "address", "10.78.0." + (clu % 200), "status", "active", "name", "h" + n));
		CloudServersJobTest.seed("vms", Map.of("clusterid", clu, "hostip", "10.78.0." + (clu % 200), "name", "vm" + n, "username", "admin", "pstate", "on", "dstate", "active", "ipaddress", "10.78.1.1"));
		graphql("mutation { syncVirtualMachines(wiseServerId: \"" + server + "\") { id } }", null);
		String vmId = graphql("{ virtualMachines(filterStr: \"wiseServerId#EQUAL#" + server + "_&_name#EQUAL#vm" + n + "\") { id } }", null).at("/virtualMachines/0/id").asText();
		p("avm", "mutation { adminAssignUserVm(userId: \"" + user + "\", vmId: \"" + vmId + "\", expireTime: \"2030-01-01\", billType: \"package\") { id } }");
		p("uvms", "{ userVms(filterStr: \"userId#EQUAL#" + user + "\") { id vmId expireTime billType active status lastOrder } }");
		System.out.println("XX stubvm " + JSON.readTree(HTTP.getForObject("http://127.0.0.1:18001/_stub", String.class)).path("vms").toString().replaceAll(".*(\\{[^{}]*vm" + n + "[^{}]*\\}).*", "$1"));
		p("avm2", "mutation { adminAssignUserVm(userId: \"" + user + "\", vmId: \"" + vmId + "\", expireTime: \"2031-01-01\", billType: \"month\") { id } }");
		p("uvms2", "{ userVms(filterStr: \"userId#EQUAL#" + user + "\") { id vmId expireTime billType lastOrder } }");
		String uvm = graphql("{ userVms(filterStr: \"userId#EQUAL#" + user + "\") { id } }", null).at("/userVms/0/id").asText();
		String bind = graphql("mutation { createBindPackage(bindPackage: {name: \"b" + n + "\", size: 1, wiseServerId: \"" + server + "\", avaliable: true}) { id } }", null).at("/createBindPackage/id").asText();
		String ld = graphql("mutation { createLocalDiskPackage(localDiskPackage: {name: \"ld" + n + "\", size: 50, wiseServerId: \"" + server + "\", avaliable: true}) { id } }", null).at("/createLocalDiskPackage/id").asText();
		p("ubind", "mutation { createUserBind(userId: \"" + user + "\", parentResourceId: \"" + uvm + "\", bindPackageId: \"" + bind + "\", billType: \"package\") { id parentResourceId startBill expireTime discount } }");
		p("uld", "mutation { createUserLocalDisk(userId: \"" + user + "\", parentResourceId: \"" + uvm + "\", localDiskPackageId: \"" + ld + "\", billType: \"package\") { id parentResourceId startBill expireTime discount } }");
		p("markvm", "mutation { markBillingUserVm(userVmId: \"" + uvm + "\", billing: true) { id startBill } }");
		p("children", "{ userBinds(filterStr: \"parentResourceId#EQUAL#" + uvm + "\") { id startBill } userLocalDisks(filterStr: \"parentResourceId#EQUAL#" + uvm + "\") { id startBill } }");
		p("extvm", "mutation { adminExtensionUserVm(userId: \"" + user + "\", vmId: \"" + vmId + "\", expireTime: \"2032-01-01\", billType: \"package\") { id } }");
		p("uvms3", "{ userVms(filterStr: \"userId#EQUAL#" + user + "\") { id expireTime billType lastOrder } }");
		p("unvm", "mutation { adminUnassignUserVm(userId: \"" + user + "\", vmId: \"" + vmId + "\") { id } }");
		p("uvms4", "{ userVms(filterStr: \"userId#EQUAL#" + user + "\") { id } userBinds(filterStr: \"parentResourceId#EQUAL#" + uvm + "\") { id } }");
		// app server
		String as = graphql("{ appServers(filterStr: \"wiseServerId#EQUAL#" + server + "_&_name#EQUAL#h" + n + "\") { id } }", null).at("/appServers/0/id").asText();
		p("aas", "mutation { adminAssignUserAppServer(userId: \"" + user + "\", appServerId: \"" + as + "\", expireTime: \"2030-01-01\", billType: \"package\") { id } }");
		p("uas", "{ userAppServers: appServerResources(userId: \"" + user + "\") { id name } }");
		p("unas", "mutation { adminUnassignUserAppServer(userId: \"" + user + "\", appServerId: \"" + as + "\") { id } }");
		// physics server
		String ps = graphql("mutation { createPhysicsServer(server: {wiseServerId: \"" + server + "\", poolName: \"pool" + n + "\", note: \"n\", hostName: \"ph" + n + "\", ipAddress: \"10.88.0.1\", adminUser: \"adm\", adminPwd: \"pw\", maxConnPerUser: 2}) { id } }", null).at("/createPhysicsServer/id").asText();
		p("aps", "mutation { adminAssignUserPhysicsServer(userId: \"" + user + "\", appServerId: \"" + ps + "\", expireTime: \"2030-01-01\", billType: \"package\") { id } }");
		p("ups", "{ userPhysicsServers(filterStr: \"userId#EQUAL#" + user + "\") { id appServerId master expireTime billType active } }");
		String ups = graphql("{ userPhysicsServers(filterStr: \"userId#EQUAL#" + user + "\") { id } }", null).at("/userPhysicsServers/0/id").asText();
		p("master", "mutation { updateUserPhysicsServerMaster(userPhysicsServerId: \"" + ups + "\") { id master } }");
		System.out.println("XX pool " + JSON.readTree(HTTP.getForObject("http://127.0.0.1:18001/_stub", String.class)).path("pools").toString().replaceAll(".*(\\{[^{}]*pool" + n + "[^{}]*\\}).*", "$1"));
		p("unps", "mutation { adminUnassignUserPhysicsServer(userId: \"" + user + "\", appServerId: \"" + ps + "\") { id } }");
		p("ups2", "{ userPhysicsServers(filterStr: \"userId#EQUAL#" + user + "\") { id } }");
		p("asps", "mutation { assignUserPhysicsServer(userId: \"" + user + "\", appServerId: \"" + ps + "\") { id } }");
		p("ups3", "{ userPhysicsServers(filterStr: \"userId#EQUAL#" + user + "\") { id master targetId status } }");
		System.out.println("XX pool2 " + JSON.readTree(HTTP.getForObject("http://127.0.0.1:18001/_stub", String.class)).path("pools").toString().replaceAll(".*(\\{[^{}]*pool" + n + "[^{}]*\\}).*", "$1"));
		p("unasps", "mutation { unassignUserPhysicsServer(userId: \"" + user + "\", appServerId: \"" + ps + "\") { id } }");
		p("ups4", "{ userPhysicsServers(filterStr: \"userId#EQUAL#" + user + "\") { id } }");
	}
}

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
		p("assign", "mutation { adminAssignUserApp(userId: \"" + user + "\", appId: \"" + app + "\", expireTime: \"2030-01-01\", billType: \"package\") { id } }");
		System.out.println("XX stubapp " + stubApp("app" + n));
		p("userApps", "{ userApps(filterStr: \"userId#EQUAL#" + user + "\") { id appId active billType expireTime discount startBill billTime lastOrder status targetId } }");
		String ua = graphql("{ userApps(filterStr: \"userId#EQUAL#" + user + "\") { id } }", null).at("/userApps/0/id").asText();
		p("mark", "mutation { markBillingUserApp(userAppId: \"" + ua + "\", billing: true) { id startBill billTime active } }");
		p("disc", "mutation { updateDiscountUserApp(userAppId: \"" + ua + "\", discount: 0.8) { id discount } }");
		p("bt", "mutation { updateBillTimeUserApp(userAppId: \"" + ua + "\", billTime: 12345) { id billTime } }");
		p("unmark", "mutation { markBillingUserApp(userAppId: \"" + ua + "\", billing: false) { id startBill billTime active } }");
		p("reassign", "mutation { adminAssignUserApp(userId: \"" + user + "\", appId: \"" + app + "\", expireTime: \"2031-01-01\", billType: \"month\") { id } }");
		p("userApps2", "{ userApps(filterStr: \"userId#EQUAL#" + user + "\") { id billType expireTime lastOrder } }");
		p("ext", "mutation { adminExtensionUserApp(userId: \"" + user + "\", appId: \"" + app + "\", expireTime: \"2032-01-01\", billType: \"package\") { id } }");
		p("userApps3", "{ userApps(filterStr: \"userId#EQUAL#" + user + "\") { id billType expireTime lastOrder } }");
		p("unassign", "mutation { adminUnassignUserApp(userId: \"" + user + "\", appId: \"" + app + "\") { id } }");
		System.out.println("XX stubapp2 " + stubApp("app" + n));
		p("userApps4", "{ userApps(filterStr: \"userId#EQUAL#" + user + "\") { id } }");
		String group = graphql("{ groups(filterStr: \"name#EQUAL#公有云域\") { id } }", null).at("/groups/0/id").asText();
		p("gapp", "mutation { adminAssignGroupApp(groupId: \"" + group + "\", appId: \"" + app + "\", expireTime: \"2030-01-01\", billType: \"package\") { id } }");
		p("ungapp", "mutation { adminUnassignedGroupApp(groupId: \"" + group + "\", appId: \"" + app + "\") { id } }");
		// disks / links / optimize / accounts
		String disk = graphql("mutation { createDiskPackage(diskPackage: {name: \"d" + n + "\", size: 10, wiseServerId: \"" + server + "\", avaliable: true}) { id } }", null).at("/createDiskPackage/id").asText();
		p("udisk", "mutation { adminAssignUserDisk(userId: \"" + user + "\", diskPackageId: \"" + disk + "\", expireTime: \"2030-01-01\", billType: \"package\") { id } }");
		p("udisks", "{ userDisks(filterStr: \"userId#EQUAL#" + user + "\") { id size diskPackageId expireTime active } }");
		p("cdisk", "mutation { customAssignUserDisk(userId: \"" + user + "\", size: 7) { id } }");
		p("udisks2", "{ userDisks(filterStr: \"userId#EQUAL#" + user + "\") { id size diskPackageId expireTime } }");
		String gname = "g" + n;
		String g = graphql("mutation { createGroup(group: {name: \"" + gname + "\", addomain: \"" + gname + ".com\"}, busIds: [], serverIds: []) { id } }", null).at("/createGroup/id").asText();
		System.out.println("XX group " + g);
		p("gdisk", "mutation { adminAssignGroupDisk(groupId: \"" + g + "\", diskPackageId: \"" + disk + "\", expireTime: \"2030-01-01\", billType: \"package\") { id size expireTime diskPackageId } }");
		String link = graphql("mutation { createLinkPackage(linkPackage: {name: \"l" + n + "\", size: 10, wiseServerId: \"" + server + "\", avaliable: true}) { id } }", null).at("/createLinkPackage/id").asText();
		p("glink", "mutation { adminAssignGroupLink(groupId: \"" + g + "\", linkPackageId: \"" + link + "\", expireTime: \"2030-01-01\", billType: \"package\") { id expireTime } }");
		String opt = graphql("mutation { createOptimizePackage(optimizePackage: {name: \"o" + n + "\", wiseServerId: \"" + server + "\", avaliable: true}) { id } }", null).toString();
		System.out.println("XX opt " + opt);
		String upk = graphql("mutation { createUserPackage(userPackage: {name: \"u" + n + "\", size: 10, ptype: \"account\"}) { id } }", null).at("/createUserPackage/id").asText();
		p("gacc", "mutation { adminAssignGroupAccount(groupId: \"" + g + "\", userPackageId: \"" + upk + "\", expireTime: \"2030-01-01\", billType: \"package\") { id expireTime } }");
		p("glists", "{ groupDisks(filterStr: \"groupId#EQUAL#" + g + "\") { id } groupLinks(filterStr: \"groupId#EQUAL#" + g + "\") { id } groupAccounts(filterStr: \"groupId#EQUAL#" + g + "\") { id } }");
		// authorizations
		p("auth", "mutation { updateUserAuthorizes(resourceIds: [\"CADAPP_" + app + "\", \"WISEOS_" + server + "\"], userId: \"" + user + "\", platType: \"wiseos\", isPrivate: false) { id resId resType platType } }");
		p("auth2", "mutation { updateUserAuthorizes(resourceIds: [\"WISEOS_" + server + "\"], userId: \"" + user + "\", platType: \"wiseos\", isPrivate: false) { id resId resType platType } }");
		// VM
		JsonNode vm = JSON.readTree(HTTP.postForObject("http://127.0.0.1:18001/_stub/vms", Map.of("name", "vm" + n, "username", "admin", "pstate", "on", "dstate", "active"), String.class)).get(0);
		System.out.println("XX vmstub " + vm);
	}
}

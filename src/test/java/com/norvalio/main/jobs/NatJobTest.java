package com.norvalio.main.jobs;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.norvalio.main.ServiceTest;

class NatJobTest extends ServiceTest {

	static void p(String label, String q) throws Exception {
		System.out.println("XX " + label + " " + graphqlAnswer(q, null));
	}

	@Test
	void explore() throws Exception {
		String n = UUID.randomUUID().toString().substring(0, 8);
		String id = graphql("mutation { createWiseServer(server: {name: \"nat" + n + "\", management: \"127.0.0.1:18001\", intranet: \"127.0.0.1:18001\","
				+ " address: \"127.0.0.1:18001\", username: \"admin\", password: \"admin\", avaliable: true, isPrivate: false, groupId: \"-1\"}) { id } }", null).at("/createWiseServer/id").asText();
		String group = "g" + n;
		p("gnat", "mutation { createGroupNat(groupNat: {groupId: \"" + group + "\", address: \"127.0.0.1\", port: 2222, username: \"wisenat\", password: \"wisenat\"}) { id address port } }");
		String nat = graphql("mutation { createCloudNat(cloudNat: {groupId: \"" + group + "\", innerAddress: \"10.1.1.5:3389\", natAddress: \"1.2.3.4:" + (10000 + n.hashCode() % 5000) + "\", resourceName: \"r" + n + "\", wiseServerId: \"" + id + "\"}) { id } }", null).at("/createCloudNat/id").asText();
		p("deploy", "mutation { deployCloudNat(cloudNatId: \"" + nat + "\") { id syncTime remoteNatId } }");
		System.out.println("XX rules " + Files.readAllLines(Paths.get("/var/lib/wisenat/wisenat.rules")));
		String nat2 = graphql("mutation { createCloudNat(cloudNat: {groupId: \"" + group + "\", innerAddress: \"10.1.1.6:3389\", natAddress: \"1.2.3.4:2" + n.substring(0, 3) + "\", resourceName: \"r2" + n + "\"}) { id } }", null).at("/createCloudNat/id").asText();
		p("deployAll", "mutation { deployCloudNats(groupId: \"" + group + "\") { id syncTime remoteNatId } }");
		p("list", "{ cloudNats(filterStr: \"groupId#EQUAL#" + group + "\") { id syncTime remoteNatId } groupNats(filterStr: \"groupId#EQUAL#" + group + "\") { id } }");
		p("delete", "mutation { deleteCloudNat(cloudNatId: \"" + nat + "\") { id } }");
		p("delete2", "mutation { deleteCloudNat(cloudNatId: \"" + nat2 + "\") { id } }");
		System.out.println("XX rules2 " + Files.readAllLines(Paths.get("/var/lib/wisenat/wisenat.rules")));
		System.out.println("XX stubnats " + HTTP.getForObject("http://127.0.0.1:18001/_stub", String.class).replaceAll("(?s).*(\"nats\".*)", "$1"));
		String gbad = "gb" + n;
		p("gnatBad", "mutation { createGroupNat(groupNat: {groupId: \"" + gbad + "\", address: \"127.0.0.1\", port: 2222, username: \"wisenat\", password: \"wrong\"}) { id } }");
		String nat3 = graphql("mutation { createCloudNat(cloudNat: {groupId: \"" + gbad + "\", innerAddress: \"10.1.1.7\", natAddress: \"1.2.3.5\"}) { id } }", null).at("/createCloudNat/id").asText();
		p("deployBad", "mutation { deployCloudNat(cloudNatId: \"" + nat3 + "\") { id syncTime } }");
		p("delWS", "mutation { deleteWiseServer(serverId: \"" + id + "\") { id } }");
	}
}

package com.norvalio.main.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvalio.main.ServiceTest;

/** NAT rules deployed over SSH (NAT script on 127.0.0.1:2222) and registered in the cloud OS. */
class NatJobTest extends ServiceTest {

	/** The rules the NAT script stand-in keeps, one "gateway nat inner" line each. */
	static List<String> rules() throws Exception {
		// Read anew on each call, so checks made after a deletion see the lines removed.
		return Files.readAllLines(Paths.get("/var/lib/wisenat/wisenat.rules"));
	}

	/**
	 * The group id is any string; no group record is created, and the tests ignore the returned
	 * id.
	 */
	static String gatewayOf(String group, String password) throws Exception {
		return graphql("mutation { createGroupNat(groupNat: {groupId: \"" + group + "\", address: \"127.0.0.1\", port: 2222, username: \"wisenat\","
				+ " password: \"" + password + "\"}) { id } }", null).at("/createGroupNat/id").asText();
	}

	/**
	 * A null server omits wiseServerId, leaving a rule tied to no cloud server; the tests expect
	 * such a rule to get no remoteNatId.
	 */
	static String nat(String group, String inner, String outer, String server) throws Exception {
		return graphql("mutation { createCloudNat(cloudNat: {groupId: \"" + group + "\", innerAddress: \"" + inner + "\", natAddress: \"" + outer + "\","
				+ " resourceName: \"r\"" + (server == null ? "" : ", wiseServerId: \"" + server + "\"") + "}) { id } }", null).at("/createCloudNat/id").asText();
	}

	@Test
	void natRuleIsDeployedOverSshRegisteredAndRemoved() throws Exception {
		// n appears in every address of this run, as a port and cut to four characters in the
		// inner address, so a plain search for n finds leftover rules.
		String n = CloudServersJobTest.uid();
		String server = CloudServersJobTest.newServer(n);
		String group = "g" + n;
		gatewayOf(group, "wisenat");
		String first = nat(group, "10.1." + n.substring(0, 4) + ":3389", "1.2.3.4:" + n, server);
		JsonNode deployed = graphql("mutation { deployCloudNat(cloudNatId: \"" + first + "\") { syncTime remoteNatId } }", null).get("deployCloudNat");
		assertFalse(deployed.get("syncTime").isNull());
		String remote = deployed.get("remoteNatId").asText();
		// Each rule line reads gateway address, outer address, inner address; the second argument
		// lists the file when the check fails.
		assertTrue(rules().contains("127.0.0.1 1.2.3.4:" + n + " 10.1." + n.substring(0, 4) + ":3389"), rules().toString());
		// The stub's nats entries are keyed by the remote id returned from deployment and use its
		// field names outterIp and innerIp.
		JsonNode registered = CloudServersJobTest.stub("nats").get(remote);
		assertEquals("1.2.3.4:" + n, registered.get("outterIp").asText());
		assertEquals("10.1." + n.substring(0, 4) + ":3389", registered.get("innerIp").asText());

		// deploying the group skips rules already deployed and deploys the rest (a rule without server stays local)
		String second = nat(group, "10.2.0.1", "5.6.7.8:" + n, null);
		JsonNode all = graphql("mutation { deployCloudNats(groupId: \"" + group + "\") { id syncTime remoteNatId } }", null).get("deployCloudNats");
		// Only second comes back because first already has a syncTime.
		assertEquals(1, all.size());
		assertEquals(second, all.at("/0/id").asText());
		// Without a server the rule is written over SSH but not registered remotely.
		assertTrue(all.at("/0/remoteNatId").isNull());
		assertTrue(rules().contains("127.0.0.1 5.6.7.8:" + n + " 10.2.0.1"));

		graphql("mutation { deleteCloudNat(cloudNatId: \"" + first + "\") { id } }", null);
		graphql("mutation { deleteCloudNat(cloudNatId: \"" + second + "\") { id } }", null);
		// Deletion removes the lines from the rule file as well as the records.
		assertFalse(rules().toString().contains(n));
		assertFalse(CloudServersJobTest.stub("nats").has(remote));
		assertEquals(0, graphql("{ cloudNats(filterStr: \"groupId#EQUAL#" + group + "\") { id } }", null).get("cloudNats").size());
		// The server is removed last, after the rule that referenced it.
		graphql("mutation { deleteWiseServer(serverId: \"" + server + "\") { id } }", null);
	}

	@Test
	void failedOrMissingGatewayLeavesRuleUndeployed() throws Exception {
		String n = CloudServersJobTest.uid();
		// wrong SSH password: the mutation fails and the rule stays undeployed
		String bad = "b" + n;
		gatewayOf(bad, "wrong");
		String rule = nat(bad, "10.3.0.1", "9.9.9.9:" + n, null);
		// graphqlAnswer keeps the whole answer so the errors part can be checked; the SSH login
		// with the wrong password must fail the mutation.
		assertNotNull(graphqlAnswer("mutation { deployCloudNat(cloudNatId: \"" + rule + "\") { id } }", null).get("errors"));
		// The failed deployment leaves syncTime unset.
		assertTrue(graphql("{ cloudNats(filterStr: \"id#EQUAL#" + rule + "\") { syncTime } }", null).at("/cloudNats/0/syncTime").isNull());
		// no gateway for the group: nothing is run, nothing deployed, and the rule can still be deleted
		String lone = nat("none" + n, "10.4.0.1", "8.8.8.8:" + n, null);
		// Without a gateway the mutation succeeds but returns the rule with a null syncTime.
		assertTrue(graphql("mutation { deployCloudNat(cloudNatId: \"" + lone + "\") { syncTime } }", null).at("/deployCloudNat/syncTime").isNull());
		assertEquals(0, graphql("mutation { deployCloudNats(groupId: \"none" + n + "\") { id } }", null).get("deployCloudNats").size());
		assertEquals(lone, graphql("mutation { deleteCloudNat(cloudNatId: \"" + lone + "\") { id } }", null).at("/deleteCloudNat/id").asText());
		// Neither failed rule left a line in the file.
		assertFalse(rules().toString().contains(n));
	}
}

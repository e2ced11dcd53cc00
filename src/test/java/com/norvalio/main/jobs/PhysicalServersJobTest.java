package com.norvalio.main.jobs;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvalio.main.ServiceTest;

class PhysicalServersJobTest extends ServiceTest {

	static void p(String label, String q) throws Exception {
		System.out.println("XX " + label + " " + graphqlAnswer(q, null));
	}

	@Test
	void explore() throws Exception {
		String n = UUID.randomUUID().toString().substring(0, 8);
		String id = graphql("mutation { createWiseServer(server: {name: \"ps" + n + "\", management: \"127.0.0.1:18001\", intranet: \"127.0.0.1:18001\","
				+ " address: \"127.0.0.1:18001\", username: \"admin\", password: \"admin\", avaliable: true, isPrivate: false, groupId: \"-1\"}) { id } }", null).at("/createWiseServer/id").asText();
		p("create", "mutation { createPhysicsServer(server: {wiseServerId: \"" + id + "\", poolName: \"pool" + n + "\", note: \"n\", hostName: \"h" + n + "\", ipAddress: \"10.88.0.1\", adminUser: \"adm\", adminPwd: \"pw\", maxConnPerUser: 2}) { id remoteId hostName ipAddress maxConn pstate status poolId remotePoolId online } }");
		JsonNode ps = graphql("{ physicsServers(filterStr: \"wiseServerId#EQUAL#" + id + "\") { id poolId } physicsServerPools(filterStr: \"wiseServerId#EQUAL#" + id + "\") { id name remoteId maxConnPerUser physicsServers { hostName } } }", null);
		System.out.println("XX list " + ps);
		System.out.println("XX stub " + HTTP.getForObject("http://127.0.0.1:18001/_stub", String.class).replaceAll("(?s).*(\"pools\".*?\"vmConnections\").*", "$1"));
		if (ps.get("physicsServers").size() > 0) {
			String psId = ps.get("physicsServers").get(0).get("id").asText();
			p("update", "mutation { updatePhysicsServer(server: {physicsServerId: \"" + psId + "\", hostName: \"h2" + n + "\", ipAddress: \"10.88.0.2\", adminUser: \"adm\", adminPwd: \"pw\", maxConnPerUser: 3, note: \"n2\"}) { id hostName ipAddress maxConn } }");
			p("info", "mutation { updatePhysicsServerInfo(server: {id: \"" + psId + "\", note: \"local\"}) { id note hostName } }");
			p("syncPS", "mutation { syncPhysicsServers(wiseServerId: \"" + id + "\") { id } }");
			p("list2", "{ physicsServers(filterStr: \"wiseServerId#EQUAL#" + id + "\") { id hostName poolId note } physicsServerPools(filterStr: \"wiseServerId#EQUAL#" + id + "\") { id name } }");
			JsonNode ps2 = graphql("{ physicsServers(filterStr: \"wiseServerId#EQUAL#" + id + "_&_hostName#EQUAL#h2" + n + "\") { id } }", null);
			p("delete", "mutation { deletePhysicsServer(id: \"" + ps2.at("/physicsServers/0/id").asText() + "\") { id } }");
			p("list3", "{ physicsServers(filterStr: \"wiseServerId#EQUAL#" + id + "\") { id hostName } physicsServerPools(filterStr: \"wiseServerId#EQUAL#" + id + "\") { id name } }");
		}
		p("pool", "mutation { createPhysicsServerPool(pool: {name: \"lp" + n + "\", wiseServerId: \"" + id + "\", maxConnPerUser: 1}) { id name } }");
		p("delWS", "mutation { deleteWiseServer(serverId: \"" + id + "\") { id } }");
	}
}

package com.norvalio.main.jobs;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvalio.main.ServiceTest;

class OrdersJobTest extends ServiceTest {

	static JsonNode p(String q, Map<String, Object> v) throws Exception {
		JsonNode a = graphqlAnswer(q, v);
		System.out.println("ANSWER " + q.substring(0, Math.min(70, q.length())) + " => " + a);
		return a.path("data");
	}

	@Test
	void explore() throws Exception {
		String s = UUID.randomUUID().toString().substring(0, 8);
		JsonNode host = JSON.readTree(HTTP.postForObject("http://127.0.0.1:18001/_stub/collectionhosts",
				Map.of("collectionHostName", "h" + s, "collectionHostIp", "127.0.0.1", "status", "active", "online", true), String.class)).get(0);
		HTTP.postForObject("http://127.0.0.1:18001/_stub/apps",
				Map.of("collectionHostId", host.get("id"), "displayName", "app" + s, "note", "n", "appType", 0, "userNames", List.of(), "teamIds", List.of()), String.class);
		JsonNode ws = p("mutation($s:WiseServerInput){ createWiseServer(server:$s){ id } }", Map.of("s", Map.of("name", "ws" + s,
				"management", "http://127.0.0.1:18001", "address", "http://127.0.0.1:18001", "username", "admin", "password", "admin", "groupId", "-1", "isPrivate", false, "avaliable", true)));
		String wsId = ws.path("createWiseServer").path("id").asText();
		p("mutation($w:String){ syncAppServers(wiseServerId:$w){ id } }", Map.of("w", wsId));
		JsonNode apps = p("query($f:String){ rdApps(filterStr:$f){ id name remoteId appServerId } }", Map.of("f", "wiseServerId#EQUAL#" + wsId));
		String appId = apps.path("rdApps").path(0).path("id").asText();
		JsonNode g = p("query{ groups(filterStr:\"name#EQUAL#公有云域\"){ id name } roles { id name } }", null);
		String gid = g.path("groups").path(0).path("id").asText();
		JsonNode u = p("mutation($u:UserInput){ createUser(newUser:$u, roleIds:[], sendMail:false){ id username groupId } }",
				Map.of("u", Map.of("username", "u" + s, "password", "Pass1234!", "groupId", gid, "email", "u" + s + "@example.com")));
		String uid = u.path("createUser").path("id").asText();
		JsonNode o = p("mutation($i:PurchaseInput){ createOrder(input:$i){ id name status ctype period money orderType orderAction resourceId userId trail preOrder setting descri groupId } }",
				Map.of("i", Map.of("userId", uid, "productCode", "PRO01", "productAction", "request", "chargeType", "package", "period", 720, "resourceId", appId, "money", 12.5)));
		JsonNode order = o.path("createOrder");
		p("mutation($o:[CloudOrderInput]){ paymentOrders(orders:$o){ id status startTime endTime } }", Map.of("o", List.of(JSON.convertValue(order, Map.class))));
		p("query($f:String){ userApps(filterStr:$f){ id appId status expireTime } }", Map.of("f", "userId#EQUAL#" + uid));
		p("mutation($a:String,$u:String){ releaseAppResource(appId:$a, userId:$u) }", Map.of("a", appId, "u", uid));
		p("mutation($a:String,$u:String){ trailAppResource(appId:$a, userId:$u){ id } }", Map.of("a", appId, "u", uid));
		p("mutation($a:String,$u:String){ installAppResource(appId:$a, userId:$u){ id } }", Map.of("a", appId, "u", uid));
		p("query($f:String){ userApps(filterStr:$f){ id appId status trial expireTime } cloudOrders(filterStr:$f){ id status orderAction trail } }", Map.of("f", "userId#EQUAL#" + uid));
		JsonNode o2 = p("mutation($i:PurchaseInput){ extensionOrder(input:$i){ id name status } }",
				Map.of("i", Map.of("userId", uid, "productCode", "PRO01", "productAction", "extension", "chargeType", "package", "period", 24, "resourceId", appId, "money", 1)));
		p("mutation($o:[CloudOrderInput]){ cancelOrders(orders:$o){ id status name } }", Map.of("o", List.of(Map.of("id", o2.path("extensionOrder").path("id").asText()))));
	}
}

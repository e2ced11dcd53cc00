package com.norvalio.main.jobs;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.norvalio.main.ServiceTest;

class OnlineDeployJobTest extends ServiceTest {

	static void p(String label, String q) throws Exception {
		System.out.println("XX " + label + " " + graphqlAnswer(q, null));
	}

	@Test
	void explore() throws Exception {
		String n = UUID.randomUUID().toString().substring(0, 8);
		String order = graphql("mutation { createOnlineOrder(onlineOrder: {company: \"c" + n + "\", usercount: 3}) { id orderNo } }", null).at("/createOnlineOrder/id").asText();
		p("orders", "{ onlineOrders(filterStr: \"id#EQUAL#" + order + "\") { id orderNo company } }");
		p("admin", "mutation { createOnlineAdmin(onlineAdmin: {username: \"oa" + n + "\", password: \"Pw" + n + "\", orderId: \"" + order + "\"}) { id username platpwd password } }");
		p("adminDup", "mutation { createOnlineAdmin(onlineAdmin: {username: \"oa" + n + "\", password: \"x\", orderId: \"" + order + "\"}) { id } }");
		System.out.println("XX login " + login("oa" + n, "Pw" + n));
		p("byAdmin", "{ onlineOrderByAdmin(username: \"oa" + n + "\") { id onlineAdmins { username } } }");
		String model = graphql("mutation { createOnlineServerModel(onlineServerModel: {serverType: \"t\", serverModel: \"m" + n + "\", vcpu: 4, vmem: 8, vdisk: 100, vgpu: 1}) { id } }", null).at("/createOnlineServerModel/id").asText();
		String server = graphql("mutation { createOnlineServer(onlineServer: {modelId: \"" + model + "\", orderId: \"" + order + "\", serverUuid: \"u" + n + "\"}) { id } }", null).at("/createOnlineServer/id").asText();
		String user = graphql("mutation { createOnlineUser(onlineUser: {username: \"ou" + n + "\", password: \"p\", orderId: \"" + order + "\", onlineServerId: \"" + server + "\", deployPercent: 0, deployState: \"new\"}) { id platpwd password } }", null).at("/createOnlineUser/id").asText();
		p("tree", "{ onlineOrders(filterStr: \"id#EQUAL#" + order + "\") { onlineAdmins { username } onlineServers { serverUuid onlineServerModel { serverModel vcpu } onlineUsers { username } } } }");
		p("updUser", "mutation { updateOnlineUser(onlineUser: {id: \"" + user + "\", action: \"delete\"}) { id action username platpwd } }");
		p("updAdmin", "{ onlineAdmins(filterStr: \"username#EQUAL#oa" + n + "\") { id } }");
		p("updOrder", "mutation { updateOnlineOrder(onlineOrder: {id: \"" + order + "\", descri: \"d\"}) { id orderNo company descri } }");
		p("updServer", "mutation { updateOnlineServer(onlineServer: {id: \"" + server + "\", deviceState: \"ok\"}) { id serverUuid deviceState } }");
		p("updModel", "mutation { updateOnlineServerModel(onlineServerModel: {id: \"" + model + "\", vcpu: 8}) { id vcpu vmem } }");
		System.out.println("XX deploy " + call(org.springframework.http.HttpMethod.GET, "/api/online/deploy/" + server, null).getBody());
	}
}

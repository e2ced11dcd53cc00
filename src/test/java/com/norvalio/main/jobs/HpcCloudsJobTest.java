package com.norvalio.main.jobs;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.norvalio.main.ServiceTest;

class HpcCloudsJobTest extends ServiceTest {

	static void p(String label, String q) throws Exception {
		System.out.println("XX " + label + " " + graphqlAnswer(q, null));
	}

	@Test
	void explore() throws Exception {
		String n = UUID.randomUUID().toString().substring(0, 8);
		String id = graphql("mutation { createParaCloud(server: {name: \"hpc" + n + "\", management: \"127.0.0.1:18002\", intranet: \"127.0.0.1:18002\","
				+ " address: \"127.0.0.1:18002\", username: \"admin\", password: \"admin\", avaliable: true, isPrivate: false}) { id } }", null).at("/createParaCloud/id").asText();
		HTTP.postForObject("http://127.0.0.1:18002/_stub/apps", Map.of("appCode", "c" + n, "appName", "cae" + n, "appType", "gui", "appRenderType", "vnc", "appUrl", "/a", "appIconUrl", "/i.png", "createdDate", System.currentTimeMillis(), "updatedDate", System.currentTimeMillis()), String.class);
		p("sync", "mutation { syncParaCloud(serverId: \"" + id + "\") { id } }");
		Thread.sleep(3000);
		p("synced", "{ paraClouds(filterStr: \"id#EQUAL#" + id + "\") { id syncTime message caeApps { id name code remoteId iconPath publish } } caeAppLists(filterStr: \"paraCloudId#EQUAL#" + id + "\") { id name } }");
		String users = graphql("{ users(filterStr: \"username#EQUAL#admin\") { id } }", null).toString();
		System.out.println("XX users " + users);
		p("upd", "mutation { updateParaCloud(server: {id: \"" + id + "\", name: \"hpc2" + n + "\"}) { id name management } }");
		p("priv", "mutation { updateParaCloudPrivate(paraCloudId: \"" + id + "\", isPrivate: true) { isPrivate } }");
		p("del", "mutation { deleteParaCloud(serverId: \"" + id + "\") { id } }");
	}
}

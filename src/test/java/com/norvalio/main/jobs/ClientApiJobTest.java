/*
 * Calls the desktop-client REST endpoints under /api/v1 with a token from a real login and checks
 * the JSON they return. Each test builds a Fixture from ClientLoginJobTest, which saves a group, a
 * private cloud server and a user locally and registers the user in the cloud OS stub at CLOUD_OS;
 * further records go into the stub through tell and into the local store through Spring beans.
 * Replies are parsed by json, which requires HTTP 200, so refusals are checked through the success
 * or code fields of the body. A second fixture plays the other user when access is checked.
 */
package com.norvalio.main.jobs;

import static com.norvalio.main.jobs.ClientLoginJobTest.CLOUD_OS;
import static com.norvalio.main.jobs.ClientLoginJobTest.bean;
import static com.norvalio.main.jobs.ClientLoginJobTest.fixture;
import static com.norvalio.main.jobs.ClientLoginJobTest.json;
import static com.norvalio.main.jobs.ClientLoginJobTest.tell;
import static com.norvalio.main.jobs.ClientLoginJobTest.token;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvalio.main.ServiceTest;
import com.norvalio.main.api.model.account.Role;
import com.norvalio.main.api.model.account.SettingType;
import com.norvalio.main.api.model.account.UserRole;
import com.norvalio.main.api.model.account.UserSetting;
import com.norvalio.main.api.model.account.UserSync;
import com.norvalio.main.api.model.common.Message;
import com.norvalio.main.api.model.console.PhysicsServer;
import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.api.model.console.VirtualMachine;
import com.norvalio.main.jobs.ClientLoginJobTest.Fixture;
import com.norvalio.main.module.account.RoleManager;
import com.norvalio.main.module.account.UserRoleManager;
import com.norvalio.main.module.account.UserSettingManager;
import com.norvalio.main.module.account.UserSyncManager;
import com.norvalio.main.module.common.MessageManager;

/** The desktop-client API /api/v1/* answered by this service. */
class ClientApiJobTest extends ServiceTest {

	@Test
	void clientListsItsResources() throws Exception {
		// One VM, one remote app and one desktop are created for this fixture's user, each both in
		// the stub and locally, so the per-user lists below hold exactly one entry.
		Fixture f = fixture();
		VirtualMachine vm = ClientLoginJobTest.vm(f);
		RdApp app = ClientLoginJobTest.app(f);
		PhysicsServer desktop = ClientLoginJobTest.desktop(f);
		String token = token(f);

		// The VM's id in the reply is the stub's remote id; hostname and cluster come from the
		// local host and cluster records made by ClientLoginJobTest.vm.
		JsonNode vms = json(call(token, HttpMethod.GET, "/api/v1/vms/", null));
		assertEquals(1, vms.path("data").size(), vms::toString);
		assertEquals(vm.getRemoteId(), vms.path("data").get(0).path("id").asLong());
		assertEquals("host-" + f.suffix, vms.path("data").get(0).path("hostname").asText());
		assertEquals("cluster-" + f.suffix, vms.path("data").get(0).path("cluster").asText());

		JsonNode apps = json(call(token, HttpMethod.GET, "/api/v1/rdapps/all", null));
		assertEquals(1, apps.path("data").size(), apps::toString);
		assertEquals(app.getRemoteId(), apps.path("data").get(0).path("id").asLong());
		// collectionName is the name of the local app server the app sits on.
		assertEquals("apps-" + f.suffix, apps.path("data").get(0).path("collectionName").asText());

		// Pools nest their desktops; the first desktop's id is the stub desktop id.
		JsonNode pools = json(call(token, HttpMethod.GET, "/api/v1/rdpools/", null));
		assertEquals(1, pools.path("data").size(), pools::toString);
		assertEquals(desktop.getRemoteId(), pools.path("data").get(0).path("desktops").get(0).path("id").asLong());
		// rdpools/all may hold pools of other runs, so only membership of this pool's name is
		// checked.
		JsonNode allPools = json(call(token, HttpMethod.GET, "/api/v1/rdpools/all", null));
		assertTrue(allPools.path("data").findValuesAsText("name").contains("pool-" + f.suffix), allPools::toString);

		// Single-item paths take the local server id and the remote id, and answer with the local
		// id as cloudId.
		JsonNode oneApp = json(call(token, HttpMethod.GET, "/api/v1/rdapp/" + f.server.getId() + "/" + app.getRemoteId(), null));
		assertTrue(oneApp.path("success").asBoolean(), oneApp::toString);
		assertEquals(app.getId(), oneApp.path("data").path("cloudId").asText());
		JsonNode oneVm = json(call(token, HttpMethod.GET, "/api/v1/vm/" + f.server.getId() + "/" + vm.getRemoteId(), null));
		assertEquals(vm.getId(), oneVm.path("data").path("cloudId").asText());
		// another user's machine, or no login: nothing
		Fixture other = fixture();
		// The other fixture's token cannot read this user's VM, so success is false.
		assertFalse(json(call(token(other), HttpMethod.GET, "/api/v1/vm/" + f.server.getId() + "/" + vm.getRemoteId(), null)).path("success").asBoolean());
		// Without a token the request still gets HTTP 200, with success false, and the VM list
		// comes back empty.
		assertFalse(json(call(null, HttpMethod.GET, "/api/v1/rdapps/all", null)).path("success").asBoolean());
		assertEquals(0, json(call(null, HttpMethod.GET, "/api/v1/vms/", null)).path("data").size());
	}

	@Test
	void clientConfigAndTemplates() throws Exception {
		Fixture f = fixture();
		String token = token(f);
		JsonNode disk = json(call(token, HttpMethod.GET, "/api/v1/wiseDiskConfig", null));
		// The value is the wiseDiskServerUrl that fixture stored on the group's server.
		assertEquals("http://127.0.0.1:18003/" + f.suffix, disk.path("data").get(0).path("value").asText(), disk::toString);

		// the cloud OS settings, with the user's own switches put over them
		tell(CLOUD_OS, "settings", Map.of("id", "rest-disk", "name", "ClientShowMyNetDisk", "value", "true", "leaf", true));
		// Both switches are true in the stub; the user setting saved next turns the disk switch
		// off for this user only, leaving the other at true.
		tell(CLOUD_OS, "settings", Map.of("id", "rest-board", "name", "ClientShowDevelopCenter", "value", "true", "leaf", true));
		bean(UserSettingManager.class).saveOrUpdate(new UserSetting(f.user.getId(), SettingType.SETTING_DISKEXPLORER, false));
		JsonNode settings = json(call(token, HttpMethod.GET, "/api/v1/systemsettings/", null));
		// value returns null when the name is absent, which fails this comparison with the reply
		// shown.
		assertEquals("false", value(settings, "ClientShowMyNetDisk"), settings::toString);
		assertEquals("true", value(settings, "ClientShowDevelopCenter"));

		// A service center and one template under it are put in the stub; the template list for
		// that center must name the template.
		long sc = tell(CLOUD_OS, "servicecenters", Map.of("name", "sc-" + f.suffix)).path("id").asLong();
		tell(CLOUD_OS, "templates", Map.of("scId", sc, "name", "tpl-" + f.suffix));
		JsonNode templates = json(call(token, HttpMethod.GET, "/api/v1/servicecenters/" + sc + "/vmtemplates/", null));
		assertTrue(templates.path("data").findValuesAsText("name").contains("tpl-" + f.suffix), templates::toString);
	}

	@Test
	void userInfoNewsAndPassword() throws Exception {
		Fixture f = fixture();
		// A role linked to the user, one message for the user and a sync record tying the user to
		// the fixture's server are all saved before login, so the info and news calls see them.
		Role role = new Role();
		role.setName("role-" + f.suffix);
		role.setDescri("d-" + f.suffix);
		role = bean(RoleManager.class).saveOrUpdate(role);
		bean(UserRoleManager.class).saveOrUpdate(new UserRole(f.user.getId(), role.getId()));
		bean(MessageManager.class).saveOrUpdate(new Message("t-" + f.suffix, "m", f.user.getId(), null, null, false, "red", new Date()));
		bean(UserSyncManager.class).saveOrUpdate(new UserSync(f.user.getId(), f.server.getId(), f.server.getName(), UserSync.T_WISESERVER, true, null));
		String token = token(f);

		JsonNode info = json(call(token, HttpMethod.GET, "/api/v1/users/query/", null));
		// team is the fixture's group, named rest-suffix.
		assertEquals("rest-" + f.suffix, info.path("team").path("name").asText(), info::toString);
		assertEquals("role-" + f.suffix, info.path("roles").get(0).path("name").asText());
		assertFalse(info.path("admin").asBoolean());

		JsonNode news = json(call(token, HttpMethod.GET, "/api/v1/news/?no=0&size=10", null));
		assertEquals(1, news.path("data").size(), news::toString);
		// A message's note is its title followed by its content in brackets, here t-suffix[m].
		assertEquals("t-" + f.suffix + "[m]", news.path("data").get(0).path("note").asText());

		// the plain name the user logs in with; the new password reaches the private cloud OS the user is synced to
		String passwd = "/api/v1/users/ad/" + f.user.getUsername() + "/passwd?oldPassword=%s&newPassword=New-" + f.suffix;
		// A wrong old password is refused.
		assertFalse(json(call(token, HttpMethod.PUT, String.format(passwd, "bad"), null)).path("success").asBoolean());
		Fixture other = fixture();
		// The other user's token cannot change this user's password, even with the right old
		// password.
		JsonNode foreign = json(call(token(other), HttpMethod.PUT, String.format(passwd, f.password), null));
		assertFalse(foreign.path("success").asBoolean(), foreign::toString);
		JsonNode changed = json(call(token, HttpMethod.PUT, String.format(passwd, f.password), null));
		assertTrue(changed.path("success").asBoolean(), changed::toString);
		// After success the stub user's password holds the new value; login then accepts the new
		// password and answers the old one with code 401.
		assertEquals("New-" + f.suffix, UsersJobTest.stubUser(CLOUD_OS, "userName", f.user.getUsername()).path("password").asText());
		assertTrue(login(f.user.getUsername(), "New-" + f.suffix).path("ret").asBoolean());
		assertEquals(401, login(f.user.getUsername(), f.password).path("code").asInt());
	}

	/**
	 * Returns the value of the first data item with the given name, or null when none matches or
	 * data is missing.
	 */
	private static String value(JsonNode settings, String name) {
		for (JsonNode item : settings.path("data")) {
			if (name.equals(item.path("name").asText())) {
				return item.path("value").asText();
			}
		}
		return null;
	}
}

/*
 * Logs the desktop client in, beats and pings, and supplies the shared fixtures that
 * ClientApiJobTest builds on. fixture saves a group, a private cloud server pointed at the cloud
 * OS stub, an active link between them and a user with a hashed password, then registers the same
 * username and password in the stub so later cloud OS calls for that user find it. vm, app and
 * desktop each post the resource to the stub with tell, save matching local records carrying the
 * stub's id as remoteId, and assign the result to the fixture's user. token logs in and json
 * parses a reply, each asserting on the way, so a helper failure stops the calling test at once.
 */
package com.norvalio.main.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.shiro.authc.credential.PasswordService;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvalio.main.ServiceTest;
import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.console.AppServer;
import com.norvalio.main.api.model.console.PhysicsServer;
import com.norvalio.main.api.model.console.PhysicsServerPool;
import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.api.model.console.VirtualMachine;
import com.norvalio.main.api.model.console.WiseCluster;
import com.norvalio.main.api.model.console.WiseHost;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.resource.UserApp;
import com.norvalio.main.api.model.resource.UserNorvaLio;
import com.norvalio.main.api.model.resource.UserPhysicsServer;
import com.norvalio.main.api.model.resource.UserVm;
import com.norvalio.main.common.Constant;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.console.AppServerManager;
import com.norvalio.main.module.console.PhysicsServerManager;
import com.norvalio.main.module.console.PhysicsServerPoolManager;
import com.norvalio.main.module.console.RdAppManager;
import com.norvalio.main.module.console.VirtualMachineManager;
import com.norvalio.main.module.console.WiseClusterManager;
import com.norvalio.main.module.console.WiseHostManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.resource.UserAppManager;
import com.norvalio.main.module.resource.UserNorvaLioManager;
import com.norvalio.main.module.resource.UserPhysicsServerManager;
import com.norvalio.main.module.resource.UserVmManager;
import com.norvalio.main.setting.SystemConfig;
import com.norvalio.main.utils.SpringContextHelper;

/** Desktop-client login, heartbeat and ping. Also holds the fixtures of the other REST job tests. */
class ClientLoginJobTest extends ServiceTest {

	/**
	 * Base URL of the cloud OS stub; fixture points its server at it and tell posts to its /_stub
	 * collections.
	 */
	static final String CLOUD_OS = "http://127.0.0.1:18001";
	static final String HPC = "http://127.0.0.1:18002";

	/** A cloud group with its own (private) cloud server, the cloud OS stand-in, and a member user known to the stand-in. */
	static class Fixture {
		/**
		 * Ten hex characters from a random UUID with its hyphens removed, put into every name so
		 * fixtures of different tests and runs don't collide.
		 */
		final String suffix = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
		/**
		 * Plain password shared by the local user and its stub counterpart.
		 */
		final String password = "Pw-" + suffix;
		/**
		 * Set by fixture in this order: group, then server, then user, since each later record
		 * refers to the earlier ones.
		 */
		Group group;
		WiseServer server;
		User user;
	}

	/** A VM of the stand-in (state on) on a local host and cluster, assigned to the fixture's user. */
	static VirtualMachine vm(Fixture f) throws Exception {
		// The stub assigns the VM's remote id; the local VM stores it as remoteId so client
		// replies can be matched to it.
		long remoteId = tell(CLOUD_OS, "vms", Map.of("name", "vm-" + f.suffix, "username", f.user.getUsername(), "pstate", "on",
				"dstate", "active", "hostip", "10.9.0.1", "ipaddress", "10.9.1.1")).path("id").asLong();
		WiseCluster cluster = new WiseCluster();
		cluster.setName("cluster-" + f.suffix);
		cluster.setWiseServerId(f.server.getId());
		cluster = bean(WiseClusterManager.class).saveOrUpdate(cluster);
		WiseHost host = new WiseHost();
		host.setName("host-" + f.suffix);
		// Same address as the stub VM's hostip, tying the stub VM to this local host.
		host.setAddress("10.9.0.1");
		host.setClusterId(cluster.getId());
		host.setWiseServerId(f.server.getId());
		host = bean(WiseHostManager.class).saveOrUpdate(host);
		VirtualMachine vm = new VirtualMachine();
		vm.setRemoteId(remoteId);
		vm.setName("vm-" + f.suffix);
		vm.setPstate("on");
		vm.setDstate("active");
		vm.setIpaddress("10.9.1.1");
		vm.setHostId(host.getId());
		vm.setWiseServerId(f.server.getId());
		vm = bean(VirtualMachineManager.class).saveOrUpdate(vm);
		UserVm userVm = new UserVm();
		userVm.setUserId(f.user.getId());
		userVm.setVmId(vm.getId());
		// The assignment names the group as target alongside the user, and is saved active.
		userVm.setTargetId(f.group.getId());
		userVm.setWiseServerId(f.server.getId());
		userVm.setBillType("demand");
		userVm.setActive(true);
		bean(UserVmManager.class).saveOrUpdate(userVm);
		return vm;
	}

	/** A remote app of the stand-in on a local app server, assigned to the fixture's user. */
	static RdApp app(Fixture f) throws Exception {
		// The collection host's stub id becomes the local app server's remoteId, and its name is
		// what the client later reports as collectionName.
		long hostId = tell(CLOUD_OS, "collectionhosts", Map.of("collectionHostName", "apps-" + f.suffix)).path("id").asLong();
		long remoteId = tell(CLOUD_OS, "apps", Map.of("displayName", "app-" + f.suffix, "alias", "app-" + f.suffix,
				"collectionHostId", hostId, "userNames", List.of())).path("id").asLong();
		AppServer server = new AppServer();
		server.setRemoteId(hostId);
		server.setName("apps-" + f.suffix);
		server.setAddress("10.9.2.1");
		server.setUsername("appadmin");
		server.setPassword("appPw-" + f.suffix);
		server.setWiseServerId(f.server.getId());
		server = bean(AppServerManager.class).saveOrUpdate(server);
		RdApp app = new RdApp();
		app.setRemoteId(remoteId);
		app.setName("app-" + f.suffix);
		app.setAppServerId(server.getId());
		app.setWiseServerId(f.server.getId());
		app = bean(RdAppManager.class).saveOrUpdate(app);
		UserApp userApp = new UserApp();
		userApp.setUserId(f.user.getId());
		userApp.setAppId(app.getId());
		userApp.setTargetId(f.group.getId());
		userApp.setActive(true);
		bean(UserAppManager.class).saveOrUpdate(userApp);
		return app;
	}

	/** A desktop pool of the stand-in (user may use it) with one desktop (on), both local, the desktop assigned to the user. */
	static PhysicsServer desktop(Fixture f) throws Exception {
		// The stub pool lists this user in users; its desktop is posted with the pool's stub id as
		// poolId.
		long poolId = tell(CLOUD_OS, "pools", Map.of("name", "pool-" + f.suffix, "users", List.of(f.user.getUsername()))).path("id").asLong();
		long desktopId = tell(CLOUD_OS, "desktops", Map.of("poolId", poolId, "hostName", "desk-" + f.suffix, "ipAddress", "10.9.3.1",
				"pstate", "on", "online", true, "status", "active", "maxConn", 1)).path("id").asLong();
		PhysicsServerPool pool = new PhysicsServerPool();
		pool.setRemoteId(poolId);
		pool.setName("pool-" + f.suffix);
		pool.setWiseServerId(f.server.getId());
		pool = bean(PhysicsServerPoolManager.class).saveOrUpdate(pool);
		PhysicsServer desktop = new PhysicsServer();
		desktop.setRemoteId(desktopId);
		desktop.setHostName("desk-" + f.suffix);
		desktop.setIpAddress("10.9.3.1");
		desktop.setPstate("on");
		desktop.setOnline(true);
		desktop.setPoolId(pool.getId());
		desktop.setWiseServerId(f.server.getId());
		desktop = bean(PhysicsServerManager.class).saveOrUpdate(desktop);
		UserPhysicsServer link = new UserPhysicsServer();
		link.setUserId(f.user.getId());
		// The desktop's local id goes into the link's appServerId.
		link.setAppServerId(desktop.getId());
		link.setTargetId(f.group.getId());
		link.setActive(true);
		bean(UserPhysicsServerManager.class).saveOrUpdate(link);
		return desktop;
	}

	/**
	 * Looks up the Spring bean of the given type in the running context.
	 */
	static <T> T bean(Class<T> type) {
		return SpringContextHelper.getBean(type);
	}

	static Fixture fixture() throws Exception {
		Fixture f = new Fixture();
		// Group named rest-suffix, which the info endpoint reports back as the user's team.
		f.group = bean(GroupManager.class).saveOrUpdate(new Group("rest-" + f.suffix, "", false, Constant.PUBLIC_ADDOMAIN, true, "global", new Date()));
		WiseServer server = new WiseServer();
		server.setName("cloud-" + f.suffix);
		// Address and management both point at the stub, so cloud OS calls made for this server,
		// such as the password change, reach it.
		server.setAddress(CLOUD_OS);
		server.setManagement(CLOUD_OS);
		server.setIntranet("127.0.0.1:18001");
		server.setUsername("admin");
		server.setPassword("admin");
		server.setAvaliable(true);
		// Private and available: login lists it after all public servers, with propCloud true.
		server.setIsPrivate(true);
		server.setIsDefault(false);
		server.setCreateTime(new Date());
		// Returned by the wiseDiskConfig endpoint.
		server.setWiseDiskServerUrl("http://127.0.0.1:18003/" + f.suffix);
		f.server = bean(WiseServerManager.class).saveOrUpdate(server);
		// Links the group to the server and marks the link active.
		UserNorvaLio link = new UserNorvaLio();
		link.setTargetId(f.group.getId());
		link.setWiseServerId(f.server.getId());
		link.setActive(true);
		bean(UserNorvaLioManager.class).saveOrUpdate(link);
		User user = new User();
		user.setUsername("rest" + f.suffix);
		user.setAlias("Rest " + f.suffix);
		// Stored hashed through Shiro's PasswordService, while platpwd keeps the plain form.
		user.setPassword(bean(PasswordService.class).encryptPassword(f.password));
		user.setPlatpwd(f.password);
		user.setGroupId(f.group.getId());
		user.setVisitCloud(false);
		user.setDeleted(false);
		user.setLocked(false);
		user.setActive(false); // as createUser leaves a new user
		user.setCreateTime(new Date());
		user.setUpdateTime(new Date());
		f.user = bean(UserManager.class).saveOrUpdate(user);
		// Registers the same username and password in the stub, active, so logins and password
		// changes that reach the cloud OS find this user.
		tell(CLOUD_OS, "users", Map.of("userName", f.user.getUsername(), "password", f.password, "active", true));
		return f;
	}

	/** Tells a stand-in what its real server would hold (POST /_stub/collection); the stored object. */
	static JsonNode tell(String standIn, String collection, Object object) throws Exception {
		// Posts the object to standIn/_stub/collection, reads the reply as a JSON array and
		// returns its first element, the stored record with its stub id.
		return JSON.readTree(HTTP.postForObject(standIn + "/_stub/" + collection, object, String.class)).get(0);
	}

	static String token(Fixture f) throws Exception {
		// asText(null) yields null when atoken is absent, so a refused login fails here with the
		// username in the message.
		String token = login(f.user.getUsername(), f.password).path("atoken").asText(null);
		assertNotNull(token, "login of " + f.user.getUsername());
		return token;
	}

	static JsonNode json(ResponseEntity<String> response) throws Exception {
		// Requires HTTP 200; refusals such as a missing token also arrive as 200, with success
		// false and a code in the body, as the tests show.
		assertEquals(200, response.getStatusCodeValue(), response::getBody);
		return JSON.readTree(response.getBody());
	}

	@Test
	void clientLogsInBeatsAndPings() throws Exception {
		Fixture f = fixture();
		// A successful login answers ret true with the user's id, name, server list and a token in
		// atoken.
		JsonNode answer = login(f.user.getUsername(), f.password);
		assertTrue(answer.path("ret").asBoolean(), answer::toString);
		assertEquals(f.user.getId(), answer.path("id").asText());
		assertEquals(f.user.getUsername(), answer.path("userName").asText());
		JsonNode servers = answer.path("wiseServerConfigs");
		// the public available servers (others' data), then the group's own private server
		List<String> publics = bean(WiseServerManager.class).getByFilter("isPrivate#EQUAL#false_&_avaliable#EQUAL#true").stream().map(WiseServer::getId).toList();
		// One entry more than the public list: the fixture's private server, last.
		assertEquals(publics.size() + 1, servers.size(), servers::toString);
		for (int i = 0; i < publics.size(); i++) {
			assertEquals(publics.get(i), servers.get(i).path("id").asText());
		}
		JsonNode own = servers.get(publics.size());
		assertEquals(f.server.getId(), own.path("id").asText());
		assertTrue(own.path("propCloud").asBoolean());
		String token = answer.path("atoken").asText();

		JsonNode beat = json(call(token, HttpMethod.POST, "/api/v1/common/client/windows/heartbeat", null));
		assertTrue(beat.path("success").asBoolean(), beat::toString);
		JsonNode noBeat = json(call(null, HttpMethod.POST, "/api/v1/common/client/windows/heartbeat", null));
		assertFalse(noBeat.path("success").asBoolean());
		assertEquals(401, noBeat.path("code").asInt());
		// Ping needs no token and returns the plain text pong.
		assertEquals("pong", call(null, HttpMethod.GET, "/api/v1/common/ping", null).getBody());

		User saved = bean(UserManager.class).getById(f.user.getId());
		// Login records the client type and the issued token on the stored user.
		assertEquals("本地客户端", saved.getClientType());
		assertEquals(token, saved.getToken());
		// a new login replaces the token: the old one no longer beats
		token(f);
		assertFalse(json(call(token, HttpMethod.POST, "/api/v1/common/client/windows/heartbeat", null)).path("success").asBoolean());
	}

	@Test
	void loginRefusals() throws Exception {
		Fixture f = fixture();
		// A wrong password gets code 401 and no atoken field at all.
		JsonNode wrong = login(f.user.getUsername(), "not-" + f.password);
		assertEquals(401, wrong.path("code").asInt(), wrong::toString);
		assertTrue(wrong.path("atoken").isMissingNode());
		JsonNode unknown = login("nobody" + f.suffix, f.password);
		assertEquals(401, unknown.path("code").asInt(), unknown::toString);

		// password age check: a password older than norvalio.passwordOverdue days must be changed first
		User user = bean(UserManager.class).getById(f.user.getId());
		// Last password change three days ago: 3 × 24 × 3600 × 1000 = 259,200,000 ms before now.
		user.setPasswordUpdateTime(System.currentTimeMillis() - 3L * 24 * 3600 * 1000);
		bean(UserManager.class).saveOrUpdate(user);
		SystemConfig config = bean(SystemConfig.class);
		// passwordOverdue is a field of the shared SystemConfig bean, so its value is saved here
		// and restored in finally for the other tests.
		int overdue = config.passwordOverdue;
		try {
			// With a limit of 2 days the 3-day-old password is overdue and login answers code
			// 11034; with 5 days it is in time and login succeeds.
			config.passwordOverdue = 2;
			assertEquals(11034, login(f.user.getUsername(), f.password).path("code").asInt());
			config.passwordOverdue = 5;
			assertTrue(login(f.user.getUsername(), f.password).path("ret").asBoolean());
		} finally {
			config.passwordOverdue = overdue;
		}
	}
}

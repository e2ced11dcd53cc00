/*
 * Drives the /online WebSocket endpoint the way an on-premises agent would, and checks what the
 * service writes back to the database. order() seeds one order row through the managers, then a
 * server, two users, a VM and an admin that all point at it. Socket opens a client connection and
 * keeps every incoming JSON frame, and next(type) waits for a frame of one type. agent() builds
 * the protocol envelope and await() polls until the asynchronous handling shows up in the database
 * or in OnlineService.onlineClients. In every test a ping with the server uuid comes before any
 * deploy or envir frame, and the socket is closed at the end.
 */
package com.norvalio.main.jobs;

import static com.norvalio.main.jobs.ClientLoginJobTest.bean;
import static com.norvalio.main.jobs.PortalContentJobTest.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvalio.main.ServiceTest;
import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.online.OnlineAdmin;
import com.norvalio.main.api.model.online.OnlineOrder;
import com.norvalio.main.api.model.online.OnlineServer;
import com.norvalio.main.api.model.online.OnlineUser;
import com.norvalio.main.api.model.online.OnlineVm;
import com.norvalio.main.center.online.OnlineService;
import com.norvalio.main.common.Constant;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.console.VirtualMachineManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.online.OnlineAdminManager;
import com.norvalio.main.module.online.OnlineOrderManager;
import com.norvalio.main.module.online.OnlineServerManager;
import com.norvalio.main.module.online.OnlineUserManager;
import com.norvalio.main.module.online.OnlineVmManager;

/** The on-premises deployment agent on /online (ping, config push, deploy progress, environment report). */
class OnlineSocketJobTest extends ServiceTest {

	/** A WebSocket client that keeps what it receives. */
	static class Socket extends TextWebSocketHandler {
		/**
		 * The WebSocket client's thread fills this queue in handleTextMessage and the test thread
		 * drains it in next(), so a blocking queue lets the test wait without extra locking.
		 */
		final BlockingQueue<JsonNode> received = new LinkedBlockingQueue<>();
		/**
		 * Set by open() once the handshake completes; send() and the final close() go through it,
		 * so calling them on a Socket built any other way throws NullPointerException.
		 */
		WebSocketSession session;

		static Socket open(String path, WebSocketHttpHeaders headers) throws Exception {
			Socket socket = new Socket();
			socket.session = new StandardWebSocketClient().doHandshake(socket, headers,
					java.net.URI.create(url(path).replace("http:", "ws:"))).get(10, TimeUnit.SECONDS);
			return socket;
		}

		@Override
		protected void handleTextMessage(WebSocketSession s, TextMessage message) throws Exception {
			// Each text frame is parsed whole into a tree. A payload that is not JSON makes
			// readTree throw inside the handler, and that frame never reaches the queue.
			received.add(JSON.readTree(message.getPayload()));
		}

		void send(Object payload) throws Exception {
			// Serialises with the shared mapper, so the Maps built by agent() go out as JSON
			// objects.
			session.sendMessage(new TextMessage(JSON.writeValueAsString(payload)));
		}

		/** The next message of that type (others are skipped). */
		JsonNode next(String type) throws Exception {
			// One 15-second deadline covers the whole search, so frames skipped on the way use up
			// the same time. Frames of other types are removed from the queue for good. For
			// example, if the queue holds pong and then config, next("config") drops the pong, and
			// a later next("pong") will not find it.
			long end = System.currentTimeMillis() + 15_000;
			while (System.currentTimeMillis() < end) {
				JsonNode m = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
				if (m != null && type.equals(m.path("type").asText())) {
					return m;
				}
			}
			// Reached once the deadline passes without a matching frame. The timeout is reported
			// as a test failure, not as a null result.
			throw new AssertionError("no " + type + " message");
		}
	}

	/** Envelope of the agent protocol: the inner message travels as a JSON string. */
	static Map<String, String> agent(String type, Object message) throws Exception {
		// The message is serialised twice: first here into a string, then again by send().
		// agent("ping", Map.of("uuid", "u1")) gives type "ping" and message "{\"uuid\":\"u1\"}".
		// Map.of rejects null values with NullPointerException.
		return Map.of("type", type, "message", JSON.writeValueAsString(message));
	}

	/**
	 * Checks up to 150 times with 100 ms sleeps, about 15 seconds in all. The condition is
	 * evaluated once more in the final assertTrue, so a timeout fails the test.
	 */
	static void await(Supplier<Boolean> condition) throws InterruptedException {
		for (int i = 0; i < 150 && !condition.get(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.get());
	}

	/**
	 * Holds the rows seeded for one order. The suffix s goes into every name and into the server
	 * uuid, and the tests that make two orders rely on each Order getting its own suffix.
	 */
	static class Order {
		final String s = new ClientLoginJobTest.Fixture().suffix;
		OnlineOrder order;
		OnlineServer server;
		OnlineUser user;
		OnlineVm vm;
	}

	/**
	 * Saves in dependency order: the order first, because every other row stores its id, then the
	 * server, whose id the users and the VM need, then the first user, whose id the VM needs. The
	 * returned entities are the saved ones, so their generated ids are available.
	 */
	static Order order() {
		Order o = new Order();
		// The end date is 86,400,000 ms, that is one day, after now.
		o.order = bean(OnlineOrderManager.class).saveOrUpdate(new OnlineOrder("NO-" + o.s, "co-" + o.s, "co" + o.s + ".example", "", 5,
				new Date(System.currentTimeMillis() + 86_400_000L), null, null, null, new Date()));
		// The server's uuid "uuid-" + s is what the agent sends in ping, deploy and envir frames
		// to name itself.
		o.server = bean(OnlineServerManager.class).saveOrUpdate(new OnlineServer(null, o.order.getId(), "uuid-" + o.s, null, 0, 0, false, "", null, new Date()));
		// The first user (deploy state none, action create, password "Pw-" + s) is the one the
		// config push is expected to carry.
		o.user = bean(OnlineUserManager.class).saveOrUpdate(new OnlineUser("ou" + o.s, "hash", "User " + o.s, "Pw-" + o.s, "ou@x.example", "1",
				o.order.getId(), o.server.getId(), null, 0, "none", "create", "", null));
		// The second user is already at 100 percent, success and maintain, and the config test
		// expects it to be left out of the pushed users.
		bean(OnlineUserManager.class).saveOrUpdate(new OnlineUser("om" + o.s, "hash", "Kept " + o.s, "Pw", "", "", o.order.getId(), o.server.getId(),
				null, 100, "success", "maintain", "", null));
		// The VM is tied to the first user with 4 CPU cores, which the config assertions read back
		// as cpucore.
		o.vm = bean(OnlineVmManager.class).saveOrUpdate(new OnlineVm(o.user.getId(), "vm" + o.s, 4, 8, 100, 0, o.server.getId(), o.order.getId(),
				0, "none", "create", "", null));
		bean(OnlineAdminManager.class).saveOrUpdate(new OnlineAdmin("admin", "", "", o.order.getId()));
		return o;
	}

	@Test
	void pingConfigPushAndDeployProgress() throws Exception {
		Order o = order();
		Socket agent = Socket.open("/online", new WebSocketHttpHeaders());
		// Ping first: the service answers with pong and keeps the session under this uuid, and the
		// config push below needs that session.
		agent.send(agent("ping", Map.of("uuid", "uuid-" + o.s)));
		assertEquals("uuid-" + o.s, JSON.readTree(agent.next("pong").path("message").asText()).path("uuid").asText());
		// The server row's online counter goes above zero once the ping is handled. This runs
		// asynchronously, hence await.
		await(() -> bean(OnlineServerManager.class).getById(o.server.getId()).getOnline() > 0);
		await(() -> OnlineService.onlineClients.containsKey("uuid-" + o.s)); // the agent's session, kept after the pong

		// Calling the deploy endpoint for the server both reports deploying in its HTTP response
		// and sends a config frame down the agent's kept session.
		JsonNode pushed = get("/api/online/deploy/" + o.server.getId(), null);
		assertTrue(pushed.path("data").path("deploying").asBoolean());
		// The inner config is itself a JSON string inside the envelope, so it is parsed a second
		// time.
		JsonNode config = JSON.readTree(agent.next("config").path("message").asText());
		assertEquals("co-" + o.s, config.path("organization").asText());
		assertEquals(1, config.path("users").size(), "users kept as they are are not sent");
		JsonNode user = config.path("users").get(0);
		// Joins userid, password and action with spaces so that one assertion shows all three when
		// it fails.
		assertEquals(o.user.getId() + " Pw-" + o.s + " create", user.path("userid").asText() + " " + user.path("password").asText() + " " + user.path("action").asText());
		assertEquals(o.vm.getId(), user.path("vms").get(0).path("vmId").asText());
		assertEquals(4, user.path("vms").get(0).path("cpucore").asInt());

		// Progress for the VM at 40 percent; the user entry around it carries the same 40 percent
		// with an empty message.
		Map<String, Object> vm = Map.of("vmId", o.vm.getId(), "action", "create", "percent", 40, "status", "deploying", "msg", "copying");
		agent.send(agent("deploy", Map.of("uuid", "uuid-" + o.s, "users", List.of(Map.of("userId", o.user.getId(), "action", "create",
				"percent", 40, "status", "deploying", "msg", "", "vms", List.of(vm))))));
		// Deploy frames are handled asynchronously, so the test waits for the VM row's percent
		// before it reads its message.
		await(() -> bean(OnlineVmManager.class).getById(o.vm.getId()).getDeployPercent() == 40);
		assertEquals("copying", bean(OnlineVmManager.class).getById(o.vm.getId()).getDeployMsg());
		// A second frame marks both the user and its VM as success at 100 percent.
		agent.send(agent("deploy", Map.of("uuid", "uuid-" + o.s, "users", List.of(Map.of("userId", o.user.getId(), "action", "create",
				"percent", 100, "status", "success", "msg", "done", "vms", List.of(Map.of("vmId", o.vm.getId(), "action", "create", "percent", 100,
						"status", "success", "msg", "ok")))))));
		// a finished deployment asks the agent to report its environment again
		assertNotNull(agent.next("fetch"));
		// After the fetch request arrives, the user row holds the state, percent and message of
		// the user entry in the last frame.
		OnlineUser deployed = bean(OnlineUserManager.class).getById(o.user.getId());
		assertEquals("success 100 done", deployed.getDeployState() + " " + deployed.getDeployPercent() + " " + deployed.getDeployMsg());
		agent.session.close();
	}

	@Test
	void deployProgressOnlyForTheAgentsOwnServer() throws Exception {
		// Two orders with separate servers; only the first one's uuid is pinged on this socket.
		Order o = order();
		Order other = order();
		Socket agent = Socket.open("/online", new WebSocketHttpHeaders());
		agent.send(agent("ping", Map.of("uuid", "uuid-" + o.s)));
		agent.next("pong");
		// The session must be registered before deploy frames are sent, or they could be handled
		// before the uuid is known.
		await(() -> OnlineService.onlineClients.containsKey("uuid-" + o.s));
		// This entry names the other order's user, which this agent does not own.
		Map<String, Object> foreign = Map.of("userId", other.user.getId(), "action", "create", "percent", 50, "status", "deploying", "msg", "", "vms", List.of());
		// another server's uuid, then the agent's own uuid naming another server's user beside its own
		agent.send(agent("deploy", Map.of("uuid", "uuid-" + other.s, "users", List.of(foreign))));
		agent.send(agent("deploy", Map.of("uuid", "uuid-" + o.s, "users", List.of(foreign, Map.of("userId", o.user.getId(), "action", "create",
				"percent", 50, "status", "deploying", "msg", "", "vms", List.of())))));
		// The own user reaching 50 shows that the second frame was processed, including the
		// foreign entry in front of it.
		await(() -> bean(OnlineUserManager.class).getById(o.user.getId()).getDeployPercent() == 50);
		// There is no event to wait for when nothing should change, so a fixed pause gives any
		// write to the foreign user time to land. The assertion then expects the seeded none and
		// 0.
		Thread.sleep(1000);
		assertEquals("none 0", bean(OnlineUserManager.class).getById(other.user.getId()).getDeployState() + " "
				+ bean(OnlineUserManager.class).getById(other.user.getId()).getDeployPercent());
		agent.session.close();
	}

	@Test
	void environmentReportCreatesGroupCloudServerAndUsers() throws Exception {
		Order o = order();
		// Marking the server as deploying lets the await below detect that the report was
		// processed, when the flag goes back to false.
		o.server.setDeploying(true);
		bean(OnlineServerManager.class).saveOrUpdate(o.server);
		// a deployed VM that the agent reports in its second cluster
		OnlineVm deployedVm = bean(OnlineVmManager.class).saveOrUpdate(new OnlineVm(o.user.getId(), "vmb-" + o.s, 4, 8, 100, 0, o.server.getId(),
				o.order.getId(), 100, "success", "create", "", null));
		// The host sits in the second cluster, and its VM's name equals deployedVm's name "vmb-" +
		// s; the test later expects the deployed VM row to be linked by that name.
		Map<String, Object> host = Map.of("id", 21, "address", "10.8.0.21", "name", "host-" + o.s, "status", "active",
				"hostInfo", Map.of("cpucore", 8, "ram", 32), "vms", List.of(Map.of("id", 22, "name", "vmb-" + o.s, "hostip", "10.8.0.21")));
		// another group's account with the same username as the ordered one
		User namesake = new User();
		namesake.setId("0000000-" + o.s); // listed before the synced account by username
		// Same username as the ordered user "ou" + s, but in a separate group created just below.
		namesake.setUsername("ou" + o.s);
		// A distinct password, so the test can tell whether the sync overwrote this account.
		namesake.setPlatpwd("Other-" + o.s);
		namesake.setGroupId(bean(GroupManager.class).saveOrUpdate(new Group("other-" + o.s, "", false, Constant.PUBLIC_ADDOMAIN, true, "global", new Date())).getId());
		bean(UserManager.class).saveOrUpdate(namesake);
		// No ping is sent in this test; the envir frame carries the uuid itself.
		Socket agent = Socket.open("/online", new WebSocketHttpHeaders());
		// The report gives connection data for the server, two clusters (the first empty), empty
		// app, template and pool lists, and one user entry naming the ordered user.
		agent.send(agent("envir", Map.of("uuid", "uuid-" + o.s, "wiseServer", Map.of("intranet", "127.0.0.1:18001", "username", "admin", "password", "admin"),
				"clusters", List.of(Map.of("id", 1, "name", "a-" + o.s, "envHosts", List.of()), Map.of("id", 2, "name", "b-" + o.s, "envHosts", List.of(host))),
				"appServers", List.of(), "vmTemplates", List.of(), "desktopPools", List.of(),
				"userIns", List.of(Map.of("userName", "ou" + o.s, "userNameCn", "User " + o.s)), "userVms", List.of(), "userApps", List.of(), "userDesktops", List.of())));
		// Both conditions must hold: a WiseServer id is linked, and deploying is explicitly FALSE.
		// Boolean.FALSE.equals treats a null flag as not finished yet.
		await(() -> bean(OnlineServerManager.class).getById(o.server.getId()).getWiseServerId() != null
				&& Boolean.FALSE.equals(bean(OnlineServerManager.class).getById(o.server.getId()).getDeploying()));
		WiseServer cloud = bean(WiseServerManager.class).getById(bean(OnlineServerManager.class).getById(o.server.getId()).getWiseServerId());
		// The order's group id is read back after the report, and the created server and synced
		// user are expected to belong to that group.
		String groupId = bean(OnlineOrderManager.class).getById(o.order.getId()).getGroupId();
		assertEquals(groupId, cloud.getGroupId());
		assertEquals("127.0.0.1:18001", cloud.getIntranet());
		assertTrue(cloud.getIsPrivate());
		// The filter joins two clauses with "_&_" and picks the account in the order's group, not
		// the namesake that shares its username.
		User user = bean(UserManager.class).getByFilter("username#EQUAL#ou" + o.s + "_&_groupId#EQUAL#" + groupId).get(0);
		assertEquals("Pw-" + o.s, user.getPlatpwd(), "the ordered account's password");
		assertEquals("Other-" + o.s, bean(UserManager.class).getById(namesake.getId()).getPlatpwd(), "the namesake keeps its own");
		OnlineUser linked = bean(OnlineUserManager.class).getById(o.user.getId());
		// The online user now points at the synced account, and its action has moved from create
		// to maintain.
		assertEquals(user.getId() + " maintain", linked.getUserId() + " " + linked.getAction());
		// The VM record created from the reported host is found by the name shared with
		// deployedVm.
		String vmId = bean(VirtualMachineManager.class).getByFilter("name#EQUAL#vmb-" + o.s).get(0).getId();
		OnlineVm linkedVm = bean(OnlineVmManager.class).getById(deployedVm.getId());
		assertEquals(vmId + " maintain", linkedVm.getVmId() + " " + linkedVm.getAction());
		agent.session.close();
	}
}

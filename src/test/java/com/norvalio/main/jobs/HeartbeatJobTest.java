/*
 * Exercises the /heartbeat WebSocket, where each client sends one JSON message naming its console
 * kind and user id, and the web console also sends a login token. The server keeps the registered
 * clients in the static map MonitorService.monitorClients, and ConnectClientHandler turns
 * web-console entries into connected-client rows. Registration is asynchronous, so every check
 * polls with OnlineSocketJobTest.await before asserting. Because that map is shared by all tests,
 * every check filters it by the fixture user's id.
 */
package com.norvalio.main.jobs;

import static com.norvalio.main.jobs.ClientLoginJobTest.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.web.socket.WebSocketHttpHeaders;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvalio.main.ServiceTest;
import com.norvalio.main.api.model.account.ConnectedClient;
import com.norvalio.main.center.monitor.MonitorService;
import com.norvalio.main.center.monitor.impl.ConnectClientHandler;
import com.norvalio.main.jobs.OnlineSocketJobTest.Socket;
import com.norvalio.main.module.account.ConnectedClientManager;

/** Clients report their online state on /heartbeat; a user's open windows can then be closed. */
class HeartbeatJobTest extends ServiceTest {

	@Test
	void webConsoleAndDesktopClientsAreOnlineUntilClosed() throws Exception {
		ClientLoginJobTest.Fixture f = ClientLoginJobTest.fixture();
		// A real access token is needed: the bad-token test shows a web console is refused without
		// one.
		String token = login(f.user.getUsername(), f.password).path("atoken").asText();
		WebSocketHttpHeaders headers = new WebSocketHttpHeaders();
		headers.add("X-norvalio-IP", "10.20.30.40");
		Socket web = Socket.open("/heartbeat", headers);
		// Only the web console sends a token; the desktop and guacamole messages below register
		// with a user id alone.
		web.send(Map.of("console", "norvalio", "userId", f.user.getId(), "token", token));
		Socket desktop = Socket.open("/heartbeat", new WebSocketHttpHeaders());
		desktop.send(Map.of("console", "wisecloudclient", "userId", f.user.getId()));
		Socket guacamole = Socket.open("/heartbeat", new WebSocketHttpHeaders());
		guacamole.send(Map.of("console", "guacamole", "userId", f.user.getId(), "desktopId", "d1", "virtual", true));

		// the web console is listed among the connected clients with the address its proxy passed on
		OnlineSocketJobTest.await(() -> {
			// The handler is run on every poll, before the manager is queried, so the web row is
			// looked for only after each handler pass.
			bean(ConnectClientHandler.class).run();
			return bean(ConnectedClientManager.class).getByFilter("userId#EQUAL#" + f.user.getId()).stream().anyMatch(c -> "网页客户端".equals(c.getClientType()));
		});
		// the login's own row may be listed too
		ConnectedClient client = bean(ConnectedClientManager.class).getByFilter("userId#EQUAL#" + f.user.getId()).stream().filter(c -> "网页客户端".equals(c.getClientType())).findFirst().get();
		// Joining type, address and username into one string makes a single assertion report all
		// three fields when any one differs.
		assertEquals("网页客户端 10.20.30.40 " + f.user.getUsername(), client.getClientType() + " " + client.getIpaddress() + " " + client.getUsername());

		// Three entries are expected, one for each socket opened above.
		OnlineSocketJobTest.await(() -> MonitorService.monitorClients.values().stream().filter(c -> f.user.getId().equals(c.getUserId())).count() == 3);
		bean(MonitorService.class).closeUserWindows(f.user.getId());
		for (Socket socket : List.of(web, desktop, guacamole)) {
			// Closing the user's windows sends each socket a "close" message whose message text is
			// empty.
			assertEquals("", socket.next("close").path("message").asText());
			// The sessions are closed here, and the final await then checks that no entry for the
			// user is left in the shared map.
			socket.session.close();
		}
		OnlineSocketJobTest.await(() -> MonitorService.monitorClients.values().stream().noneMatch(c -> f.user.getId().equals(c.getUserId())));
	}

	@Test
	void webConsoleWithABadTokenIsRefused() throws Exception {
		ClientLoginJobTest.Fixture f = ClientLoginJobTest.fixture();
		Socket web = Socket.open("/heartbeat", new WebSocketHttpHeaders());
		web.send(Map.of("console", "norvalio", "userId", f.user.getId(), "token", "not-a-token"));
		// This waits up to 15 seconds for the first reply on the socket.
		JsonNode answer = web.received.poll(15, java.util.concurrent.TimeUnit.SECONDS);
		assertFalse(answer.path("success").asBoolean());
		// A refused console leaves no entry at all for the user.
		assertFalse(MonitorService.monitorClients.values().stream().anyMatch(c -> f.user.getId().equals(c.getUserId())));
		web.session.close();
	}

	@Test
	void webConsoleCountsForTheUserOfItsToken() throws Exception {
		ClientLoginJobTest.Fixture f = ClientLoginJobTest.fixture();
		ClientLoginJobTest.Fixture other = ClientLoginJobTest.fixture();
		String token = login(f.user.getUsername(), f.password).path("atoken").asText();
		Socket web = Socket.open("/heartbeat", new WebSocketHttpHeaders());
		// The userId names the other fixture while the token belongs to f; the two checks below
		// show the entry goes to the token's user.
		web.send(Map.of("console", "norvalio", "userId", other.user.getId(), "token", token));
		OnlineSocketJobTest.await(() -> MonitorService.monitorClients.values().stream().anyMatch(c -> f.user.getId().equals(c.getUserId())));
		assertFalse(MonitorService.monitorClients.values().stream().anyMatch(c -> other.user.getId().equals(c.getUserId())));
		web.session.close();
	}
}

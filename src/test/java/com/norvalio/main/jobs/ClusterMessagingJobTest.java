/*
 * Exercises cross-node messaging against a running service in three ways. A job-notice mail is
 * sent over SMTP to the mailbox the IMAP route reads, the route is polled by hand, and the test
 * waits for the saved user message and for its push through the message publisher. Two users open
 * heartbeat WebSocket sessions, and closing one user's windows must reach only that user's
 * session. Messages on the "storage" Hazelcast topic are checked against a throwaway HTTP server
 * acting as a peer node. Because the listeners run asynchronously, results are polled with await
 * rather than read at once.
 */
package com.norvalio.main.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.camel.CamelContext;
import org.apache.camel.Route;
import org.apache.camel.support.ScheduledPollConsumer;
import org.junit.jupiter.api.Test;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;

import com.fasterxml.jackson.databind.JsonNode;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.topic.ITopic;
import com.norvalio.main.ServiceTest;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.common.Message;
import com.norvalio.main.center.message.MessageService;
import com.norvalio.main.center.message.TemplateLoader;
import com.norvalio.main.center.monitor.MonitorService;
import com.norvalio.main.module.common.MessageManager;
import com.norvalio.main.setting.SystemConfig;
import com.sun.net.httpserver.HttpServer;

import reactor.core.Disposable;

/** Hazelcast topics (user messages, client close, storage file sync over Camel) and the IMAP job-mail route. */
class ClusterMessagingJobTest extends ServiceTest {

	/**
	 * Delegates to ScheduledTasksJobTest so both test classes look beans up the same way.
	 */
	static <T> T bean(Class<T> type) {
		return ScheduledTasksJobTest.bean(type);
	}

	static void await(BooleanSupplier done, String what) throws Exception {
		// Polls up to 100 times at 100 ms, giving a condition about ten seconds. The final assert
		// re-evaluates it, so a late success still passes and a timeout fails with the given
		// label.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(done.getAsBoolean(), what);
	}

	/** Mails the route's mailbox (the one setting norvalio.mail.imap polls) and makes the route poll once. */
	static void mailJobNotice(String body) throws Exception {
		String imap = bean(Environment.class).getProperty("norvalio.mail.imap");
		// Takes the username query parameter of the IMAP endpoint URI as the recipient, e.g.
		// "...?username=jobs@x&password=p" gives "jobs@x". If the URI has no username parameter
		// the regex does not match and the whole string is used unchanged.
		String mailbox = imap.replaceAll(".*username=([^&]+).*", "$1");
		Properties props = new Properties();
		// The mail goes to a local SMTP listener on port 3025, and the assertions rely on it
		// delivering into the mailbox that the route polls.
		props.put("mail.smtp.host", "127.0.0.1");
		props.put("mail.smtp.port", "3025");
		MimeMessage mail = new MimeMessage(Session.getInstance(props));
		mail.setFrom(new InternetAddress("hpc@mail.example"));
		mail.setRecipient(javax.mail.Message.RecipientType.TO, new InternetAddress(mailbox));
		mail.setSubject("job", "UTF-8");
		mail.setText(body, "UTF-8");
		Transport.send(mail);
		// The route is found by its endpoint scheme rather than by id, because only the node that
		// started it has an "imap:" route.
		Route route = bean(CamelContext.class).getRoutes().stream()
				.filter(r -> r.getEndpoint().getEndpointUri().startsWith("imap:")).findFirst().orElse(null);
		// Asserting first turns a missing route into a clear failure before the cast. The cast
		// expects the consumer to be a ScheduledPollConsumer, and calling run() makes it poll now
		// instead of waiting for its schedule.
		assertNotNull(route, "the mail route runs on the master node");
		((ScheduledPollConsumer) route.getConsumer()).run();
	}

	static String jobMail(String greeting, int lines) {
		StringBuilder body = new StringBuilder(greeting);
		for (int i = 1; i < lines; i++) {
			body.append("\r\n").append(i == 1 ? "作业号：77<b>" : "line " + i);
		}
		return body.toString();
	}

	@Test
	void jobMailBecomesAUserMessagePushedOverTheTopic() throws Exception {
		// Runs TemplateLoader before the mail is sent, so the mail is handled with its templates
		// loaded.
		bean(TemplateLoader.class).run();
		User user = ScheduledTasksJobTest.user("mail", null);
		List<Message> pushed = new CopyOnWriteArrayList<>();
		// Subscribes before sending so the push cannot be missed. The CopyOnWriteArrayList is
		// filled on the publisher's thread and read on the test thread.
		Disposable subscription = bean(MessageService.class).getPublisher().subscribe(pushed::add);
		try {
			// An 11-line mail whose greeting ends with an existing username is the accepted shape;
			// the next test shows that 10 and 12 lines are dropped.
			mailJobNotice(jobMail("您好，您提交的超算作业已运行,请及时查看。" + user.getUsername(), 11));

			MessageManager messages = bean(MessageManager.class);
			await(() -> !messages.getByFilter("userId#EQUAL#" + user.getId()).isEmpty(), "message saved");
			Message saved = messages.getByFilter("userId#EQUAL#" + user.getId()).get(0);
			assertEquals("cae_status_notify", saved.getStype());
			// Line breaks become " <br>" and the mail's "<b>" is escaped to "&lt;b&gt;", so markup
			// in the mail is shown as text.
			assertTrue(saved.getMessage().contains(" <br>作业号：77&lt;b&gt; <br>line 2"), saved.getMessage());
			await(() -> pushed.stream().anyMatch(m -> user.getId().equals(m.getUserId())), "message pushed");
		} finally {
			// Disposing in finally stops this subscriber from collecting pushes during later
			// tests, even after a failed assert.
			subscription.dispose();
		}
	}

	@Test
	void mailsOfAnotherShapeOrOfNoUserAreDropped() throws Exception {
		User user = ScheduledTasksJobTest.user("mail", null);
		// Covers one mail of each rejected kind: 10 lines, 11 lines naming a user that does not
		// exist ("nobody" before the username), and 12 lines.
		mailJobNotice(jobMail("您好，您提交的超算作业已运行,请及时查看。" + user.getUsername(), 10));
		mailJobNotice(jobMail("您好，您提交的超算作业已运行,请及时查看。nobody" + user.getUsername(), 11));
		mailJobNotice(jobMail("您好，您提交的超算作业已运行,请及时查看。" + user.getUsername(), 12));
		// A drop leaves nothing to wait for, so the test sleeps a fixed second before checking
		// that nothing was saved for the user.
		Thread.sleep(1000);
		assertTrue(bean(MessageManager.class).getByFilter("userId#EQUAL#" + user.getId()).isEmpty());
	}

	@Test
	void closingAUsersWindowsReachesItsSessionsThroughTheTopic() throws Exception {
		User user = ScheduledTasksJobTest.user("close", null);
		User other = ScheduledTasksJobTest.user("close", null);
		BlockingQueue<String> mine = new LinkedBlockingQueue<>();
		BlockingQueue<String> others = new LinkedBlockingQueue<>();
		WebSocketSession session = connect(user, mine);
		WebSocketSession otherSession = connect(other, others);
		try {
			// A client is registered only after the server handles the identifying frame sent in
			// connect, so both users are awaited in MonitorService.monitorClients before the close
			// is issued.
			await(() -> MonitorService.monitorClients.values().stream().anyMatch(c -> c.getUserId().equals(user.getId())), "client registered");
			await(() -> MonitorService.monitorClients.values().stream().anyMatch(c -> c.getUserId().equals(other.getId())), "other registered");

			bean(MonitorService.class).closeUserWindows(user.getId());

			// The close command must arrive on this user's socket within 10 seconds as JSON with
			// type "close".
			JsonNode command = JSON.readTree(mine.poll(10, TimeUnit.SECONDS));
			assertEquals("close", command.get("type").asText());
			// The other user's queue stays empty for a second, showing that the command targets
			// only the given user's sessions.
			assertEquals(null, others.poll(1, TimeUnit.SECONDS));
		} finally {
			session.close();
			otherSession.close();
		}
	}

	private static WebSocketSession connect(User user, BlockingQueue<String> received) throws Exception {
		// Incoming text frames are queued so the test thread can poll them with a timeout.
		WebSocketSession session = new StandardWebSocketClient().doHandshake(new TextWebSocketHandler() {
			@Override
			protected void handleTextMessage(WebSocketSession s, TextMessage message) {
				received.add(message.getPayload());
			}
		}, url("/heartbeat").replace("http:", "ws:")).get(10, TimeUnit.SECONDS);
		// The first frame gives the console type and the user id, which is what registration in
		// monitorClients is awaited on.
		session.sendMessage(new TextMessage("{\"console\":\"wisecloudclient\",\"userId\":\"" + user.getId() + "\"}"));
		return session;
	}

	@Test
	void storageFilesSyncBetweenNodesOverTheTopic() throws Exception {
		SystemConfig config = bean(SystemConfig.class);
		// Listens on the same "storage" topic the service uses, both to see what it announces and
		// to publish as if from another node.
		ITopic<Object> storage = bean(HazelcastInstance.class).getTopic("storage");
		BlockingQueue<Object> published = new LinkedBlockingQueue<>();
		java.util.UUID listener = storage.addMessageListener(m -> published.add(m.getMessageObject()));
		// a peer node serving its storage files
		HttpServer peer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		peer.createContext("/api/storage/", exchange -> {
			byte[] body = ("peer " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		peer.start();
		try {
			// an upload here is announced to the other nodes
			MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
			form.add("file", new ByteArrayResource("png".getBytes()) {
				@Override
				public String getFilename() {
					return "logo.png";
				}
			});
			JsonNode answer = JSON.readTree(call(HttpMethod.POST, "/api/file/uploadImg", form).getBody());
			assertTrue(answer.path("success").asBoolean(), answer::toString);
			String path = answer.path("data").asText();
			String own = config.getDownloadAddress().replaceAll("/$", "");
			assertEquals(own + path, published.poll(10, TimeUnit.SECONDS));

			// a file announced by the peer is fetched into this node's storage
			String name = "sync-" + ScheduledTasksJobTest.suffix() + ".png";
			String peerUrl = "http://127.0.0.1:" + peer.getAddress().getPort() + "/api/storage/partner/" + name;
			storage.publish(peerUrl);
			// The part of the URL after /api/storage/ ("partner/name") is expected as the path
			// under the local storage directory.
			File copy = new File(new File(config.getStorage(), "partner"), name);
			await(copy::exists, "peer file fetched");
			// The file can exist before its content is fully written, so the test pauses briefly
			// before reading it.
			Thread.sleep(200);
			assertEquals("peer /api/storage/partner/" + name, Files.readString(copy.toPath()));

			// this node's own announcement and non-storage addresses are not fetched
			String ownName = "own-" + ScheduledTasksJobTest.suffix() + ".png";
			// Two announcements that must be ignored: one under this node's own address, and one
			// whose path lacks /api/storage/. The second one's file is looked for at the storage
			// root.
			storage.publish(own + "/api/storage/partner/" + ownName);
			storage.publish("http://127.0.0.1:" + peer.getAddress().getPort() + "/other/" + ownName);
			Thread.sleep(1000);
			assertFalse(new File(new File(config.getStorage(), "partner"), ownName).exists());
			assertFalse(new File(config.getStorage(), ownName).exists());
		} finally {
			// Removing the listener and stopping the peer in finally keeps later tests from seeing
			// this listener or this port.
			storage.removeMessageListener(listener);
			peer.stop(0);
		}
	}
}

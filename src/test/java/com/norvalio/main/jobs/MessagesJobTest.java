/*
 * Exercises message delivery over the /subscriptions websocket and the message read-state
 * mutations of the running service. The nested Subscriptions listener opens a graphql-ws
 * connection and sends connection_init, with the token in the payload when one is given. It parses
 * every completed text message into a JSON node in a queue, and it queues an extra node of type
 * closed when the socket closes. The first test waits for connection_ack, sends a start frame for
 * CHANNEL, creates messages through GraphQL and reads the pushed data frame back. The second test
 * sends no token and expects the connection to close before any data frame arrives.
 */
package com.norvalio.main.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvalio.main.ServiceTest;

class MessagesJobTest extends ServiceTest {

	/** A /subscriptions connection (apollo graphql-ws) whose frames land in a queue. */
	static class Subscriptions implements WebSocket.Listener, AutoCloseable {
		/**
		 * Filled on the WebSocket listener thread and drained by the test thread, so a blocking
		 * queue carries frames between them in arrival order.
		 */
		final BlockingQueue<JsonNode> frames = new LinkedBlockingQueue<>();
		/**
		 * Joins the parts of one message, which may arrive over several onText calls, until the
		 * part flagged last comes in.
		 */
		final StringBuilder text = new StringBuilder();
		final WebSocket socket;

		Subscriptions(String token) throws Exception {
			// Derives the ws: URL by swapping the scheme of the service URL and asks for the
			// graphql-ws subprotocol; get waits at most 10 s for the handshake and throws a
			// TimeoutException after that.
			socket = HttpClient.newHttpClient().newWebSocketBuilder().subprotocols("graphql-ws")
					.buildAsync(URI.create(url("/subscriptions").replace("http:", "ws:")), this).get(10, TimeUnit.SECONDS);
			// A null token gives an empty init payload, which subscribingNeedsAToken relies on;
			// otherwise the token is sent under PARA_ATOKEN.
			send(token == null ? Map.of("type", "connection_init", "payload", Map.of())
					: Map.of("type", "connection_init", "payload", Map.of("PARA_ATOKEN", token)));
		}

		void send(Object frame) throws Exception {
			// Serialises the frame with the shared JSON mapper and sends it as a single final text
			// message, blocking up to 10 s.
			socket.sendText(JSON.writeValueAsString(frame), true).get(10, TimeUnit.SECONDS);
		}

		/** The next frame of that type (others are skipped), or null after 10 s. */
		JsonNode next(String type) throws Exception {
			// Each poll waits up to 10 s on its own, so a steady stream of other frames keeps the
			// loop going past 10 s; frames of other types are removed from the queue and later
			// calls never see them.
			for (JsonNode f = frames.poll(10, TimeUnit.SECONDS); f != null; f = frames.poll(10, TimeUnit.SECONDS)) {
				// path returns a missing node for a frame without type, and its asText is empty,
				// so such frames are skipped instead of throwing.
				if (type.equals(f.path("type").asText())) {
					return f;
				}
			}
			return null;
		}

		@Override
		public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
			text.append(data);
			if (last) {
				try {
					// onText cannot throw checked exceptions, so a parse failure of the joined
					// text is rethrown unchecked.
					frames.add(JSON.readTree(text.toString()));
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				text.setLength(0);
			}
			// The JDK WebSocket delivers the next message only after request is called; without
			// this line the listener would stop after the first message.
			webSocket.request(1);
			return null;
		}

		@Override
		public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
			// Turns the close into an ordinary queue entry carrying the status code, so readers of
			// frames can see the connection end.
			frames.add(JSON.createObjectNode().put("type", "closed").put("code", statusCode));
			return null;
		}

		@Override
		public void close() {
			// abort closes both directions at once without a closing handshake, so
			// try-with-resources never blocks here.
			socket.abort();
		}
	}

	static final String CHANNEL = "subscription { messageChannel(userId: \"any\") { title userId stype } }";

	@Test
	void messagesArePushedToSubscribersAndMarkedRead() throws Exception {
		// The random 8-character suffix keeps the user name unique across runs; the returned id is
		// the userId used throughout and deleted in finally.
		String userId = RolesJobTest.newUser("jm" + UUID.randomUUID().toString().substring(0, 8), null);
		String title = "jm" + UUID.randomUUID().toString().substring(0, 8);
		try (Subscriptions subs = new Subscriptions(adminToken())) {
			assertNotNull(subs.next("connection_ack"));
			subs.send(Map.of("id", "1", "type", "start", "payload", Map.of("query", CHANNEL)));
			// The server sends no reply to start, so the fixed pause gives it time to register the
			// subscription before the messages are created.
			Thread.sleep(1000); // the start frame has no answer of its own
			JsonNode created = graphql("mutation($m: [MessageInput]) { createMessage(inputs: $m) { id complete } }", Map.of("m", List.of(
					Map.of("title", title, "message", "one", "userId", userId, "stype", "job", "complete", false),
					Map.of("title", title + "b", "message", "two", "userId", userId, "stype", "job", "complete", false)))).get("createMessage");
			assertEquals(2, created.size());
			JsonNode data = subs.next("data"); // other tests' messages may come too: wait for this user's
			// A frame without that field yields an empty string that never equals a real id, so it
			// is skipped; the loop ends at null once no frame arrives for 10 s.
			while (data != null && !userId.equals(data.at("/payload/data/messageChannel/userId").asText())) {
				data = subs.next("data");
			}
			assertNotNull(data, "pushed message");
			// The whole-map comparison checks that the push carries exactly the three selected
			// fields and that the first push for this user is the first message, titled title
			// rather than title + "b".
			assertEquals(Map.of("title", title, "userId", userId, "stype", "job"),
					JSON.convertValue(data.at("/payload/data/messageChannel"), Map.class));

			String messages = "query($id: String) { userById(id: $id) { messages { id complete } } }";
			assertEquals(2, graphql(messages, Map.of("id", userId)).at("/userById/messages").size());
			// The ids come back in input order, so index 0 is message "one" and index 1 is message
			// "two".
			String first = created.at("/0/id").asText(), second = created.at("/1/id").asText();
			assertTrue(graphql("mutation($id: String) { markMessageAsRead(msgId: $id) { complete } }", Map.of("id", first)).at("/markMessageAsRead/complete").asBoolean());
			// An unknown id yields a null result rather than a GraphQL error.
			assertTrue(graphql("mutation($id: String) { markMessageAsRead(msgId: $id) { id } }", Map.of("id", "no-such-message")).get("markMessageAsRead").isNull());
			// Matches the compact JSON text, which depends on the field order id, complete in the
			// selection.
			assertTrue(graphql(messages, Map.of("id", userId)).at("/userById/messages").toString().contains("{\"id\":\"" + second + "\",\"complete\":false}"));
			graphql("mutation($id: String) { seenMessages(userId: $id) { id } }", Map.of("id", userId));
			for (JsonNode m : graphql(messages, Map.of("id", userId)).at("/userById/messages")) {
				assertTrue(m.get("complete").asBoolean());
			}
			assertEquals(2, graphql("mutation($ids: [String]) { markAllMessageAsRead(msgIds: $ids) { id } }", Map.of("ids", List.of(first, second)))
					.get("markAllMessageAsRead").size());
		} finally {
			graphql("mutation($id: String) { deleteUser(userId: $id) { id } }", Map.of("id", userId));
		}
	}

	@Test
	void subscribingNeedsAToken() throws Exception {
		try (Subscriptions subs = new Subscriptions(null)) {
			subs.send(Map.of("id", "1", "type", "start", "payload", Map.of("query", CHANNEL)));
			JsonNode frame;
			do {
				// Reads the raw queue instead of next so that every frame is checked for not being
				// data; the loop stops at the closed entry, and 10 s of silence fails the test.
				frame = subs.frames.poll(10, TimeUnit.SECONDS);
				assertNotNull(frame, "the refused subscription is closed");
				assertNotEquals("data", frame.path("type").asText());
			} while (!"closed".equals(frame.path("type").asText()));
		}
	}
}

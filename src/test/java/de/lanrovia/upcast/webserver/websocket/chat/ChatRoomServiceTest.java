/*
 * Runs a ChatRoomService on a loopback port behind a RouterContainer that answers every other path
 * with 404, and connects to it with websocket clients of the JDK HttpClient. The join helper reads
 * the port field, so the test sets that field from the bound address before the first join. Each
 * client's texts go into its own queue, and its close status completes a future. The test checks
 * the user list sent on joining, the refusal of a login already in the room, and the delivery of a
 * message to the other user.
 */
package de.lanrovia.upcast.webserver.websocket.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanrovia.util.log.LogSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.simpleframework.http.core.Container;
import org.simpleframework.http.core.ContainerSocketProcessor;
import org.simpleframework.http.socket.service.PathRouter;
import org.simpleframework.http.socket.service.RouterContainer;
import org.simpleframework.transport.connect.Connection;
import org.simpleframework.transport.connect.SocketConnection;

/** Users of /chatroom see who is in the room and get each other's messages; a login in use is refused. */
class ChatRoomServiceTest {

	private int port;

	/**
	 * Opens a socket for the given login and waits up to ten seconds for the handshake. The
	 * listener requests one more message after each text, because the JDK client delivers only as
	 * many messages as have been requested.
	 */
	private WebSocket join(String login, LinkedBlockingQueue<String> texts, CompletableFuture<Integer> closed) throws Exception {
		return HttpClient.newHttpClient().newWebSocketBuilder()
				.buildAsync(URI.create("ws://127.0.0.1:" + port + "/chatroom?login=" + login), new WebSocket.Listener() {
					@Override
					public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
						texts.add(data.toString());
						webSocket.request(1);
						return null;
					}

					@Override
					public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
						closed.complete(statusCode);
						return null;
					}
				}).get(10, TimeUnit.SECONDS);
	}

	@Test
	void messagesReachEveryUserOfTheRoom() throws Exception {
		ChatRoomService room = new ChatRoomService("Default ChatRoom", new LogSource("web"));
		Container other = (request, response) -> response.setCode(404);
		ContainerSocketProcessor processor = new ContainerSocketProcessor(
				new RouterContainer(other, new PathRouter(Map.of("/chatroom", room), null), 1));
		Connection connection = new SocketConnection(processor);
		// Port 0 lets the system pick a free port, and the address that connect returns gives the
		// real one.
		port = ((InetSocketAddress) connection.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))).getPort();
		LinkedBlockingQueue<String> ann = new LinkedBlockingQueue<>(), bob = new LinkedBlockingQueue<>();
		WebSocket annSocket = join("ann", ann, new CompletableFuture<>());
		assertEquals("users:ann", ann.poll(10, TimeUnit.SECONDS));
		join("bob", bob, new CompletableFuture<>());
		// The pattern accepts both names in either order.
		assertTrue(bob.poll(10, TimeUnit.SECONDS).matches("users:(ann, bob|bob, ann)"));
		CompletableFuture<Integer> refused = new CompletableFuture<>();
		join("ann", new LinkedBlockingQueue<>(), refused);
		// The refusal is seen only through the close callback, so the test waits for that callback
		// to complete before it sends a message.
		refused.get(10, TimeUnit.SECONDS);
		annSocket.sendText("hello", true);
		assertEquals("msg:ann: hello", bob.poll(10, TimeUnit.SECONDS));
		connection.close();
		processor.stop();
	}
}

/*
 * Starts a LogService on /logservice behind a RouterContainer on a loopback port, and subscribes a
 * JDK websocket client with the filter WARN. The test then logs one info event and one warning
 * event per round until the client receives something. The first text received must end with the
 * warning message. After the sockets close, no queued text may contain the info message.
 */
package de.lanrovia.upcast.webserver.websocket.log;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanrovia.upcast.app.UpcastApplicationBase;
import de.lanrovia.util.log.LogSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.simpleframework.http.core.Container;
import org.simpleframework.http.core.ContainerSocketProcessor;
import org.simpleframework.http.socket.service.PathRouter;
import org.simpleframework.http.socket.service.RouterContainer;
import org.simpleframework.http.socket.service.Service;
import org.simpleframework.transport.connect.Connection;
import org.simpleframework.transport.connect.SocketConnection;

/** A websocket client on /logservice receives the application's log events that its filter accepts. */
class LogServiceTest {

	@Test
	void subscriberReceivesTheLogEventsItsFilterAccepts() throws Exception {
		LogSource log = new LogSource("web");
		// Attaches the application's shared log aggregator as a listener of this source.
		log.addLogListener(UpcastApplicationBase.gAppLogAggregator);
		Map<String, Service> routes = Map.of("/logservice", new LogService("Default LogService", log));
		Container other = (request, response) -> response.setCode(404);
		RouterContainer container = new RouterContainer(other, new PathRouter(routes, null), 1);
		ContainerSocketProcessor processor = new ContainerSocketProcessor(container);
		Connection connection = new SocketConnection(processor);
		InetSocketAddress address = (InetSocketAddress) connection.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
		WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder()
				.buildAsync(URI.create("ws://127.0.0.1:" + address.getPort() + "/logservice?logfilter=WARN"), new WebSocket.Listener() {
					@Override
					public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
						received.add(data.toString());
						webSocket.request(1);
						return null;
					}
				}).get(10, TimeUnit.SECONDS);
		String first = null;
		// Logging again in each round keeps the test from depending on when the subscription takes
		// effect. Fifty polls of 200 ms bound the wait at about ten seconds.
		for (int i = 0; i < 50 && first == null; i++) {
			log.info(8000, "quiet info event");
			log.warn(8000, "loud warning event");
			first = received.poll(200, TimeUnit.MILLISECONDS);
		}
		socket.abort();
		connection.close();
		processor.stop();
		assertTrue(first != null && first.endsWith("loud warning event"), "" + first);
		// The queue holds every text received after the first, and none of them may come from the
		// info events.
		assertFalse(received.stream().anyMatch(text -> text.contains("quiet")), received.toString());
	}
}

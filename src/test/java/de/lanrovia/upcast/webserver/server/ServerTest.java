package de.lanrovia.upcast.webserver.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanrovia.upcast.app.UpcastApplication;
import de.lanrovia.util.log.LogSource;

import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The web server on this machine: a public file, the session list, a login and a .upl page whose main() gives the answer. */
class ServerTest {

	@TempDir
	Path dir;

	@Test
	void servesPublicFilesSessionsAndUplPages() throws Exception {
		new UpcastApplication().initialize();
		Path user = Files.createDirectories(dir.resolve("user"));
		Path root = Files.createDirectories(dir.resolve("root/etc"));
		Files.writeString(root.resolve("passwd.spw"), "tester:secret:Test User:admin\n");
		Files.writeString(dir.resolve("root/hello.upl"), "function main() as String { return \"Hello from UPL\"; }\n");
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		assertTrue(Server.startServer(null, new LogSource("web"), port, user.toString(), dir.resolve("work").toString(), dir.resolve("root").toString(), true));
		try {
			HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
			String base = "http://127.0.0.1:" + port;

			HttpResponse<String> index = get(client, base + "/public/index.html");
			assertEquals(200, index.statusCode());
			assertTrue(index.body().contains("<html"), index.body());

			HttpResponse<String> sessions = get(client, base + "/app/management/sessions");
			assertEquals(200, sessions.statusCode());
			assertTrue(sessions.body().contains("unning sessions"), sessions.body());

			HttpResponse<String> login = get(client, base + "/app/management/login/submit.intern?login=tester&password=secret");
			Matcher welcome = Pattern.compile("url=/app/management/([^/]+)/welcome.xhtml").matcher(login.body());
			assertTrue(welcome.find(), login.body());
			String ssid = welcome.group(1);

			HttpResponse<String> page = get(client, base + "/app/management/" + ssid + "/hello.upl");
			assertEquals("Hello from UPL", page.body());
		}
		finally {
			assertTrue(Server.stopServer(port));
		}
	}

	private static HttpResponse<String> get(HttpClient client, String url) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
	}
}

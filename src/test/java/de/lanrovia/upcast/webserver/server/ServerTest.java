package de.lanrovia.upcast.webserver.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.UpcastApplication;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.util.log.LogSource;

import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The web server on this machine: a public file, the session list, a refused and a good login, the log service, the
 * info page, a .upl page whose main() gives the answer, one that writes its own response and one that makes a pipeline
 * app session to log in to. */
class ServerTest {

	@TempDir
	Path dir;

	@Test
	void servesPublicFilesSessionsAndUplPages() throws Exception {
		UpcastApplication application = new UpcastApplication();
		application.initialize();
		Path user = Files.createDirectories(dir.resolve("user"));
		Path root = Files.createDirectories(dir.resolve("root/etc"));
		Files.writeString(root.resolve("passwd.spw"), "tester:secret:Test User:admin\n");
		Files.writeString(dir.resolve("root/hello.upl"), "function main() as String { return \"Hello from UPL\"; }\n");
		Files.writeString(dir.resolve("root/param.upl"), "function main() as String { return \"###param:size###\"; }\n");
		Files.writeString(dir.resolve("root/echo.upl"), "function main() as String { response-set-code(201); response-initialize(text-html);\n"
			+ " response-write(string-join(request-http-header-values(\"X-Probe\"), \",\") + \" \" + to-string(count(request-file-names())));\n"
			+ " response-close(); return \"not sent\"; }\n");
		Path html = Files.writeString(dir.resolve("root/page.html"), "<p>###request:uplCall###</p>");
		Files.setLastModifiedTime(html, FileTime.from(Instant.parse("2020-01-02T03:04:05Z")));
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Files.writeString(dir.resolve("root/newapp.upl"), "function main() as String { return create-app-session(" + port + ", \"app\", \""
			+ dir.resolve("root") + "\", \"/hello.upl\", \"" + root.resolve("passwd.spw") + "\"); }\n");
		assertTrue(Server.startServer(application, new LogSource("web"), port, user.toString(), dir.resolve("work").toString(), dir.resolve("root").toString(), true));
		try {
			HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
			String base = "http://127.0.0.1:" + port;

			HttpResponse<String> index = get(client, base + "/public/index.html");
			assertEquals(200, index.statusCode());
			assertTrue(index.body().contains("<html"), index.body());

			HttpResponse<String> sessions = get(client, base + "/app/management/sessions");
			assertEquals(200, sessions.statusCode());
			assertTrue(sessions.body().contains("unning sessions"), sessions.body());

			// a refused login goes to the login error page
			assertTrue(get(client, base + "/app/management/login/submit.intern?login=tester&password=wrong").body()
				.contains("url=/app/management/login/error.xhtml"));

			// a /logservice subscriber receives the server's own log lines
			LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
			WebSocket socket = client.newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + port + "/logservice?logfilter=INFO"),
				new WebSocket.Listener() {
					@Override
					public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
						lines.add(data.toString());
						webSocket.request(1);
						return null;
					}
				}).get(10, TimeUnit.SECONDS);
			get(client, base + "/public/index.html");
			String line = "";
			while (line != null && !line.contains("We handle the request")) {
				line = lines.poll(5, TimeUnit.SECONDS);
			}
			socket.abort();
			assertTrue(line != null && line.contains("/public/index.html"), "" + line);

			HttpResponse<String> login = get(client, base + "/app/management/login/submit.intern?login=tester&password=secret");
			Matcher welcome = Pattern.compile("url=/app/management/([^/]+)/welcome.xhtml").matcher(login.body());
			assertTrue(welcome.find(), login.body());
			String ssid = welcome.group(1);

			// the session list hands a client that has not logged in no connection to the logged-in session
			HttpClient other = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
			assertFalse(get(other, base + "/app/management/sessions").body().contains("SCID:"));
			get(other, base + "/app/management/sessions/create.intern?ssid=" + ssid);
			assertEquals(404, get(other, base + "/app/management/" + ssid + "/hello.upl").statusCode());

			// the info page lists the pipelines running in the server's application
			Pipeline running = new Pipeline(application, null, Module.ClientType.API, "info-probe", null);
			application.registerPipelineObject(running.getUuid(), running);
			String info = get(client, base + "/app/management/" + ssid + "/info.intern").body();
			application.unregisterPipelineObject(running.getUuid());
			assertTrue(info.contains("name:" + running.getModuleInstanceNameUser()) && info.endsWith("End of info.</p>"), info);

			HttpResponse<String> page = get(client, base + "/app/management/" + ssid + "/hello.upl");
			assertEquals("Hello from UPL", page.body());
			// a parameter placeholder in a page's code gives the parameter's text, quote and all
			assertEquals("12\" ruler", get(client, base + "/app/management/" + ssid + "/param.upl?size=12%22+ruler").body());

			// a file of the root keeps its own date, and a placeholder value is taken literally
			HttpResponse<String> file = get(client, base + "/app/management/" + ssid + "/page.html?request:uplCall=cost%245");
			assertEquals("<p>cost$5</p>", file.body());
			assertEquals("Thu, 02 Jan 2020 03:04:05 GMT", file.headers().firstValue("Last-Modified").orElse(""));

			// a page that writes its own response: code, content type and body as written, from the request's header
			HttpResponse<String> echo = client.send(HttpRequest.newBuilder(URI.create(base + "/app/management/" + ssid + "/echo.upl"))
				.header("X-Probe", "probe-value").build(), HttpResponse.BodyHandlers.ofString());
			assertEquals(201, echo.statusCode());
			assertEquals("text/html; charset=UTF-8", echo.headers().firstValue("Content-Type").orElse(""));
			assertEquals("probe-value 0", echo.body());

			// a pipeline app session made by a page: its user logs in and the session runs the pages of its root
			String app = get(client, base + "/app/management/" + ssid + "/newapp.upl").body();
			assertTrue(get(client, base + "/app/pipeline/" + app + "/login/submit.intern?login=tester&password=secret").body()
				.contains("url=/app/pipeline/" + app + "/html/welcome.xhtml"));
			assertEquals("Hello from UPL", get(client, base + "/app/pipeline/" + app + "/hello.upl").body());
		}
		finally {
			assertTrue(Server.stopServer(port));
		}
	}

	private static HttpResponse<String> get(HttpClient client, String url) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
	}
}

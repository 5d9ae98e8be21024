/*
 * Each call of run builds a three-paragraph tree in a fresh pipeline, runs a sheet over it with
 * runUplProcessor and returns the root, so tests can inspect what the sheet changed. The rules
 * fire on matching elements in document order, and a sheet-level variable keeps its value between
 * firings, which the counter test relies on. A further test starts the web server from a sheet,
 * fetches a public page over HTTP and stops the server afterwards.
 */
package de.lanrovia.upcast.upl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.UpcastApplication;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.webserver.server.Server;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Sheets of the 001 dialect run by UPLRunner on a small tree: rules, variables, a function, if/while, builtins, range markup, start-server. */
class UPLRunnerSheetTest {

	private static final String UCI = "http://www.infinity-loop.de/namespace/2006/upcast-internal";

	@TempDir
	Path dir;

	/** Runs the sheet on uci:doc with three uci:par, each holding a uci:span with a word. */
	private static Element run(String rules) throws Exception {
		UpcastApplication app = new UpcastApplication();
		app.initialize();
		Pipeline pipeline = new Pipeline(app, null, Module.ClientType.API, "sheet-test", null);
		Document doc = pipeline.getDocument();
		Element root = doc.createElementNS(UCI, "uci:doc");
		doc.appendChild(root);
		for (String text : new String[] {"first", "second", "third"}) {
			Element par = doc.createElementNS(UCI, "uci:par");
			par.appendChild(doc.createElementNS(UCI, "uci:span")).appendChild(doc.createTextNode(text));
			root.appendChild(par);
		}
		// The uci namespace declaration is prepended so the rules can match uci:par and uci:span.
		UPLRunner.runUplProcessor(pipeline, pipeline.getLogger(), "#namespace uci \"" + UCI + "\";\n" + rules, root, false, false);
		return root;
	}

	@Test
	void sheetChangesTheTree() throws Exception {
		// $count grows by one per par. The first par gets n 1 and loops 1; the second gets a label
		// from substring-after('x:second', ':'), upper-cased to SECOND; the third loops until $i
		// is 3 and stores max(3, 1) = 3.
		Element root = run("variable $count as Numeric := 0;\n"
			+ "function label($s as String) as String { return upper-case(substring-after($s, \":\")); }\n"
			+ "[element(uci:par)] {\n"
			+ "  $count := $count + 1;\n"
			+ "  set-attr(n, to-string($count));\n"
			+ "  if ($count = 2) { set-attr(label, label(\"x:\" + string-join({\"se\", \"cond\"}, \"\"))); }\n"
			+ "  else { variable $i as Numeric := 0; while ($i < $count) { $i := $i + 1; } set-attr(loops, to-string(max($i, abs(-1)))); }\n"
			+ "}\n"
			+ "[element(uci:span)] { if (count({1, 2}) = 2 and string-length(string()) > 5) { delete(); } }\n");

		// The span rule deletes spans whose text is longer than 5 characters: second has 6 and is
		// removed, leaving its par empty, while first and third have 5 and stay.
		Element second = (Element) root.getChildNodes().item(1);
		assertEquals("1", ((Element) root.getFirstChild()).getAttribute("n"));
		assertEquals("SECOND", second.getAttribute("label"));
		assertEquals("3", ((Element) root.getLastChild()).getAttribute("loops"));
		assertFalse(second.hasChildNodes());
		assertEquals(1, root.getFirstChild().getChildNodes().getLength());
	}

	@Test
	void markupBuiltinsWrapMatchedText() throws Exception {
		// markup-regex returns whether it matched, and only second contains con. The first action
		// wraps the whole match, the second wraps group 1 'c', and delete() removes group 2 'n',
		// leaving the text secod.
		Element root = run("[element(uci:span)] { set-attr(r, to-string(markup-regex(\"(c)o(n)\", {\"group(whole)\", \"group(g1)\", \"delete()\"}))); }\n");
		// This is the span inside the second par.
		Element span = (Element) root.getChildNodes().item(1).getFirstChild();
		assertEquals("false", ((Element) root.getFirstChild().getFirstChild()).getAttribute("r"));
		assertEquals("true", span.getAttribute("r"));
		assertEquals("secod", span.getTextContent());
		// Item 1 is the inline that follows the leading text se.
		Element whole = (Element) span.getChildNodes().item(1);
		assertEquals("whole", whole.getAttributeNS(UCI, "type"));
		assertEquals("g1", ((Element) whole.getFirstChild()).getAttributeNS(UCI, "type"));
		assertEquals("c", whole.getFirstChild().getTextContent());

		// markup-style wraps the text in a group of type long only where the condition holds:
		// second has 6 characters, while first has 5 and keeps a bare text node.
		root = run("[element(uci:par)] { markup-style(string-length(string()) > 5, \"group(long)\", \"ignore()\"); }\n");
		Element inline = (Element) root.getChildNodes().item(1).getFirstChild().getFirstChild();
		assertEquals("long", inline.getAttributeNS(UCI, "type"));
		assertEquals("second", inline.getTextContent());
		assertEquals("#text", root.getFirstChild().getFirstChild().getFirstChild().getNodeName());
	}

	@Test
	void startServerServesPublicFiles() throws Exception {
		int port;
		// Binding port 0 and closing the socket yields a free port for start-server.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Path user = Files.createDirectories(dir.resolve("user"));
		Path root = Files.createDirectories(dir.resolve("root"));
		// start-server gets the port, the user, work and root folders, and true; its result is
		// stored as an attribute because run returns only the tree.
		Element doc = run("[element(uci:doc)] { set-attr(started, to-string(start-server(" + port + ", \"" + user + "\", \""
			+ dir.resolve("work") + "\", \"" + root + "\", true))); }\n");
		try {
			assertEquals("true", doc.getAttribute("started"));
			HttpResponse<String> index = HttpClient.newHttpClient().send(
				HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/public/index.html")).build(), HttpResponse.BodyHandlers.ofString());
			assertEquals(200, index.statusCode());
			assertTrue(index.body().contains("<html"), index.body());
		}
		finally {
			// Stopping in finally frees the port even when a check fails, and the stop itself must
			// succeed.
			assertTrue(Server.stopServer(port));
		}
	}
}

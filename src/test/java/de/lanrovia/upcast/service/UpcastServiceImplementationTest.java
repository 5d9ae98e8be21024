/*
 * Starts the service once through its main on a free local port, then sends hand-built XML-RPC
 * calls over HTTP and inspects the raw response text. A handle returned by createPipeline, or a
 * URL returned by putFile, is cut out of one response and passed into the next call, so several
 * tests chain calls on one pipeline. All tests share the running service, the JVM's system
 * properties and System.out.
 */
package de.lanrovia.upcast.service;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Calls the service started from its main over XML-RPC on this machine. */
class UpcastServiceImplementationTest {

	/**
	 * Set once before all tests and read by every call.
	 */
	private static int port;

	@BeforeAll
	static void startService() throws Exception {
		// Port 0 lets the OS pick a free port; the probe is closed right away so the service can
		// bind it.
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		// The service reads its port from this property, so it must be set before main runs.
		System.setProperty("de.lanrovia.upcast.service.port", "" + port);
		// main has to return for the tests to start, so the service serves requests on another
		// thread.
		UpcastServiceImplementation.main(new String[0]);
	}

	/**
	 * Each param is an already typed XML-RPC value such as <string>...</string>, placed in <value>
	 * without escaping; the method is prefixed with UpcastService. and posted to /RPC2.
	 */
	private static String call(String method, String... params) throws Exception {
		StringBuilder body = new StringBuilder("<?xml version=\"1.0\"?><methodCall><methodName>UpcastService." + method
				+ "</methodName><params>");
		for (String param : params)
			body.append("<param><value>").append(param).append("</value></param>");
		body.append("</params></methodCall>");
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/RPC2"))
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
		// The body is returned whatever the HTTP status, so faults are checked by their text.
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
	}

	@Test
	void unknownHandleGivesTheServiceFault() throws Exception {
		// An unknown handle gives a fault with code -167 and a message naming the handle.
		String response = call("runPipeline", "<string>no-such-handle</string>");
		assertTrue(response.contains("<fault>") && response.contains("<i4>-167</i4>"), response);
		assertTrue(response.contains("there is no UpcastPipeline object associated with the UUID no-such-handle"), response);
	}

	@Test
	void createPipelineRefusesOtherFiles() throws Exception {
		// A file that is neither a .ucdoc nor a parameter set is refused with fault code -32500.
		String response = call("createPipeline", "<string>file:///tmp/example.txt</string>");
		assertTrue(response.contains("<i4>-32500</i4>") && response.contains("neither a pipeline (*.ucdoc) nor a parameter set"), response);
	}

	private static String createExamplePipeline() throws Exception {
		String url = UpcastServiceImplementationTest.class.getResource("/de/lanrovia/upcast/example.ucdoc").toURI().toString();
		String response = call("createPipeline", "<string>" + url + "</string>");
		// The leading greedy .* makes the match start at the last <string>, so the result is the
		// handle only when the response holds one string; if nothing matches, the whole response
		// is returned unchanged.
		return response.replaceAll("(?s).*<string>(.*)</string>.*", "$1");
	}

	@Test
	void runPipelineWithItsParameterStopsAtTheLicenceCheck() throws Exception {
		File source = File.createTempFile("service", ".xml");
		source.deleteOnExit();
		Files.write(source.toPath(), "<a>x</a>".getBytes("UTF-8"));
		String handle = createExamplePipeline();
		String set = call("setPipelineParameter", "<string>" + handle + "</string>", "<string>SourceFile</string>",
				"<string>" + source.toURI() + "</string>");
		// A true boolean means the SourceFile parameter was accepted.
		assertTrue(set.contains("<boolean>1</boolean>"), set);
		// The licence message is printed to System.out, not returned, so System.out is swapped for
		// a buffer and restored in finally, even if the call throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		String response;
		try {
			response = call("runPipeline", "<string>" + handle + "</string>");
		} finally {
			System.setOut(out);
		}
		// The run ends with fault code -32500 naming UpcastException.
		assertTrue(response.contains("<i4>-32500</i4>") && response.contains("UpcastException"), response);
		assertTrue(printed.toString().contains("No valid license has been found"), printed.toString());
	}

	@Test
	void catalogsSetThroughTheServiceAreInTheEnvironment() throws Exception {
		File catalog = File.createTempFile("service", ".xml");
		catalog.deleteOnExit();
		Files.write(catalog.toPath(), "<catalog xmlns=\"urn:oasis:names:tc:entity:xmlns:xml:catalog\"/>".getBytes("UTF-8"));
		// setCatalog takes no handle, and a pipeline created afterwards reports the catalog's path
		// under the catalogs key.
		call("setCatalog", "<string>" + catalog.toURI() + "</string>");
		String response = call("getEnvironmentValue", "<string>" + createExamplePipeline() + "</string>",
				"<string>de.lanrovia.upcast.xml.catalogs</string>");
		assertTrue(response.contains(catalog.getPath()), response);
	}

	@Test
	void aParameterTheDocumentDoesNotDefineIsRefused() throws Exception {
		String handle = createExamplePipeline();
		// The set call's response is not checked; the refusal is asserted on runPipeline, whose
		// response names the parameter.
		call("setPipelineParameter", "<string>" + handle + "</string>", "<string>NoSuchParameter</string>", "<string>x</string>");
		String response = call("runPipeline", "<string>" + handle + "</string>");
		assertTrue(response.contains("have not been defined") && response.contains("'NoSuchParameter'"), response);
	}

	@Test
	void getFileServerSendsTheFilesOfAPipelineOnly() throws Exception {
		String hello = Base64.getEncoder().encodeToString("hello".getBytes("UTF-8"));
		// putFile returns a server-side URL that getFileServer serves back; a local file the
		// service did not store yields nil, though it exists and holds the same bytes.
		String stored = call("putFile", "<string>" + createExamplePipeline() + "</string>", "<string>file:///out/a.txt</string>",
				"<base64>" + hello + "</base64>");
		String response = call("getFileServer", "<string>" + stored.replaceAll("(?s).*<string>(.*)</string>.*", "$1") + "</string>");
		assertTrue(response.contains("<base64>" + hello + "</base64>"), response);
		File file = File.createTempFile("service", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), "hello".getBytes("UTF-8"));
		response = call("getFileServer", "<string>" + file.toURI() + "</string>");
		assertTrue(response.contains("<nil/>") && !response.contains(hello), response);
	}

	@Test
	void putFileStoresTheBytesUnderItsUrlForTheClient() throws Exception {
		String handle = createExamplePipeline();
		String data = Base64.getEncoder().encodeToString("<a>put</a>".getBytes("UTF-8"));
		String stored = call("putFile", "<string>" + handle + "</string>", "<string>file:///in/source.xml</string>",
				"<base64>" + data + "</base64>");
		String url = stored.replaceAll("(?s).*<string>(.*)</string>.*", "$1");
		// The stored file keeps the .xml extension and holds exactly the bytes sent.
		assertTrue(url.startsWith("file:") && url.endsWith(".xml"), stored);
		assertTrue(new String(Files.readAllBytes(new File(URI.create(url)).toPath()), "UTF-8").equals("<a>put</a>"), url);
		// getFileClient finds the content again under the handle and the client URL given to
		// putFile.
		String back = call("getFileClient", "<string>" + handle + "</string>", "<string>file:///in/source.xml</string>");
		assertTrue(back.contains("<base64>" + data + "</base64>"), back);
	}
}

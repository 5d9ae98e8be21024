/*
 * Stand-in for the Redstone XML-RPC library (redstone.xmlrpc), which no package registry
 * serves: only the members the program calls. The HTTP side is the JDK's com.sun.net.httpserver;
 * it listens on the loopback interface only.
 */
package redstone.xmlrpc.simple;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

import redstone.xmlrpc.XmlRpcServer;

/** A small HTTP server that hands every POST request body to its XmlRpcServer. */
public class Server
{
	private final XmlRpcServer xmlRpcServer = new XmlRpcServer();
	private final HttpServer httpServer;

	public Server(int port) throws java.io.IOException
	{
		httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		httpServer.createContext("/", exchange -> {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				xmlRpcServer.execute(exchange.getRequestBody(), out);
			}
			catch (Exception e) {
				exchange.sendResponseHeaders(500, -1);
				exchange.close();
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", "text/xml");
			exchange.sendResponseHeaders(200, out.size());
			exchange.getResponseBody().write(out.toByteArray());
			exchange.close();
		});
	}

	public XmlRpcServer getXmlRpcServer()
	{
		return xmlRpcServer;
	}

	public void start()
	{
		httpServer.start();
	}
}

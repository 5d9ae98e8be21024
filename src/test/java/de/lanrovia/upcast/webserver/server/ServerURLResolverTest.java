package de.lanrovia.upcast.webserver.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.lanrovia.util.log.LogSource;

import org.junit.jupiter.api.Test;

/** The resolvers map server:// URLs to the roots given at run time, as the server's request catalog does. */
class ServerURLResolverTest {

	@Test
	void serverUrlsAreMappedToTheirRoots() throws Exception {
		CatalogRewriteResolver catalog = new CatalogRewriteResolver(new LogSource("test"));
		catalog.resolveFromCatalog("server://public:rootDir/", "file:/srv/public/");
		catalog.resolveFromCatalog("server://request:tmpDir/", "file:/tmp/request-1/");
		assertEquals("file:/srv/public/css/site.css", catalog.resolve("server://public:rootDir/css/site.css", null).getSystemId());
		assertEquals("file:/tmp/request-1/upload.xml", catalog.resolve("server://request:tmpDir/upload.xml", null).getSystemId());
		ServerURLResolver resolver = new ServerURLResolver(new LogSource("test"));
		resolver.rewriteURI("server://session:rootDir/", "file:/srv/session-1/");
		assertEquals("file:/srv/session-1/index.upl", resolver.resolve("server://session:rootDir/index.upl", null).getSystemId());
		// the catalog is asked with the reference as given, before it is taken as a file
		resolver.rewriteURI("/", "file:/srv/public/");
		assertEquals("file:/srv/public/css/site.css", resolver.resolve("/css/site.css", "/Users/someuser/test.upl").getSystemId());
	}

	@Test
	void rootWithAnAmpersandIsMapped() throws Exception {
		CatalogRewriteResolver catalog = new CatalogRewriteResolver(new LogSource("test"));
		catalog.resolveFromCatalog("server://request:rootDir/", "file:/srv/R&D/");
		assertEquals("file:/srv/R&D/index.upl", catalog.resolve("server://request:rootDir/index.upl", null).getSystemId());
	}
}

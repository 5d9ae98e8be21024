/*
 * Checks how a fresh NamespaceManager assigns prefixes and refuses conflicting bindings, and how
 * QualifiedName resolves prefixed and braced names through it.
 */
package de.lanrovia.upcast.util.namespace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * The prefix rules of the document's namespace map and the names built on it.
 */
class NamespaceManagerTest {

	static final String UCI = "http://www.infinity-loop.de/namespace/2006/upcast-internal";

	@Test
	void wellKnownNamespacesGetTheirPrefixOthersAGeneratedOne() {
		NamespaceManager nm = new NamespaceManager();
		assertEquals("uci", nm.findPrefix(UCI));
		// Unknown URIs get generated prefixes in sequence: ns, then ns1, and ns2 below.
		assertEquals("ns", nm.findPrefix("urn:a"));
		assertEquals("ns1", nm.findPrefix("urn:b"));
		// a prefix that is taken yields a generated one when not strict
		assertEquals("ns2", nm.findOrAddPrefix("urn:c", "uci"));
		assertEquals("urn:c", nm.getUri("ns2"));
	}

	@Test
	void aStrictRebindOfAPrefixFails() {
		NamespaceManager nm = new NamespaceManager();
		nm.addNamespace("p", "urn:a");
		// Binding the same prefix to the same URI twice is accepted, while a different URI or a
		// rebinding of the reserved xml prefix throws.
		nm.addNamespace("p", "urn:a");
		assertThrows(IllegalArgumentException.class, () -> nm.addNamespace("p", "urn:b"));
		assertThrows(IllegalArgumentException.class, () -> nm.addNamespace("xml", "urn:x"));
	}

	@Test
	void qualifiedNamesResolveThroughTheMapAndCompareByExpandedName() {
		NamespaceManager nm = new NamespaceManager();
		nm.addNamespace("p", "urn:a");
		QualifiedName a = new QualifiedName(nm, "p:x");
		// The braced form supplies the URI directly and its prefix is looked up, so both names are
		// equal by URI and local name.
		QualifiedName b = new QualifiedName(nm, "{urn:a}x");
		assertEquals("urn:a", a.getNamespaceUri());
		assertEquals("p", b.getPrefix());
		assertEquals(a, b);
		assertNotEquals(a, new QualifiedName("x"));
		// q has no binding, so the name cannot be resolved.
		assertThrows(IllegalArgumentException.class, () -> new QualifiedName(nm, "q:x"));
		assertNull(QualifiedName.splitName("x").first());
		// urn:new is unbound in this manager, so a prefix is generated, and ns is the first free
		// one.
		assertEquals("ns:y", new QualifiedName("urn:new", (String) null, "y").toPrefixedName(nm));
	}
}

/*
 * Tests the XMLTools helpers on DOM trees parsed from strings. They cover serializing a node back
 * to markup, collecting text content, removing an element while keeping its children, and
 * rejecting input that is not well formed.
 */
package de.lanrovia.util.markup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.lanrovia.util.inout.InputProxy;

import java.io.StringReader;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

class XMLToolsTest {

    /**
     * Parses through a configuration that wraps a plain DefaultHandler, with the text given as a
     * Reader.
     */
    private static Document parse(String xml) throws Exception {
        return XMLTools.parseDOM(new XMLProcessingConfiguration(new DefaultHandler()), new InputProxy(new StringReader(xml)));
    }

    @Test
    void parseAndSerialize() throws Exception {
        Document d = parse("<a x='1'><b>hi &amp; <c/>there</b></a>");
        // Serializing changes single quotes to double quotes, escapes & again and writes the empty
        // element as <c/>.
        assertEquals("<a x=\"1\"><b>hi &amp; <c/>there</b></a>", XMLTools.serializeNodeToString(d.getDocumentElement(), false));
        // The text nodes are joined in document order with the entity decoded: "hi & " plus
        // "there".
        assertEquals("hi & there", XMLTools.collectTextNodesContent(d));
    }

    @Test
    void removeNodeOnlyKeepsChildren() throws Exception {
        Document d = parse("<a><b>x<c/></b></a>");
        Node b = d.getElementsByTagName("b").item(0);
        // The b element goes away, while its text and its c child move up into a in its place.
        XMLTools.removeNodeOnly(b);
        assertEquals("<a>x<c/></a>", XMLTools.serializeNodeToString(d.getDocumentElement(), false));
    }

    @Test
    void malformedInputFails() {
        // The mismatched end tag </a> for the open b makes the check throw SAXParseException.
        assertThrows(SAXParseException.class, () -> XMLTools.checkWellformedness(
                new XMLProcessingConfiguration(new DefaultHandler()), new InputProxy(new StringReader("<a><b></a>"))));
    }
}

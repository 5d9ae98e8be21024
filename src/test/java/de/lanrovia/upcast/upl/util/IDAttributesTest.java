/*
 * Builds a DOM by hand and asks an IDAttributes spec which attributes count as IDs, checking
 * element-bound, element-free and whole-element entries as well as the internal node-id attribute.
 */
package de.lanrovia.upcast.upl.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanrovia.upcast.util.namespace.NamespaceManager;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class IDAttributesTest {

    @Test
    void idSpecsMatchElementAndAttributeNames() throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element para = doc.createElementNS(null, "para");
        Element other = doc.createElementNS(null, "other");
        Element note = doc.createElementNS(null, "note");
        para.setAttributeNS(null, "id", "p1");
        para.setAttributeNS(null, "lang", "en");
        other.setAttributeNS(null, "id", "o1");
        other.setAttributeNS(null, "key", "k1");
        note.setAttributeNS(null, "anything", "n1");
        other.setAttributeNS("http://www.infinity-loop.de/namespace/2006/upcast-internal", "uci:node-id", "7");

        // The spec shows three forms: para/@id names id only on para, @key names key on any
        // element, and the bare note names every attribute of note.
        IDAttributes ids = new IDAttributes("para/@id, @key note", new NamespaceManager());

        assertTrue(ids.isID(para.getAttributeNode("id")));
        assertFalse(ids.isID(para.getAttributeNode("lang")));
        // No entry names id on other, so it is not an ID.
        assertFalse(ids.isID(other.getAttributeNode("id")));
        assertTrue(ids.isID(other.getAttributeNode("key")));
        assertTrue(ids.isID(note.getAttributeNode("anything")));
        // The internal node-id attribute counts as an ID even though no entry names it.
        assertTrue(ids.isID(other.getAttributeNodeNS("http://www.infinity-loop.de/namespace/2006/upcast-internal", "node-id")));
    }
}

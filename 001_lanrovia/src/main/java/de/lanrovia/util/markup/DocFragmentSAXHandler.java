package de.lanrovia.util.markup;

import de.lanrovia.upcast.util.namespace.NamespaceManager;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * builds a document fragment from SAX events
 */
public class DocFragmentSAXHandler extends DefaultHandler {
    Document doc;
    DocumentFragment result;

	/**
	 * This initial manager is always replaced by the constructor argument.
	 */
	NamespaceManager nsPrefixes = new NamespaceManager();
    Node curNode;

	/**
	 * initialize this handler for building a document fragment from a source sequence,
     * attaching it to doc
	 */
    public DocFragmentSAXHandler(Document doc, NamespaceManager nsPf) {
        this.doc = doc;
        nsPrefixes = nsPf;
        // The fragment is created by doc, so every node built here belongs to doc and can be
        // inserted into it.
        result = this.doc.createDocumentFragment();
        // curNode starts at the fragment; startElement moves it down and endElement moves it back
        // up.
        this.curNode = this.result;
    }

    public DocumentFragment getFragment() { return result; }

    public void characters( char ch[], int start, int length ) throws SAXException {
		// Each call adds its own text node, and adjacent text nodes are not merged.
		curNode.appendChild(doc.createTextNode(new String(ch,start,length)));
    }

    /**
     * This relies on balanced events. After the last end tag, curNode is the fragment again.
     */
    public void endElement( java.lang.String uri, java.lang.String localName, java.lang.String qName) throws SAXException {curNode = curNode.getParentNode();}

    public void startElement( java.lang.String uri, java.lang.String localName, java.lang.String qName, Attributes attributes) throws SAXException {
        Element strippedH;
		if (uri != null && uri.length() > 0) {
            // The prefix comes from the namespace manager, not from qName. An unknown namespace
            // gets no prefix.
            strippedH = doc.createElementNS(uri, this.getNamespacePrefix(uri) + localName);
		}
		else {
		    // localName is empty when the parser is not namespace-aware, so qName is used instead.
		    strippedH = doc.createElement((localName.length() == 0 ? qName : localName));
		}

		/* attributes of this local element */
		for (int i = 0; i < attributes.getLength(); i++) {
		    if (attributes.getURI(i).length() > 0) {
		        strippedH.setAttributeNS(attributes.getURI(i), this.getNamespacePrefix(attributes.getURI(i)) + attributes.getLocalName(i), attributes.getValue(i));
		    }
		    else {
		        // Attributes without a namespace keep their qName and have a null namespace.
		        // A prefixed qName from a non-namespace-aware parser is set without namespace handling.
		        if (attributes.getQName(i).indexOf(':') < 0) {
		            strippedH.setAttributeNS(null, attributes.getQName(i), attributes.getValue(i));
		        }
		        else {
		            strippedH.setAttribute(attributes.getQName(i), attributes.getValue(i));
		        }
		    }
		}

		Node parentOfH = curNode;
		curNode = strippedH;
		// curNode moves to the new element, so the following events nest inside it.
		parentOfH.appendChild(strippedH);
    }

	private String getNamespacePrefix(String namespaceUri) {
		/* this call only possible when you know the corresponding namespace manager.. */
	    String res = nsPrefixes.getPrefixForNamespace(namespaceUri);
		// Mapping null to "" makes the name unprefixed rather than "null:".
		if (res == null) {
		    return "";
		}
		else {
		    return res + ":";
		}
	}
}

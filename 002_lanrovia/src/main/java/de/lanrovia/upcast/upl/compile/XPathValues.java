package de.lanrovia.upcast.upl.compile;

import org.w3c.dom.Element;

/**
 * Values that XPath expressions of UPL programs select besides DOM nodes.
 */
public class XPathValues {

  /**
   * A style property of an element, seen by XPath as an attribute of that element in one of the
   * CSS namespaces (for example @css:font-size).
   */
  public static class Token {
    private final String namespaceUri;
    private final String localName;
    private final String value;
    private final Element owner;

    public Token(String namespaceUri, String localName, String value, Element owner) {
      this.namespaceUri = namespaceUri;
      this.localName = localName;
      this.value = value;
      this.owner = owner;
    }

    public String getValue() {
      return value;
    }

    public String getNamespaceUri() {
      return namespaceUri;
    }

    public String getLocalName() {
      return localName;
    }

    public Element getOwner() {
      return owner;
    }
  }
}

package de.lanrovia.upcast.upl.compile;

import org.w3c.dom.Element;

/**
 * The navigator of the UPL XPath engine: the DOM navigator, where an attribute step named in a
 * CSS namespace (css, css-override, css-class) yields the element's style property as a Token.
 */
public class NodeContextNavigator extends org.jaxen.dom.DocumentNavigator implements org.jaxen.NamedAccessNavigator {
  private final NodeContext context;
  private NamespacePrefixXPath xpath = null;

  public NodeContextNavigator(NodeContext context) {
    this.context = context;
  }

  public void setXPath(NamespacePrefixXPath xpath) {
    this.xpath = xpath;
  }

  public java.util.Iterator getChildAxisIterator(Object node, String localName, String prefix, String uri) {
    java.util.ArrayList<Object> result = new java.util.ArrayList<Object>();
    for (java.util.Iterator it = getChildAxisIterator(node); it.hasNext();) {
      Object child = it.next();
      if (child instanceof Element && localName.equals(((Element) child).getLocalName() == null
          ? ((Element) child).getTagName() : ((Element) child).getLocalName())
          && (uri == null ? ((Element) child).getNamespaceURI() == null : uri.equals(((Element) child).getNamespaceURI()))) {
        result.add(child);
      }
    }
    return result.iterator();
  }

  public java.util.Iterator getAttributeAxisIterator(Object node, String localName, String prefix, String uri) {
    java.util.ArrayList<Object> result = new java.util.ArrayList<Object>();
    if (!(node instanceof Element)) {
      return result.iterator();
    }
    Element element = (Element) node;
    if (uri != null && uri.startsWith("http://www.infinity-loop.de/namespace/2006/upcast-css")) {
      try {
        de.lanrovia.util.style.val.CSSValue value = new NodeContext(element, context.getContext(), context.getEnvironment(), true)
            .getCssValue(new de.lanrovia.upcast.c.d.namespace.QualifiedName(uri, localName));
        if (value != null) {
          result.add(new XPathValues.Token(uri, localName, value.getAsString(), element));
        }
      } catch (Exception e) {
        // no such property: no attribute
      }
    } else if (element.getAttributeNodeNS(uri, localName) != null) {
      result.add(element.getAttributeNodeNS(uri, localName));
    }
    return result.iterator();
  }

  public boolean isAttribute(Object o) {
    return o instanceof XPathValues.Token || super.isAttribute(o);
  }

  public String getAttributeName(Object o) {
    return o instanceof XPathValues.Token ? ((XPathValues.Token) o).getLocalName() : super.getAttributeName(o);
  }

  public String getAttributeNamespaceUri(Object o) {
    return o instanceof XPathValues.Token ? ((XPathValues.Token) o).getNamespaceUri() : super.getAttributeNamespaceUri(o);
  }

  public String getAttributeQName(Object o) {
    return o instanceof XPathValues.Token ? ((XPathValues.Token) o).getLocalName() : super.getAttributeQName(o);
  }

  public String getAttributeStringValue(Object o) {
    return o instanceof XPathValues.Token ? ((XPathValues.Token) o).getValue() : super.getAttributeStringValue(o);
  }

  public Object getParentNode(Object o) {
    return o instanceof XPathValues.Token ? ((XPathValues.Token) o).getOwner() : super.getParentNode(o);
  }
}

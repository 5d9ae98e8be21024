/*
 * Builds one Xerces DOM document and a namespace context for a pipeline on first use, then creates
 * nodes, elements and attributes through them. Each attached per-node XNode record lives in DOM
 * user data. When a namespace is given, element and attribute creation asks the namespace context
 * for a prefix and builds a "prefix:local" qualified name. The XNode helpers use the "uC" key and
 * fall back to the keyless user-data slot if the keyed call throws. countAndStoreNodes walks the
 * tree from the root element and caches the total.
 */
package de.lanrovia.upcast.app;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.c.d.namespace.UpcastNamespaceContext;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.markup.XNode;

import org.apache.xerces.dom.NodeImpl;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

public class DomHelper {
  private Pipeline pipeline = null;
  private Document   document   = null;
  /**
   * Created together with the document in initDocument. The element and attribute builders read
   * this field directly, so it is only set once getDocument or getNamespaceContext has run.
   */
  private UpcastNamespaceContext namespaceContext;

  public DomHelper(Pipeline pipeline) {
    this.pipeline = pipeline;
  }

  public Document getDocument() {
    if (document == null)
      initDocument();
    return document;
  }

  public final Pipeline getPipeline() {
    return pipeline;
  }

  /**
   * Replaces both the document and the prefix context, so calling it again drops every node and
   * prefix assignment made before.
   */
  public void initDocument() {
    document = new org.apache.xerces.dom.DocumentImpl();
    namespaceContext = new UpcastNamespaceContext();
  }

  public UpcastNamespaceContext getNamespaceContext() {
    if (namespaceContext == null)
      initDocument();
    return namespaceContext;
  }

  public Text createTextNode(String data) {
    return getDocument().createTextNode(data);
  }

  public CDATASection createCDataNode(String content) {
    return getDocument().createCDATASection(content);
  }

  public ProcessingInstruction createProcessingInstruction(String target,
                                                            String data) {
    return getDocument().createProcessingInstruction(target, data);
  }

  public Comment createComment(String data) {
    return getDocument().createComment(data);
  }

  /**
   * Per DOM, getDocumentElement yields null until an element has been appended to the document as
   * its root.
   */
  public Element getRootElement() {
    if (getDocument() == null)
      return null;
    else
      return getDocument().getDocumentElement();
  }

  public DocumentFragment createDocumentFragment() {
    return getDocument().createDocumentFragment();
  }

  /**
   * Creates an element and declares the namespace with a prefix created on
   * the fly if necessary.
   */
  public Element createElement(String namespace, String localGi) {
    return createQualifiedElement(namespace, null, localGi);
  }

  /**
   * The receiver getDocument() is evaluated before the argument, so namespaceContext is set by
   * then. With a null namespace the element gets no prefix; if ensurePrefix returns "x", localGi
   * "para" becomes "x:para".
   */
  public Element createQualifiedElement(String namespace, String desiredPrefix, String localGi) {
    if (namespace == null)
      return getDocument().createElementNS(null, localGi);
    else
      return getDocument().createElementNS(namespace,
          namespaceContext.ensurePrefix(namespace, desiredPrefix) + ":" + localGi);
  }

  public Element createInternalElement(String localGi) {
    return getDocument().createElementNS("http://www.infinity-loop.de/namespace/2006/upcast-internal",
        namespaceContext.getOrAssignPrefix("http://www.infinity-loop.de/namespace/2006/upcast-internal") + ":" + localGi);
  }

  /**
   * The value is interned before it is stored, so a null attrValue throws NullPointerException.
   */
  public void setAttribute(Element elem, String namespace, String attrName, String attrValue) {
      if (namespace == null)
        elem.setAttributeNS(null, attrName, attrValue.intern());
      else
        elem.setAttributeNS(namespace, namespaceContext.getOrAssignPrefix(
            namespace)
                            + ":" + attrName, attrValue.intern());

      // Registering id and rawtarget in the internal namespace as ID attributes lets
      // Document.getElementById find elements by those values.
      if (namespace != null && namespace.equals("http://www.infinity-loop.de/namespace/2006/upcast-internal") &&
              (attrName.equals("id") || attrName.equals("rawtarget")))
          elem.setIdAttributeNS("http://www.infinity-loop.de/namespace/2006/upcast-internal", attrName, true);
  }

  public void setInternalAttribute(Element elem, String attrName, String attrValue) {
    elem.setAttributeNS("http://www.infinity-loop.de/namespace/2006/upcast-internal",
        namespaceContext.getOrAssignPrefix("http://www.infinity-loop.de/namespace/2006/upcast-internal") + ":" + attrName, attrValue.intern());

    if (attrName.equals("id") || attrName.equals("rawtarget"))
      elem.setIdAttributeNS("http://www.infinity-loop.de/namespace/2006/upcast-internal", attrName, true);
  }

  public static boolean hasInternalAttribute(Element elem, String name) {
    return elem.hasAttributeNS("http://www.infinity-loop.de/namespace/2006/upcast-internal", name);
  }

  public static String getInternalAttribute(Element elem, String name) {
    return elem.getAttributeNS("http://www.infinity-loop.de/namespace/2006/upcast-internal", name);
  }

  /**
   * Under DOM, getAttributeNS returns "" for an absent attribute. The presence check tells a
   * missing attribute, which yields def, from one that is present but empty.
   */
  public static String getInternalAttributeOrDefault(Element elem, String name, String def) {
    if (!hasInternalAttribute(elem, name)) return def;
    return elem.getAttributeNS("http://www.infinity-loop.de/namespace/2006/upcast-internal", name);
  }

  public static void removeInternalAttribute(Element elem, String name) {
    elem.removeAttributeNS("http://www.infinity-loop.de/namespace/2006/upcast-internal", name);
  }

  /**
   * Detaches the child and then releases the XNode of the whole detached subtree.
   */
  public static void removeChild(Node parentNode, Node childNode) {
    // The DOM call throws if childNode is not a child of parentNode, and then no user data is
    // cleared.
    parentNode.removeChild(childNode);
    clearUserDataRecursive(childNode);
  }

  /**
   * For elements, yields the local name only in the internal namespace and "" for any other
   * namespace. Other nodes yield their DOM node name, such as "#text".
   */
  public static String getInternalName(Node node) {
    if (node instanceof Element) {
      String elemNs = ((Element)node).getNamespaceURI();
      if (elemNs != null &&
          elemNs.equals("http://www.infinity-loop.de/namespace/2006/upcast-internal"))
        return ((Element)node).getLocalName();
      else
        return "";
    } else
      return node.getNodeName();
  }

  /**
   * Acts only when an XNode already exists; the hasUserInfo check keeps getUserInfoOrCreate
   * from attaching a new one just to release it.
   */
  public static void clearUserData(Node node) {
    XNode info = null;

    if (hasUserInfo(node)) {
      info = getUserInfoOrCreate(node);
    }
    if (info != null) {
      // Styles are cleared before the record is detached from the node.
      info.clearStyles();
      // Passing null under the keyed slot removes the record. If that call throws, the keyless
      // slot is cleared instead; if that also fails, the first exception is wrapped as message
      // -157.
      try {
        ( (NodeImpl)node).setUserData("uC", null, null);
      }
      catch (Throwable e) {
        try {
          ( (NodeImpl)node).setUserData(null);
        }
        catch (Throwable ex) {
          throw new UpcastException(
              new LogEvent(-157,
                           new Object[] {e.toString()}));
        }
      }
    }
  }

  /**
   * Visits the node before its children, so the depth of the recursion equals the tree depth. The
   * child list and its length are read first, and clearing user data does not change the tree.
   */
  public static void clearUserDataRecursive(Node node) {
    NodeList children = node.getChildNodes();
    int    nodes      = children.getLength();

    clearUserData(node);
    for (int i = 0; i < nodes; i++)
      clearUserDataRecursive(children.item(i));
  }

  /**
   * Creates an XNode bound to this helper's pipeline on first access; the static
   * getUserInfoOrCreate uses the same "uC" slot but passes a null pipeline.
   */
  public XNode getUserInfo(Node node) throws UpcastException {
    try {
      NodeImpl    ni   = (NodeImpl)node;
      Object obj  = ni.getUserData("uC");

      if (obj == null) {
        obj = new XNode(getPipeline());
        ni.setUserData("uC", obj, null);
      }
      return (XNode) obj;
    }
    catch (Throwable e) {
      // Used when the keyed user-data call throws. The record then lives in the single keyless
      // slot, which getUserInfoOrCreate and hasUserInfo read as well.
      try {
        NodeImpl    ni   = (NodeImpl)node;
        Object obj  = ni.getUserData();

        if (obj == null) {
          obj = new XNode(getPipeline());
          ni.setUserData(obj);
        }
        return (XNode) obj;
      }
      catch (Throwable ex) {
        throw new UpcastException(new LogEvent(-157,
            new Object[] {e.toString()}));
      }
    }
  }

  public static XNode getUserInfoOrCreate(Node node) throws
      UpcastException {
    try {
      NodeImpl    ni   = (NodeImpl)node;
      Object obj  = ni.getUserData("uC");

      if (obj == null) {
        obj = new XNode(null);
        ni.setUserData("uC", obj, null);
      }
      return (XNode) obj;
    }
    catch (Throwable e) {
      try {
        NodeImpl    ni   = (NodeImpl)node;
        Object obj  = ni.getUserData();

        if (obj == null) {
          obj = new XNode(null);
          ni.setUserData(obj);
        }
        return (XNode) obj;
      }
      catch (Throwable ex) {
        throw new UpcastException(
            new LogEvent(-157,
                         new Object[] {e.toString()}));
      }
    }
  }

  /**
   * A node that is not a Xerces NodeImpl fails both casts and ends in UpcastException with message
   * -157.
   */
  public static boolean hasUserInfo(Node node) throws UpcastException {
    try {
      return ( ( (NodeImpl)node).getUserData("uC") != null);
    }
    catch (Throwable e) {
      try {
        return ( ( (NodeImpl)node).getUserData() != null);
      }
      catch (Throwable ex) {
        throw new UpcastException(new LogEvent(-157,
            new Object[] {e.toString()}));
      }
    }
  }

  /**
   * Stays 0 until countAndStoreNodes succeeds, and keeps its last value if a later count fails.
   */
  private long nodeCount = 0;

  public final long getNodeCount() {
    return nodeCount;
  }

  /**
   * Counts the node itself plus all descendants; a root element with two text children gives 1 + 1
   * + 1 = 3.
   */
  private long countNodes(Node n) {
    long count = 1;

    if (n.hasChildNodes()) {
      NodeList l = n.getChildNodes();

      for (int i = 0; i < l.getLength(); i++)
        count += countNodes(l.item(i));
    }
    return count;
  }

  /**
   * With no root element, countNodes throws NullPointerException on the null node. That is caught
   * here, 0 is returned and nodeCount keeps its previous value.
   */
  public long countAndStoreNodes() {
    try {
      return nodeCount = countNodes( (Element) getDocument().
                                    getDocumentElement());
    }
    catch (Exception e) {
      return 0L;
    }
  }

}

/*
 * Jaxen DOM navigator that, when built with a Context, presents each element's attribute axis as a
 * stream of AttributeNode wrappers: the real DOM attributes first, then synthetic attributes for
 * the internal node id and for the computed, override and class CSS properties. Which synthetic
 * groups get built depends on the attribute prefixes the owning UpcastXPath collected from its
 * expression, so setXPath must run before any attribute iteration. Named attribute lookups filter
 * that same stream. Without a Context, named lookups in a CSS namespace ask the NodeContext for a
 * single property, and the other calls fall back to DocumentNavigator. The accessor overrides let
 * Jaxen treat AttributeNode like a DOM Attr.
 */
package de.lanrovia.upcast.upl.util;

import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.upl.compile.NamespacePrefixXPath;
import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.util.namespace.QualifiedName;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.markup.XMLProcessingConfiguration;
import de.lanrovia.util.markup.XMLTools;
import de.lanrovia.util.style.CSSPropertyFilter;
import de.lanrovia.util.style.val.CSSValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jaxen.FunctionCallException;
import org.jaxen.JaxenConstants;
import org.jaxen.NamedAccessNavigator;
import org.jaxen.XPath;
import org.jaxen.dom.DocumentNavigator;
import org.jaxen.saxpath.SAXPathException;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * DOM navigator that adds synthetic attributes to elements: the internal node-id and the computed,
 * override and class CSS properties, each in its own namespace. Every overridden accessor handles
 * AttributeNode itself and passes anything else to the DOM navigator. Made from a NodeContext (UPL
 * engine), it is the DOM navigator where a named attribute step in a CSS namespace (css,
 * css-override, css-class) yields the element's style property.
 */
public class AttributeNavigator extends DocumentNavigator implements NamedAccessNavigator
{
  /**
   * Set only by the Context constructor; when non-null, the attribute axis, named lookups,
   * parseXPath and getDocument take the synthetic-attribute paths.
   */
  private Context context = null;

  /**
   * Set only by the NodeContext constructor; it supplies the context and environment for named CSS
   * lookups when context is null.
   */
  private NodeContext nodeContext = null;

  /**
   * Its collected prefixes decide which synthetic groups AttributeIterator builds; UpcastXPath
   * sets it right after creating this navigator.
   */
  protected UpcastXPath xpath = null;

  private NamespacePrefixXPath prefixXPath = null;

  /**
   * Name/value pair with no setters, bound to the element it was built for; getParentNode returns
   * that element, and the accessor overrides below make Jaxen treat it as an attribute.
   */
  public static class AttributeNode
  {
    private QualifiedName qualifiedName;
    private String value;
    private Node node;

    public AttributeNode(QualifiedName qualifiedName, String value, Node node)
    {
      this.qualifiedName = qualifiedName;
      this.value = value;
      this.node = node;
    }

    public QualifiedName getQualifiedName()
    {
      return this.qualifiedName;
    }
    public String getValue()
    {
      return this.value;
    }
    public Node getNode()
    {
      return this.node;
    }
    /**
     * Returning the value makes string conversion of the wrapper yield the attribute text.
     */
    public String toString()
    {
      return this.getValue();
    }
  }

  public AttributeNavigator(Context context)
  {
    super();
    this.context = context;
  }

  public AttributeNavigator(NodeContext nodeContext)
  {
    super();
    this.nodeContext = nodeContext;
  }

  /**
   * Must be called before the attribute axis is iterated, because the AttributeIterator
   * constructor reads this expression's prefix set.
   */
  public void setXPath(UpcastXPath xpath)
  {
    this.xpath = xpath;
  }

  public void setXPath(NamespacePrefixXPath xpath)
  {
    this.prefixXPath = xpath;
  }

  /**
   * Failures while building the iterator are rethrown unchecked because this method declares no
   * checked exceptions. Non-elements have no attributes. Without a context, the DOM navigator's.
   */
  public Iterator getAttributeAxisIterator(Object contextNode)
  {
    if (this.context == null)
    {
      return super.getAttributeAxisIterator(contextNode);
    }
    else if (this.isElement(contextNode))
    {
      try
      {
        // A new iterator is built on every call, so CSS properties are recomputed for each
        // attribute step rather than cached.
        return new AttributeIterator(this.context, (Node)contextNode, this.xpath);
      }
      catch (Exception e)
      {
        throw new UnsupportedOperationException(e.toString());
      }
    }
    else
    {
      return JaxenConstants.EMPTY_ITERATOR;
    }
  }

  /**
   * Expressions parsed through this navigator also get prefix collection and share this
   * navigator's context. Without a context, the DOM navigator's expression.
   */
  public XPath parseXPath(String xpath) throws SAXPathException
  {
    if (this.context == null)
    {
      return super.parseXPath(xpath);
    }
    return new UpcastXPath(this.context, xpath);
  }

  public Iterator getChildAxisIterator(Object node, String localName, String prefix, String uri)
  {
    // Matches children by local name, falling back to the tag name when the DOM has no local name,
    // and by exact namespace URI; a null uri matches only elements without a namespace, and prefix
    // is ignored. Example: localName "p" with uri null selects a <p> that has no namespace but not
    // a p in any namespace.
    ArrayList result = new ArrayList();
    for (Iterator it = this.getChildAxisIterator(node); it.hasNext();)
    {
      Object child = it.next();
      if (child instanceof Element && localName.equals(((Element) child).getLocalName() == null
          ? ((Element) child).getTagName() : ((Element) child).getLocalName())
          && (uri == null ? ((Element) child).getNamespaceURI() == null : uri.equals(((Element) child).getNamespaceURI())))
      {
        result.add(child);
      }
    }
    return result.iterator();
  }

  /**
   * With a context, the attributes of the unnamed iterator that bear the name.
   */
  public Iterator getAttributeAxisIterator(Object node, String localName, String prefix, String uri)
  {
    // The prefix argument is never consulted here; filtering uses only uri and localName, in both
    // branches.
    ArrayList result = new ArrayList();
    if (this.context != null)
    {
      for (Iterator it = this.getAttributeAxisIterator(node); it.hasNext();)
      {
        AttributeNode attribute = (AttributeNode)it.next();
        if (attribute.getQualifiedName().matches(uri, localName))
        {
          result.add(attribute);
        }
      }
    }
    else if (node instanceof Element)
    {
      Element element = (Element) node;
      // A prefix test rather than equals, so the override and class namespace URIs, which begin
      // with the css URI string, also take this path.
      if (uri != null && uri.startsWith("http://www.infinity-loop.de/namespace/2006/upcast-css"))
      {
        try
        {
          de.lanrovia.upcast.c.d.namespace.QualifiedName name = new de.lanrovia.upcast.c.d.namespace.QualifiedName(uri, localName);
          // A NodeContext for this element built from the navigator's own context and environment;
          // a null value or any exception adds nothing, so the result is an empty iterator.
          CSSValue value = new NodeContext(element, this.nodeContext.getContext(), this.nodeContext.getEnvironment(), true).getCssValue(name);
          if (value != null)
          {
            result.add(new AttributeNode(QualifiedName.fromEngineName(name), value.getAsString(), element));
          }
        }
        catch (Exception e)
        {
          // no such property: no attribute
        }
      }
      else if (element.getAttributeNodeNS(uri, localName) != null)
      {
        // Ordinary namespaced attributes are returned as the DOM Attr itself, so
        // DocumentNavigator's accessors handle them.
        result.add(element.getAttributeNodeNS(uri, localName));
      }
    }
    return result.iterator();
  }

  /**
   * Lazily chains up to five groups and builds each list only after the previous one is exhausted,
   * so CSS work for a group is skipped when nothing reads that far.
   */
  private static class AttributeIterator implements Iterator
  {
    /**
     * Replaced by each group builder in turn; each builder returns a new ArrayList of its values,
     * so rebuilding the map does not disturb a list already being iterated.
     */
    private HashMap attributes;

    Iterator iterator = null;

    UpcastXPath xpath = null;

    private boolean internalEnabled = false;
    private boolean cssEnabled = false;
    private boolean cssOverrideEnabled = false;
    private boolean cssClassEnabled = false;

    Context context = null;
    Node node = null;

    /**
     * Advances -1, 0, 1, 3, 4, 5; the value tells which group hasNext builds next, and 5 means
     * every group has been consumed.
     */
    int state = -1;

    AttributeIterator(Context context, Node node, UpcastXPath xpath) throws Exception
    {
      this.context = context;
      this.node = node;
      this.xpath = xpath;

      // A wildcard-prefixed attribute step anywhere in the expression enables all four synthetic
      // groups. Otherwise each prefix is resolved through the expression's namespace context;
      // unbound prefixes (null URI) and unrecognized URIs enable nothing. Plain attributes are
      // always included.
      if (this.xpath.getPrefixes().contains(UpcastXPath.wildcardPrefix))
      {
        this.cssEnabled = true;
        this.internalEnabled = true;
        this.cssClassEnabled = true;
        this.cssOverrideEnabled = true;
      }
      else
      {
        for (String prefix : this.xpath.getPrefixes())
        {
          String uri = this.xpath.getNamespaceContext().translateNamespacePrefixToUri(prefix);
          if (uri != null)
          {
            if (uri.equals("http://www.infinity-loop.de/namespace/2006/upcast-cssclass"))
            {
              this.cssClassEnabled = true;
            }
            else if (uri.equals("http://www.infinity-loop.de/namespace/2006/upcast-css"))
            {
              this.cssEnabled = true;
            }
            else if (uri.equals("http://www.infinity-loop.de/namespace/2006/upcast-cssoverride"))
            {
              this.cssOverrideEnabled = true;
            }
            else if (uri.equals("http://www.infinity-loop.de/namespace/2006/upcast-internal"))
            {
              this.internalEnabled = true;
            }
          }
        }
      }
    }

    // walks through the plain, internal, css, css override and css class attribute groups in turn
    public boolean hasNext()
    {
      // With no current group, it builds the one named by state and advances state; with an
      // exhausted group, it drops it. Either way it recurses until a group has an element or state
      // is 5. Disabled groups leave iterator null, so the recursion passes through them. Example
      // with only css enabled and two plain attributes: the plain list gives two items, then
      // states 0 and 1 pass the disabled internal group, the css list is built, and states 3 and 4
      // pass on to 5, which returns false.
      if (this.iterator == null)
      {
        switch (this.state)
        {
          case -1:
            this.iterator = this.getPlainAttributes(this.context, this.node).iterator();
            this.state = 0;
            break;
          case 0:
            if (this.internalEnabled)
            {
              this.iterator = this.getNodeIdAttributes(this.context, this.node).iterator();
            }
            else
            {
              this.iterator = null;
            }
            this.state = 1;
            break;
          case 1:
            if (this.cssEnabled)
            {
              this.iterator = this.getCssAttributes(this.context, this.node).iterator();
            }
            else
            {
              this.iterator = null;
            }
            this.state = 3;
            break;
          case 3:
            if (this.cssOverrideEnabled)
            {
              this.iterator = this.getCssOverrideAttributes(this.context, this.node).iterator();
            }
            else
            {
              this.iterator = null;
            }
            this.state = 4;
            break;
          case 4:
            if (this.cssClassEnabled)
            {
              this.iterator = this.getCssClassAttributes(this.context, this.node).iterator();
            }
            else
            {
              this.iterator = null;
            }
            this.state = 5;
            break;
          case 5:
            return false;
        }
      }
      else
      {
        if (this.iterator.hasNext())
        {
          return true;
        }

        this.iterator = null;
      }
      return this.hasNext();
    }

    public Object next()
    {
      // Valid only after hasNext returned true; before the first hasNext call iterator is still
      // null.
      return this.iterator.next();
    }

    public void remove()
    {
      throw new UnsupportedOperationException();
    }

    private ArrayList getPlainAttributes(Context context, Node node)
    {
      if (node.getNodeType() == Node.ELEMENT_NODE)
      {
        Element element = (Element)node;
        this.attributes = new HashMap();
        NamedNodeMap domAttributes = element.getAttributes();
        for (int i=0; i<domAttributes.getLength(); i++)
        {
          // Keyed by the attribute's qualified name, which is distinct within one element's DOM
          // attributes.
          this.attributes.put(((Attr)domAttributes.item(i)).getName(), new AttributeNode(new QualifiedName((Attr)domAttributes.item(i)), ((Attr)domAttributes.item(i)).getValue(), element));
        }
      }
      return new ArrayList(this.attributes.values());
    }

    private ArrayList getNodeIdAttributes(Context context, Node node)
    {
      if (node.getNodeType() == Node.ELEMENT_NODE)
      {
        this.attributes = new HashMap();
        Context newContext = new Context(node, context.getComponent(), context.getRunner(), true);

        try
        {
          // The node-id value comes from getCssValue on the internal qualified name; any failure,
          // including a null value, leaves this group empty.
          QualifiedName qualifiedName = new QualifiedName("http://www.infinity-loop.de/namespace/2006/upcast-internal", UpcastDocument.forNode(node).getNamespaceManager(), "node-id");
          AttributeNode attribute = new AttributeNode(qualifiedName, newContext.getCssValue(qualifiedName).getAsString(), node);
          this.attributes.put("node-id", attribute);
        }
        catch (Exception e)
        {
          // no problem, do nothing
        }
      }
      return new ArrayList(this.attributes.values());
    }

    private ArrayList getCssAttributes(Context context, Node node)
    {
      if (node.getNodeType() == Node.ELEMENT_NODE)
      {
        this.attributes = new HashMap();
        Context newContext = new Context(node, context.getComponent(), context.getRunner(), true);

        if (newContext.getNodeContext().getCssStyle() != null)
        {
          Map properties = newContext.getNodeContext().getCssStyle().getAllProperties((CSSPropertyFilter) null);
          for (Object key : properties.keySet())
          {
            String rawKey = key.toString();

            // "-ilx-" properties lose their leading dash
            if (rawKey.startsWith("-ilx-"))
            {
              // Example: "-ilx-page-break" becomes "ilx-page-break", which can serve as an XML
              // local name because such names cannot begin with a hyphen.
              rawKey = rawKey.substring(1);
            }

            // The value is looked up with the unstripped key, because rawKey may already have lost
            // its leading dash.
            AttributeNode attribute = new AttributeNode(new QualifiedName("http://www.infinity-loop.de/namespace/2006/upcast-css", newContext.getComponent().getPipeline().getUpcastDocument().getNamespaceManager(), rawKey), ((CSSValue)properties.get(key.toString())).getAsString(), node);

            // Keyed by the stripped name, so a property "-ilx-x" and a property "ilx-x" share one
            // slot, and the one iterated later replaces the other.
            this.attributes.put(rawKey, attribute);
          }
        }
      }
      return new ArrayList(this.attributes.values());
    }

    private ArrayList getCssOverrideAttributes(Context context, Node node)
    {
      if (node.getNodeType() == Node.ELEMENT_NODE)
      {
        this.attributes = new HashMap();
        Context newContext = new Context(node, context.getComponent(), context.getRunner(), true);

        if (newContext.getNodeContext().getOverrideStyle() != null)
        {
          // Same construction as the css group, but read from the override style and placed in the
          // override namespace.
          Map properties = newContext.getNodeContext().getOverrideStyle().getAllProperties((CSSPropertyFilter) null);
          for (Object key : properties.keySet())
          {
            String rawKey = key.toString();

            if (rawKey.startsWith("-ilx-"))
            {
              rawKey = rawKey.substring(1);
            }

            AttributeNode attribute = new AttributeNode(new QualifiedName("http://www.infinity-loop.de/namespace/2006/upcast-cssoverride", newContext.getComponent().getPipeline().getUpcastDocument().getNamespaceManager(), rawKey), ((CSSValue)properties.get(key.toString())).getAsString(), node);

            this.attributes.put(rawKey, attribute);
          }
        }
      }
      return new ArrayList(this.attributes.values());
    }

    private ArrayList getCssClassAttributes(Context context, Node node)
    {
      if (node.getNodeType() == Node.ELEMENT_NODE)
      {
        this.attributes = new HashMap();
        Context newContext = new Context(node, context.getComponent(), context.getRunner(), true);

        if (newContext.getNodeContext().getClassStyle() != null)
        {
          // Same construction as the css group, but read from the class style and placed in the
          // class namespace.
          Map properties = newContext.getNodeContext().getClassStyle().getAllProperties((CSSPropertyFilter) null);
          for (Object key : properties.keySet())
          {
            String rawKey = key.toString();

            if (rawKey.startsWith("-ilx-"))
            {
              rawKey = rawKey.substring(1);
            }

            AttributeNode attribute = new AttributeNode(new QualifiedName("http://www.infinity-loop.de/namespace/2006/upcast-cssclass", newContext.getComponent().getPipeline().getUpcastDocument().getNamespaceManager(), rawKey), ((CSSValue)properties.get(key.toString())).getAsString(), node);

            this.attributes.put(rawKey, attribute);
          }
        }
      }
      return new ArrayList(this.attributes.values());
    }
  }

  public Object getParentNode(Object contextNode)
  {
    // The parent of a synthetic attribute is the element it was computed for, so ".." from it
    // returns to that element.
    if (contextNode instanceof AttributeNode)
    {
      return ((AttributeNode)contextNode).getNode();
    }
    else
    {
      return super.getParentNode(contextNode);
    }
  }

  public String getAttributeName(Object attr)
  {
    if (attr instanceof AttributeNode)
    {
      // Only the local name; the prefixed form comes from getAttributeQName.
      return ((AttributeNode)attr).getQualifiedName().getLocalName();
    }
    else
    {
      return super.getAttributeName(attr);
    }
  }

  public String getAttributeNamespaceUri(Object attr)
  {
    if (attr instanceof AttributeNode)
    {
      return ((AttributeNode)attr).getQualifiedName().getNamespaceUri();
    }
    else
    {
      return super.getAttributeNamespaceUri(attr);
    }
  }

  public String getAttributeQName(Object attr)
  {
    if (attr instanceof AttributeNode)
    {
      return ((AttributeNode)attr).getQualifiedName().getQName();
    }
    else
    {
      return super.getAttributeQName(attr);
    }
  }

  public String getAttributeStringValue(Object attr)
  {
    if (attr instanceof AttributeNode)
    {
      return ((AttributeNode)attr).getValue();
    }
    else
    {
      return super.getAttributeStringValue(attr);
    }
  }

  public boolean isAttribute(Object o)
  {
    // Without this, Jaxen's attribute tests would reject the wrapper objects the attribute axis
    // yields.
    if (o instanceof AttributeNode)
    {
      return true;
    }
    else
    {
      return super.isAttribute(o);
    }
  }

  public Object getDocument(String uri) throws FunctionCallException
  {
    if (this.context != null)
    {
      InputProxy proxy = null;

      try
      {
        // Both entity and URI resolution go through the pipeline's resolver.
        XMLProcessingConfiguration configuration = new XMLProcessingConfiguration();
        configuration.setEntityResolver(this.context.getComponent().getPipeline().getResolver());
        configuration.setUriResolver(this.context.getComponent().getPipeline().getResolver());

        List list = this.context.getComponent().getPreferences().findPreferences("http://");
        for (int i=0; i<list.size(); i++)
        {
          String entry = list.get(i).toString();
          configuration.setFeature(entry.substring(entry.lastIndexOf(167) + 1), new Boolean(this.context.getComponent().getParameterString(entry, "true")));
        }

        // Set after the preference loop, so no preference can turn validation back on.
        configuration.setFeature("http://xml.org/sax/features/validation", Boolean.FALSE);

        // The assignment inside the call lets the finally block close the input once parsing
        // returns or fails.
        return XMLTools.parseDOM(configuration, proxy = new InputProxy(uri));
      }
      catch (Exception e)
      {
        // Any parse or setup failure is wrapped in the exception type that Jaxen's
        // document-loading calls declare.
        throw new FunctionCallException(e);
      }
      finally
      {
        if (proxy != null)
        {
          proxy.close();
        }
      }
    }
    else
    {
      return super.getDocument(uri);
    }
  }
}

package de.lanrovia.upcast.upl.util;

import de.lanrovia.upcast.core.UpcastDocument;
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
import org.jaxen.XPath;
import org.jaxen.dom.DocumentNavigator;
import org.jaxen.saxpath.SAXPathException;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Extension of Jaxen's DocumentNavigator which offers means for CSS and internal attributes
 */

public class UpcastNavigator extends DocumentNavigator
{
	private Context context = null;
	
	protected UpcastDOMXpath xpath = null;

	/**
	 * Synthetic attribute for internal and CSS values. node is the owning element, and
	 * getParentNode reports it as the attribute's parent.
	 */
	public static class AttributeNode
	{
		private QualifiedName name;
		private String value;
		private Node node;
		
		public AttributeNode(QualifiedName name, String value, Node node)
		{
			this.name = name;
			this.value = value;
			this.node = node;
		}
		
		public QualifiedName getName()
		{
			return this.name;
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
		 * String conversion yields the attribute value, not its name.
		 */
		public String toString()
		{
			return this.getValue();
		}
	}

	/**
	 * Constructs a new UpcastNavigator
	 */
	public UpcastNavigator(Context context)
	{
		super();
		this.context = context;
	}
	
	/**
	 * Sets the UpcastDOMXpath of this navigator
	 * (needed for namespace processing)
	 * 
	 * @param xpath new xpath
	 */
	public void setXPath(UpcastDOMXpath xpath)
	{
		this.xpath = xpath;
	}
	
	/**
	 * Returns an Iterator to iterate over the attributes of a valid DOM element node.
	 *
	 * @param contextNode the node to be examined
	 * @return an Iterator for iterating over the attributes of an element
	 */
	public Iterator getAttributeAxisIterator(Object contextNode)
	{
		if (isElement(contextNode))
		{
			try
			{
				// setXpath must have run before this, because the constructor reads the prefixes
				// of xpath. Any exception from it, a null xpath included, surfaces as
				// UnsupportedOperationException.
				return new AttributeIterator(this.context, (Node) contextNode, xpath);
			}
			catch (Exception e)
			{
				throw new UnsupportedOperationException(e.toString());
			}
		}
		return JaxenConstants.EMPTY_ITERATOR;
	}
	
	public XPath parseXPath(String xpath) throws SAXPathException
	{
		// Expressions parsed through this navigator share its Context.
		return new UpcastDOMXpath(this.context, xpath);
	}

	/**
	 * Walks up to five attribute groups in fixed order: plain DOM attributes, internal, CSS, CSS
	 * override, CSS class. The plain group always comes back. The others come back only when the
	 * XPath uses ANY_PREFIX or a prefix bound to that group's namespace URI.
	 */
	private static class AttributeIterator implements Iterator
	{
		private HashMap attributes;

		Iterator iterator;
		
		UpcastDOMXpath xpath = null;
		
		// if one of the following boolean attributes is true, then
		// the traversal of the axis will also return this kind of attribute
		// (this attribute speeds up traversal and reduces the number of unnecessary attribute requests)
		private boolean internalEnabled = false;
		private boolean cssEnabled = false;
		private boolean cssOverrideEnabled = false;
		private boolean cssClassEnabled = false;
		
		Context context = null;
		Node node = null;
		int state = -1;

		AttributeIterator(Context context, Node node, UpcastDOMXpath xpath) throws Exception
		{
			iterator = null;
			state = -1;
			this.context = context;
			this.node = node;
			this.xpath = xpath;
			
			// check which kind of special attributes have to be returned
			// -> we interpret xpath-namespace prefixes here and set the part
			//    which has to be returned to "true"
			// -> if the xpath's prefixes contain UpcastDOMXpath.kUncertainNamespacePrefix, all kinds are returned
			if (this.xpath.getUsedNamespacePrefixes().contains(UpcastDOMXpath.kUncertainNamespacePrefix))
			{
				cssEnabled = true;
				internalEnabled = true;
				cssClassEnabled = true;
				cssOverrideEnabled = true;
			}
			else
			{
				// try to parse list of namespace prefixes
				for (String prefix : xpath.getUsedNamespacePrefixes())
				{
					// A prefix with no bound URI, or bound to any other URI, enables nothing. The
					// URI match is exact and case-sensitive.
					String uri = xpath.getNamespaceContext().translateNamespacePrefixToUri(prefix);
					if (uri != null)
					{
						if (uri.equals("http://www.infinity-loop.de/namespace/2006/upcast-cssclass"))
						{
							cssClassEnabled = true;
						}
						else if (uri.equals("http://www.infinity-loop.de/namespace/2006/upcast-css"))
						{
							cssEnabled = true;
						}
						else if (uri.equals("http://www.infinity-loop.de/namespace/2006/upcast-cssoverride"))
						{
							cssOverrideEnabled = true;
						}
						else if (uri.equals("http://www.infinity-loop.de/namespace/2006/upcast-internal"))
						{
							internalEnabled = true;
						}
					}
				}
			}
		}

		/**
		 * State machine: a null iterator means the current group is drained or disabled, so the
		 * next state loads and hasNext recurses. States run -1, 0, 1, 3, 4, 5, with no 2. Once at
		 * 5, every call returns false.
		 */
		public boolean hasNext()
		{
			// Try to fetch all possible attributes
			if (iterator == null)
			{
				switch (state)
				{
					case -1:
						// return usual attributes:
						iterator = this.collectAttributes(context, node).iterator();
						state = 0;
						break;
					case 0:
						// return internal attributes:
						if (internalEnabled == true)
						{
							iterator = this.collectInternalAttributes(context, node).iterator();
						}
						else
						{
							iterator = null;
						}
						state = 1;
						break;
					case 1:
						if (cssEnabled == true)
						{
							// return css attributes:
							iterator = this.collectCssAttributes(context, node).iterator();
						}
						else
						{
							iterator = null;
						}
						state = 3;
						break;
					case 3:
						if (cssOverrideEnabled == true)
						{
							// return css override attributes:
							iterator = this.collectCssOverrideAttributes(context, node).iterator();
						}
						else
						{
							iterator = null;
						}
						state = 4;
						break;
					case 4:
						if (cssClassEnabled == true)
						{
							// return css class attributes:
							iterator = this.collectCssClassAttributes(context, node).iterator();	
						}
						else
						{
							iterator = null;
						}
						state = 5;
						break;
					case 5:
						// no more possible attributes
						return false;
				}
			}
			else
			{
				if (iterator.hasNext())
				{
					return true;
				}
				else
				{
					// NULL the iterator, so we can get a new one on the next round
					iterator = null;
				}
			}
			
			// Recursion depth is bounded: each state is entered once, and each drained iterator
			// adds one more call.
			return hasNext();
		}

		/**
		 * hasNext must run first. Before the first hasNext, iterator is null, and after a group
		 * drains it is reset to null.
		 */
		public Object next()
		{
			return this.iterator.next();
		}

		public void remove()
		{
			throw new UnsupportedOperationException();
		}

		// Collects "ordinary" attributes (abx1, abx2, namespaced:abx3, ...)
		private ArrayList collectAttributes(Context context, Node node)
		{
			// Through getAttributeAxisIterator, only elements arrive here.
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				Element element = (Element) node;

				// Keyed by the DOM attribute name, so the list comes back in hash order, not
				// document order.
				attributes = new HashMap();
				NamedNodeMap attrs = element.getAttributes();
				for (int i = 0; i < attrs.getLength(); i++)
				{
					attributes.put(((Attr)attrs.item(i)).getName(), new AttributeNode(new QualifiedName((Attr)attrs.item(i)), ((Attr)attrs.item(i)).getValue(), element));
				}
			}
			
			return new ArrayList(attributes.values());
		}

		// Collects internal-namespace attributes
		private ArrayList collectInternalAttributes(Context context, Node node)
		{
			Context lContext;
			
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				attributes = new HashMap();
				// copy context so we can modify it without breaking the real context
				lContext = new Context(node, context.getComponent(), context.getRunner(), true);
				
				// add internal attribute (node-id)
				try
				{
					QualifiedName qn = new QualifiedName("http://www.infinity-loop.de/namespace/2006/upcast-internal", UpcastDocument.getUpcastDocument(node).getNamespaceManager(), "node-id");
					// Only node-id is offered. Any failure while naming or reading it leaves the
					// map empty, so the group yields nothing instead of an error.
					AttributeNode n = new AttributeNode(qn, lContext.getCssValue(qn).getAsString(), node);
					
					attributes.put("node-id", n);
				}
				catch (Exception e)
				{
					// if there should be a problem:
					// returned no attributes at all
				}
			}
			
			return new ArrayList(attributes.values());
		}
		
		// Collects CSS attributes
		private ArrayList collectCssAttributes(Context context, Node node)
		{
			Context lContext;
			
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				attributes = new HashMap();
				// copy context so we can modify it without breaking the real context
				lContext = new Context(node, context.getComponent(), context.getRunner(), true);
				
				if (lContext.getNodeContext().getCssStyle() != null)
				{
					// A null filter asks for every property. A null property set leaves this group
					// empty.
					Map elements = lContext.getNodeContext().getCssStyle().getAllProperties((CSSPropertyFilter) null);
					
					Iterator i = elements.keySet().iterator();

					while (i.hasNext()) 
					{
						String name, realName;
						realName = name = i.next().toString();
						
						// if the CSS property name starts with "-ilx-",
						// then the leading dash is removed when adding the new CSS attribute
						if (name.startsWith("-ilx-"))
						{
							// For example, property "-ilx-foo" gets local name "ilx-foo", while
							// its value is still read under realName "-ilx-foo".
							name = name.substring(1);
						}
						
						AttributeNode n = new AttributeNode(new QualifiedName("http://www.infinity-loop.de/namespace/2006/upcast-css", lContext.getComponent().getPipeline().getUpcastDocument().getNamespaceManager(), name), ((CSSValue)elements.get(realName)).getAsString(), node);
						
						// Keyed by the adjusted name. If both "-ilx-x" and "ilx-x" exist,
						// whichever comes later in key order wins.
						attributes.put(name, n);
					}
				}
			}
			
			return new ArrayList(attributes.values());
		}

		// Collects CSS override attributes
		private ArrayList collectCssOverrideAttributes(Context context, Node node)
		{
			Context lContext;
			
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				attributes = new HashMap();
				// copy context so we can modify it without breaking the real context
				lContext = new Context(node, context.getComponent(), context.getRunner(), true);
				
				if (lContext.getNodeContext().getOverrideStyle() != null)
				{
					Map elements = lContext.getNodeContext().getOverrideStyle().getAllProperties((CSSPropertyFilter) null);
					
					Iterator i = elements.keySet().iterator();

					while (i.hasNext()) 
					{
						String name, realName;
						realName = name = i.next().toString();
						
						// if the CSS property name starts with "-ilx-",
						// then the leading dash is removed when adding the new CSS attribute
						if (name.startsWith("-ilx-"))
						{
							name = name.substring(1);
						}
						
						// Same name mapping as the CSS group, under the override namespace URI.
						AttributeNode n = new AttributeNode(new QualifiedName("http://www.infinity-loop.de/namespace/2006/upcast-cssoverride", lContext.getComponent().getPipeline().getUpcastDocument().getNamespaceManager(), name), ((CSSValue)elements.get(realName)).getAsString(), node);
						
						attributes.put(name, n);
					}
				}
			}
			
			return new ArrayList(attributes.values());
		}
		
		// Collects CSS class attributes
		private ArrayList collectCssClassAttributes(Context context, Node node)
		{
			Context lContext;
			
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				attributes = new HashMap();
				lContext = new Context(node, context.getComponent(), context.getRunner(), true);
				
				if (lContext.getNodeContext().getClassStyle() != null)
				{
					Map elements = lContext.getNodeContext().getClassStyle().getAllProperties((CSSPropertyFilter) null);
					
					Iterator i = elements.keySet().iterator();

					while (i.hasNext()) 
					{
						String name, realName;
						realName = name = i.next().toString();
						
						// if the CSS property name starts with "-ilx-",
						// then the leading dash is removed when adding the new CSS attribute
						if (name.startsWith("-ilx-"))
						{
							name = name.substring(1);
						}
						
						// Same name mapping as the CSS group, under the class namespace URI.
						AttributeNode n = new AttributeNode(new QualifiedName("http://www.infinity-loop.de/namespace/2006/upcast-cssclass", lContext.getComponent().getPipeline().getUpcastDocument().getNamespaceManager(), name), ((CSSValue)elements.get(realName)).getAsString(), node);
						
						attributes.put(name, n);
					}
				}
			}
			
			return new ArrayList(attributes.values());
		}

	}

	/**
	 * Returns the parent node of an attribute.
	 *
	 * @param contextNode the attribute node
	 * @return the parent of the attribute
	 */
	public Object getParentNode(Object contextNode)
	{
		if (contextNode instanceof AttributeNode)
		{
			return ((AttributeNode) contextNode).getNode();
		}
		else
		{
			return super.getParentNode(contextNode);
		}
	}

	/**
	 * Returns the local name of the node
	 *
	 * @param contextNode the node which localname is returned
	 * @return the name of the nodes attribute
	 */
	public String getAttributeName(Object contextNode)
	{
		if (contextNode instanceof AttributeNode)
		{
			// Local part only. Prefixed name tests also compare getAttributeNamespaceUri.
			return ((AttributeNode) contextNode).getName().getLocalName();
		}
		else
		{
			return super.getAttributeName(contextNode);
		}
	}

	public String getAttributeNamespaceUri(Object attrNode)
	{
		if (attrNode instanceof AttributeNode)
		{
			return ((AttributeNode) attrNode).getName().getNamespaceUri();
		}
		else
		{
			return super.getAttributeNamespaceUri(attrNode);
		}

	}

	public String getAttributeQName(Object attrNode)
	{
		if (attrNode instanceof AttributeNode)
		{
			return ((AttributeNode) attrNode).getName().getQualifiedName();
		}
		else
		{
			return super.getAttributeQName(attrNode);
		}
	}

	public String getAttributeStringValue(Object attrNode)
	{
		if (attrNode instanceof AttributeNode)
		{
			return ((AttributeNode) attrNode).getValue();
		}
		else
		{
			return super.getAttributeStringValue(attrNode);
		}
	}

	public boolean isAttribute(Object object)
	{
		if (object instanceof AttributeNode)
		{
			return true;
		}
		else
		{
			return super.isAttribute(object);
		}
	}
	
	/**
	 * With a context, document() loads through the pipeline's resolver and feature preferences.
	 * Without one, the inherited loading is used.
	 */
	public Object getDocument(String url) throws FunctionCallException
	{
		if (context != null)
		{
			InputProxy input = null;

			try
			{
				XMLProcessingConfiguration config = new XMLProcessingConfiguration();
				config.setEntityResolver(context.getComponent().getPipeline().getResolver());
				config.setUriResolver(context.getComponent().getPipeline().getResolver());
				List attrs = context.getComponent().getPreferences().findPreferences("http://");
				for (int i=0; i<attrs.size(); i++)
				{
					String attr = attrs.get(i).toString();
					// Boolean(String) is true only for "true" in any letter case. "true" is the
					// fallback passed to getParameterString, and any other text turns the feature
					// off.
					config.setFeature(attr.substring(attr.lastIndexOf('§')+1), new Boolean(context.getComponent().getParameterString(attr, "true")));
				}
				
				// Set after the loop, so validation stays off whatever the preferences say.
				config.setFeature("http://xml.org/sax/features/validation", Boolean.FALSE);

				return XMLTools.parseDOM(config, input=new InputProxy(url));
			}
			catch (Exception e)
			{
				throw new FunctionCallException(e);
			}
			finally
			{
				if (input != null)
				{
					// Closed whether parsing succeeds or fails. Failures reach the XPath caller as
					// FunctionCallException.
					input.close();
				}
			}
		}
		else
		{
			return super.getDocument(url);
		}
	}
	
}

package de.lanrovia.util.markup.xpath;

import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.util.markup.XMLProcessingConfiguration;

import org.jaxen.XPathFunctionContext;
import org.w3c.dom.Node;

/**
 * XPath function context implementation providing special extension functions
 * */
public class ILXpathFunctionContext extends XPathFunctionContext {

	private Node current = null;
	private UpcastDocument ucdoc = null;
	private XMLProcessingConfiguration xmlprocconf = null;

	/**
	 * Creates a new XPathFunctionContext with the core XPath library functions and registers the extension functions.
	 * */
	public ILXpathFunctionContext(UpcastDocument ucdocp, XMLProcessingConfiguration xmlprocconfp, Node currentp) {
		super();

		ucdoc = ucdocp;
		current = currentp;
		xmlprocconf = xmlprocconfp;

		// A null namespace URI makes these functions callable without a prefix. Each instance is
		// bound to currentp, so current() stays fixed for this context's lifetime; another current
		// node needs a new context.
		this.registerFunction(null, "document", new DocumentFunction(current));
		this.registerFunction(null, "current", new CurrentFunction(current));
		this.registerFunction(null, "generate-id", new GenerateIdFunction(current));
		// These comparison functions take both nodes as arguments and need no current node.
		this.registerFunction(null, "is-same-node", new IsSameNodeFunction());
		this.registerFunction(null, "node-before", new NodeBeforeFunction());
		this.registerFunction(null, "node-after", new NodeAfterFunction());
		this.registerFunction(null, "is-descendant", new IsDescendantFunction());
		this.registerFunction(null, "is-ancestor", new IsAncestorFunction());

		// add the get-attachment function for accessing special UPL attachment elements
		this.registerFunction(null, "get-attachment", new GetAttachmentFunction(current));
	} // of constructor ILXpathFunctionContext<init>()

	/**
	 * returns the UpcastDocument associated with this Jaxen function context.
	 * */
	public UpcastDocument getUpcastDocument() {
		// Extension functions reach the document through this getter after casting the Jaxen
		// function context.
		return ucdoc;
	}

	/**
	 * returns the XMLProcessingConfiguration this function context is set up with
	 * */
	public XMLProcessingConfiguration getXMLProcessingConfiguration() {
		return xmlprocconf;
	} // of method getXMLProcessingConfiguration()

} // of class ILXpathFunctionContext

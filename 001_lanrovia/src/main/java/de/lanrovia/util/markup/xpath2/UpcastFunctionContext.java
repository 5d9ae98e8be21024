/*
 * Holds the UpcastDocument that an XPath is evaluated against. It registers the custom functions
 * under no namespace, so expressions call them without a prefix. Several of those functions cast
 * Jaxen's function context to this class and fail when it is anything else.
 */
package de.lanrovia.util.markup.xpath2;

import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.util.markup.XMLProcessingConfiguration;
import de.lanrovia.util.markup.a.CurrentNodeFunction;

import org.jaxen.XPathFunctionContext;
import org.w3c.dom.Node;

public class UpcastFunctionContext extends XPathFunctionContext {

	private Node contextNode = null;

	private UpcastDocument document = null;

	private XMLProcessingConfiguration configuration = null;

	public UpcastFunctionContext(UpcastDocument doc, XMLProcessingConfiguration configuration, Node contextNode) {
		// The registrations below run after the base constructor, so a custom function registered
		// under a name that already exists replaces the earlier entry.
		super();
		document = doc;
		this.contextNode = contextNode;
		this.configuration = configuration;
		// register custom XPath functions
		registerFunction(null, "document", new DocumentFunction(this.contextNode));
		registerFunction(null, "current", new CurrentNodeFunction(this.contextNode));
		registerFunction(null, "generate-id", new GenerateIdFunction(this.contextNode));
		registerFunction(null, "is-same-node", new IsSameNodeFunction());
		registerFunction(null, "node-before", new NodeBeforeFunction());
		registerFunction(null, "node-after", new NodeAfterFunction());
		registerFunction(null, "is-descendant", new IsDescendantFunction());
		registerFunction(null, "is-ancestor", new IsAncestorFunction());
		registerFunction(null, "get-attachment", new GetAttachmentFunction(this.contextNode));
		registerFunction(null, "upper-case", new UpperCaseFunction(this.contextNode));
	}

	/**
	 * Read by the custom functions to reach the document's configuration and its XNodes.
	 */
	public UpcastDocument getDocument() {
		return document;
	}
}

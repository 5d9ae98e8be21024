package de.lanrovia.util.markup.a;

import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.util.markup.XMLProcessingConfiguration;

import org.jaxen.XPathFunctionContext;
import org.w3c.dom.Node;

/**
 * This is Upcast's implementation of an <code>XPathFunctionContext</code>. It
 * contains the Upcast document and the current context node to link extension
 * functions agains that document in an easy way.
 * 
 */
public class UpcastFunctionContext extends XPathFunctionContext {

  // node context of the extension functions
  private Node node = null;

  // document object containing this node context
  private UpcastDocument document = null;

  // the XML processing configuration (Xerces, Xalan, etc)
  private XMLProcessingConfiguration configuration = null;

  /**
   * Constructor - create a Jaxen extension function context for the given
   * document and node based on the implementation of this class
   * 
   * @param document
   *          the document this context is associated with
   * @param configuration
   *          the XML processing configuration (Xerces, Xalan, etc)
   * @param contextNode
   *          the context node
   */
  public UpcastFunctionContext(UpcastDocument document,
      XMLProcessingConfiguration configuration, Node contextNode) {

    // The node-bound functions below capture contextNode at construction, so each context node
    // needs its own context instance.
    this.document = document;
    this.node = contextNode;
    this.configuration = configuration;

    // register predefined extension functions
    this.registerFunction(null, "document", new DocumentFunction(contextNode));
    // extension:document(string)
    this.registerFunction(null, "current", new CurrentNodeFunction(node));
    // extension:current()
    this.registerFunction(null, "generate-id", new GenerateIdFunction(
        contextNode));
    // extension:generate-id(node)
    this.registerFunction(null, "is-same-node",
        new IsSameNodeFunction());
    // extension:is-same-node(node, node)
    this.registerFunction(null, "node-before",
        new NodeBeforeFunction());
    // extension:node-before(node, node)
    this.registerFunction(null, "node-after",
        new NodeAfterFunction());
    // extension:node-after(node, node)
    this.registerFunction(null, "is-descendant",
        new IsDescendantFunction());
    // extension:is-descendant(node, node)
    this.registerFunction(null, "is-ancestor", new IsAncestorFunction());
    // extension:is-ancestor(node, node)
    this.registerFunction(null, "get-attachment", new GetAttachmentFunction(
        contextNode));
    // extension:get-attachment(string)
    this.registerFunction(null, "upper-case", new UpperCaseFunction(contextNode));
    // extension:upper-case(node)
  }

  /**
   * Get the document this context is associated with.
   * 
   * @return the document on which the context is operating
   */
  public UpcastDocument getDocument() {
    // This document is what document(), generate-id() and get-attachment() read through the
    // function context.
    return this.document;
  }

}

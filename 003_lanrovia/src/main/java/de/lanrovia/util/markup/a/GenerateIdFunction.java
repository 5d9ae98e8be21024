package de.lanrovia.util.markup.a;

import de.lanrovia.upcast.core.UpcastDocument;

import java.util.List;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.w3c.dom.Node;

/**
 * Jaxen extension function for XPath expressions that computes the id of a
 * node. The signature is:
 * 
 * fn:generate-id(node), for example, fn:generate-id($person)
 * 
 * This extension function simply uses the Upcast built-in id system for nodes.
 * If an argument to this function is specified, the id is returned for this
 * node, if no argument is specified, the id for the current node is returned.
 * 
 */
public class GenerateIdFunction implements Function {

  // this is the node context of the associated XPath expression
  private Node node = null;

  /**
   * Constructor - creates an extension function for a given node context
   */
  public GenerateIdFunction(Node contextNode) {
    this.node = contextNode;
  }

  /**
   * Returns the id of the given node or of the current node.
   * 
   * @param context
   *          the Jaxen context that provides additional functionality
   * @param args
   *          the closed arguments for calling the function:
   *          generate-id() or generate-id($node)
   * 
   * @return the id of the node in the Upcast document
   */
  public Object call(Context context, List args) throws FunctionCallException {

    // the Upcast function context, if the caller provided one
    UpcastFunctionContext icontext = null;
    // Any other function context leaves icontext null, which is rejected just below.
    if (context.getContextSupport().getFunctionContext() instanceof UpcastFunctionContext)
      icontext = (UpcastFunctionContext) (context.getContextSupport()
          .getFunctionContext());

    // initialize the document and node objects
    UpcastDocument document = null;
    Node node = null;

    // the function context is required to get the document
    if (icontext == null) {
      // Ids come from the UpcastDocument, so without that context there is nothing to look them up
      // in.
      throw new FunctionCallException(
          "UpcastDocument object not available: the passed Jaxen function context is not an instance of the required ILXpathFunctionContext");
    } else {
      document = icontext.getDocument();
    }

    // if no argument to this function is specified, use the current node as
    // an argument
    if (args.size() > 1)
      throw new FunctionCallException("generate-id() must have exactly zero or one argument, but has:"
          + args.toArray().toString());
    // With no argument, the first node of Jaxen's current node-set is used, not the node given to
    // the constructor. An empty node-set makes get(0) throw IndexOutOfBoundsException.
    Object arg = (args.size() == 0) ? context.getNodeSet().get(0) : args.get(0);

    // this function's argument must be a single node, not a node set
    if ((arg instanceof List) && (((List) arg).size() != 1))
      throw new FunctionCallException(
          "argument to generate-id() must not be a set, but a single node");
    // A single-item node-set is unwrapped to its node.
    arg = (arg instanceof List) ? ((List) arg).get(0) : arg;

    // this function only returns an id for org.w3.dom.Node objects
    if (!(arg instanceof Node)) {
      // Strings, numbers and booleans are rejected; only DOM nodes have ids.
      throw new FunctionCallException(
          "argument to generate-id() must be a node, but is: "
              + arg.getClass().getCanonicalName());
    } else {
      node = (Node) arg;
    }

    // return the id of this node in UpcastDocument
    return document.getNodeId(node);
  }
}

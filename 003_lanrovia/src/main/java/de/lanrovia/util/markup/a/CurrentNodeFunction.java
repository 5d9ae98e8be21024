package de.lanrovia.util.markup.a;

import java.util.ArrayList;
import java.util.List;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.w3c.dom.Node;

/**
 * Jaxen extension function for XPath expressions that returns the context node
 * this function was created for. The signature is:
 * 
 * fn:current()
 * 
 * This extension function simply returns a node-set containing the context
 * node; arguments are ignored.
 * 
 */
public class CurrentNodeFunction implements Function {

  // this is the node context of the associated XPath expression
  private Node node = null;

  /**
   * Constructor - creates an extension function for a given node context
   */
  public CurrentNodeFunction(Node contextNode) {
    // The node is fixed at construction, so current() returns this node, not the node Jaxen is
    // evaluating at call time.
    this.node = contextNode;
  }

  /**
   * Returns the context node as a node-set.
   * 
   * @param context
   *          the Jaxen context that provides additional functionality
   * @param args
   *          the arguments for calling the function (ignored)
   * 
   * @return a list containing only the context node
   */
  public Object call(Context context, List args) throws FunctionCallException {
    // The node is wrapped in a list because Jaxen treats a List result as a node-set.
    List result = new ArrayList();
    result.add(this.node);
    return result;
  }
}

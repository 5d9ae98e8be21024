package de.lanrovia.util.markup.a;

import java.util.List;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.w3c.dom.Node;

/**
 * Jaxen extension function for XPath expressions that true if both node
 * arguments are are nodes and the first node is an ancestor of the latter one.
 * The signature is:
 * 
 * fn:is-ancestor(node, node), for example, fn:is-ancestor($node, $child)
 * 
 */
public class IsAncestorFunction implements Function {

  /**
   * Returns true if both node arguments are are nodes and the first node is an
   * ancestor of the latter one.
   * 
   * @param context
   *          the Jaxen context that provides additional functionality
   * @param args
   *          the closed arguments for calling the function:
   *          is-ancestor($node, $child), both are abstract references to
   *          nodes, also nodes of another file are allowed in this context
   * 
   * @return true if the first node contains the second node
   */
  public Object call(Context context, List args) throws FunctionCallException {

    // comparing is only allowed for two arguments
    if (args.size() != 2)
      return new Boolean(false);

    // get the two argument and check for single-node arguments
    Object arg1 = args.get(0);
    Object arg2 = args.get(1);
    // A wrong argument count or a node-set of other than one item yields false, not an error; only
    // non-node single values throw.
    if ((arg1 instanceof List) && (((List) arg1).size() != 1))
      return new Boolean(false);
    if ((arg2 instanceof List) && (((List) arg2).size() != 1))
      return new Boolean(false);
    arg1 = (arg1 instanceof List) ? ((List) arg1).get(0) : arg1;
    arg2 = (arg2 instanceof List) ? ((List) arg2).get(0) : arg2;

    // both arguments must be Node objects
    if ((!(arg1 instanceof Node)) || (!(arg2 instanceof Node)))
      throw new FunctionCallException(
          "is-ancestor("
              + arg1.getClass().getName() + ", " + arg2.getClass().getName()
              + ") - both arguments must be W3C DOM nodes!");

    // now do the node compare
    int diff = ((Node) arg1).compareDocumentPosition((Node) arg2);
    // CONTAINED_BY is set when arg2 lies inside arg1. For <a><b/></a>, is-ancestor(a, b) is true
    // and is-ancestor(b, a) is false. Nodes of different documents never get this flag, so they
    // give false.
    if ((diff & Node.DOCUMENT_POSITION_CONTAINED_BY) == Node.DOCUMENT_POSITION_CONTAINED_BY)
      return new Boolean(true);
    else
      return new Boolean(false);
  }
}

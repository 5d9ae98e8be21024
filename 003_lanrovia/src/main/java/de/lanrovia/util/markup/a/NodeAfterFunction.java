package de.lanrovia.util.markup.a;

import java.util.List;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.w3c.dom.Node;

/**
 * Jaxen extension function for XPath expressions that true if both node
 * arguments are are nodes and the first node is after the latter one. The
 * signature is:
 * 
 * fn:node-after(node, node), for example, fn:node-after($person, $table)
 * 
 */
public class NodeAfterFunction implements Function {

  /**
   * Returns true if both node arguments are are nodes and the first node is
   * after the latter one.
   * 
   * @param context
   *          the Jaxen context that provides additional functionality
   * @param args
   *          the closed arguments for calling the function:
   *          node-after($node1, $node2), both are abstract references to nodes,
   *          also nodes of another file are allowed in this context
   * 
   * @return true if the second node in document precedes the first node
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
      throw new FunctionCallException("node-after(" + arg1.getClass().getName()
          + ", " + arg2.getClass().getName()
          + ") - both arguments must be W3C DOM nodes!");

    // now do the node compare
    int diff = ((Node) arg1).compareDocumentPosition((Node) arg2);
    // PRECEDING is set when arg2 comes before arg1, and also when arg2 is an ancestor of arg1. So
    // node-after(b, a) is true for <a><b/></a>. For nodes of different documents, the order is
    // implementation-specific.
    if ((diff & Node.DOCUMENT_POSITION_PRECEDING) == Node.DOCUMENT_POSITION_PRECEDING)
      return new Boolean(true);
    else
      return new Boolean(false);
  }
}

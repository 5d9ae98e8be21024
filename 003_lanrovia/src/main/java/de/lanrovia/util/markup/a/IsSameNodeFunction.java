package de.lanrovia.util.markup.a;

import java.util.List;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;

/**
 * Jaxen extension function for XPath expressions that true if the argument
 * nodes are this same in the document (reference comparison). The signature
 * is:
 * 
 * fn:is-same-node(node, node), for example, fn:is-same-node($node1, $node2)
 * 
 */
public class IsSameNodeFunction implements Function {

  /**
   * Returns the comparison result whether the arguments are the same objects in
   * the document.
   * 
   * @param context
   *          the Jaxen context that provides additional functionality
   * @param args
   *          the closed arguments for calling the function:
   *          is-same-node($node1, $node2), both are abstract references to
   *          nodes, also nodes of another file are allowed in this context
   * 
   * @return true if both arguments are the same object in the DOM
   */
  public Object call(Context context, List args) throws FunctionCallException {

    // comparing is only allowed for two arguments
    if (args.size() != 2)
      return new Boolean(false);

    // get the two argument and check for single-node arguments
    Object arg1 = args.get(0);
    Object arg2 = args.get(1);
    // A wrong argument count or a node-set of other than one item yields false, not an error.
    if ((arg1 instanceof List) && (((List) arg1).size() != 1))
      return new Boolean(false);
    if ((arg2 instanceof List) && (((List) arg2).size() != 1))
      return new Boolean(false);
    // After unwrapping, == compares references, so distinct nodes with equal content are not the
    // same. Non-node arguments are compared too, without a type check.
    arg1 = (arg1 instanceof List) ? ((List) arg1).get(0) : arg1;
    arg2 = (arg2 instanceof List) ? ((List) arg2).get(0) : arg2;

    // compare the nodes in the document (same references!)
    return new Boolean((arg1 == arg2) ? true : false);
  }
}

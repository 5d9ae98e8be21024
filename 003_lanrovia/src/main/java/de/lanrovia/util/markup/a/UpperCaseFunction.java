package de.lanrovia.util.markup.a;

import java.util.List;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.w3c.dom.Node;

/**
 * Jaxen extension function for XPath expressions that converts text to upper
 * case. The signature is:
 * 
 * fn:upper-case(node), for example, fn:upper-case($person)
 * 
 * This extension function simply returns a string containing the upper-case
 * text content of the node. If just a string is specified in the arguments, the
 * string is converted to upper-case. If no argument is given to this function,
 * the current node's textcontent (recursively in sub-nodes) is read.
 * 
 */
public class UpperCaseFunction implements Function {

  // this is the node context of the associated XPath expression
  private Node node = null;

  /**
   * Constructor - creates an extension function for a given node context
   */
  public UpperCaseFunction(Node contextNode) {
    this.node = contextNode;
  }

  /**
   * Returns the upper-case text of the argument or of the current node.
   * 
   * @param context
   *          the Jaxen context that provides additional functionality
   * @param args
   *          the closed arguments for calling the function:
   *          upper-case() or upper-case($node) or upper-case('text')
   * 
   * @return the upper-case string
   */
  public Object call(Context context, List args) throws FunctionCallException {

    // the Upcast function context, if the caller provided one (not needed here)
    UpcastFunctionContext icontext = null;
    if (context.getContextSupport().getFunctionContext() instanceof UpcastFunctionContext)
      icontext = (UpcastFunctionContext) (context.getContextSupport()
          .getFunctionContext());

    // if no argument to this function is specified, use the current node as
    // an argument
    if (args.size() > 1)
      throw new FunctionCallException("upper-case() must have exactly zero or one argument, but has:"
          + args.toString());
    // With no argument, the first node of Jaxen's current node-set is used, not the node given to
    // the constructor. An empty node-set makes get(0) throw IndexOutOfBoundsException.
    Object arg = (args.size() == 0) ? context.getNodeSet().get(0) : args.get(0);

    // this function's argument must be a single value, not a node set
    if ((arg instanceof List) && (((List) arg).size() != 1))
      throw new FunctionCallException(
          "argument to upper-case() must not be a set, but a single node");
    arg = (arg instanceof List) ? ((List) arg).get(0) : arg;

    // nodes are converted by their text content, all others by their string
    if (arg instanceof Node) {
      // getTextContent() concatenates all descendant text. toUpperCase() uses the default locale,
      // so results can differ by locale; in Turkish, "i" becomes a dotted capital I.
      return ((Node) arg).getTextContent().toUpperCase();
    } else {
      // Non-node values are converted by toString(). Jaxen passes numbers as Double, so
      // upper-case(3) yields "3.0".
      return arg.toString().toUpperCase();
    }
  }
}

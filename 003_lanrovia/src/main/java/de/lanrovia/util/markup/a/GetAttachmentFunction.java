package de.lanrovia.util.markup.a;

import de.lanrovia.upcast.util.namespace.QualifiedName;
import de.lanrovia.util.Pair;
import de.lanrovia.util.markup.XNode;

import java.util.List;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.jaxen.function.StringFunction;
import org.w3c.dom.Node;

/**
 * Jaxen extension function for XPath expressions that return a named
 * attachment of the current node's corresponding XNode for the given attribute
 * name. If the XNode has no such attachment, the empty string "" is returned.
 * 
 * The signature is:
 * 
 * get-attachment(string), for example, get-attachment("opacity")
 * 
 */
public class GetAttachmentFunction implements Function {

  // this is the node context of the associated XPath expression
  private Node node = null;

  /**
   * Constructor - creates an extension function for a given node context
   */
  public GetAttachmentFunction(Node contextNode) {
    this.node = contextNode;
  }

  /**
   * Returns the named attachment (given as argument) of the XNode that
   * corresponds to the current node.
   */
  public Object call(Context context, List args) throws FunctionCallException {

    // the Upcast function context, if the caller provided one
    UpcastFunctionContext icontext = null;
    // Any other function context leaves icontext null, which is rejected just below.
    if (context.getContextSupport().getFunctionContext() instanceof UpcastFunctionContext)
      icontext = (UpcastFunctionContext) (context.getContextSupport()
          .getFunctionContext());

    // the function context is required to find the XNode
    if (icontext == null) {
      throw new FunctionCallException(
          "UpcastDocument object not available: the passed Jaxen function context is not an instance of the required ILXpathFunctionContext");
    }

    // check argument count and argument type
    if (args.size() != 1)
      throw new FunctionCallException("get-attachment() must have exactly one string argument, but has:"
          + args.toArray().toString());
    Object arg = args.get(0);
    // A node-set argument must hold exactly one item.
    if ((arg instanceof List) && (((List) arg).size() != 1))
      throw new FunctionCallException(
          "argument to get-attachment() must not be a set, but a single atomic value");
    Object value = (arg instanceof List) ? ((List) arg).get(0) : arg;

    // Any failure during name resolution or the XNode lookup is rethrown as a
    // FunctionCallException.
    try {
      // extract the prefix and the local name of the argument
      Pair pair = QualifiedName.splitName(StringFunction.evaluate(value, context.getNavigator()));
      // A prefix is resolved through the XPath context's namespace mappings; an unprefixed name
      // gets a null namespace URI. The full argument string, prefix included, is passed as the
      // name.
      QualifiedName qname = new QualifiedName(
          (pair.first() == null) ? null : context
              .translateNamespacePrefixToUri((String) pair.first()),
          StringFunction.evaluate(value, context.getNavigator()));

      // find the corresponding xnode for the current node
      XNode xnode = icontext.getDocument().getXNode(
          (org.w3c.dom.Node) context.getNodeSet().get(0));
      // A missing attachment yields "" rather than null. The XNode is looked up for the first node
      // of the current node-set.
      return (xnode.getVariable(qname) == null) ? "" : xnode.getVariable(qname);

    } catch (Exception e) {
      throw new FunctionCallException("get-attachment() threw an exception: "
          + e.toString());
    }
  }
}

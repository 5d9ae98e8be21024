package de.lanrovia.util.markup.a;

import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.util.DocumentLoader;
import de.lanrovia.util.inout.InputProxy;

import java.util.HashMap;
import java.util.List;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.jaxen.function.StringFunction;
import org.w3c.dom.Node;

/**
 * Jaxen extension function for XPath expressions that computes the document()
 * function, i.e. to refer to an external document. The signature is:
 * 
 * fn:document(string), for example, fn:document('a.xml')
 * 
 * This extension function loads the external document with the pipeline of
 * the current Upcast document.
 * 
 */
public class DocumentFunction implements Function {

  // this is the node context of the associated XPath expression
  private Node node = null;

  /**
   * Constructor - creates an extension function for a given node context
   */
  public DocumentFunction(Node contextNode) {
    this.node = contextNode;
  }

  /**
   * Returns the document given by the URI in the argument.
   * 
   * @param context
   *          the Jaxen context that provides additional functionality
   * @param args
   *          the closed arguments for calling the function:
   *          document('http://...') or document('...')
   * 
   * @return the loaded document, the IL-specific XPath extension functions are
   *         still available
   */
  public Object call(Context context, List args) throws FunctionCallException {

    // the Upcast function context, if the caller provided one
    UpcastFunctionContext icontext = null;
    // Any other function context leaves icontext null, and the try block turns that into a
    // FunctionCallException.
    if (context.getContextSupport().getFunctionContext() instanceof UpcastFunctionContext)
      icontext = (UpcastFunctionContext) (context.getContextSupport()
          .getFunctionContext());

    // initialize the document object
    UpcastDocument document = null;
    Object identifier = null;
    Object arg = null;

    // the function context is required to load the document
    try {
      if (icontext == null) {
        throw new FunctionCallException(
            "UpcastDocument object not available: the passed Jaxen function context is not an instance of the required ILXpathFunctionContext");
      } else {
        // Zero or several arguments are rejected.
        if (args.size() != 1)
          throw new FunctionCallException("document() must have exactly 1 argument, but has:"
              + args.toArray().toString());

        // get identifier to (external) document
        arg = args.get(0);
        // A node-set argument must hold exactly one item; a single-item list is unwrapped.
        if ((arg instanceof List) && (((List) arg).size() != 1))
          throw new FunctionCallException(
              "argument to document() must not be a set, but a single value");
        identifier = (arg instanceof List) ? ((List) arg).get(0)
            : arg;

        // create a new document for the pipeline of the current document
        document = new UpcastDocument(icontext.getDocument().getPipeline());

        // create the document loader from current source
        HashMap param = new HashMap();
        // just an empty params hash-map
        DocumentLoader loader = new DocumentLoader(
            new InputProxy(StringFunction.evaluate(identifier, context.getNavigator())), document, param);

        // execute
        loader.execute();

        // return the whole (external document)
        return document.getDocument();
      }

    } catch (Exception e) {
      // Every failure, including the checks above, is printed to stderr and rethrown as a new
      // FunctionCallException that carries only the original's toString().
      e.printStackTrace();
      throw new FunctionCallException("document() threw an exception: "
          + e.toString());
    }
  }
}

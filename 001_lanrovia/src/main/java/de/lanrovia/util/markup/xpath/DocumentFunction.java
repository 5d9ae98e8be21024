package de.lanrovia.util.markup.xpath;

import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.util.UpcastXMLDocumentImporter;
import de.lanrovia.util.inout.InputProxy;

import java.util.HashMap;
import java.util.List;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.jaxen.function.StringFunction;
import org.w3c.dom.Node;

/**
 * class implementing the XSLT document(uri) function: imports the referenced resource into a new, self-contained document.
 **/
public class DocumentFunction implements Function {

	private Node currentNode = null;

	public DocumentFunction(Node current) {
		currentNode = current;
	}

	@Override
	public Object call(Context contextp, List argumentsp) throws FunctionCallException {
		// Only an ILXpathFunctionContext gives access to the UpcastDocument whose pipeline the new
		// document needs; any other function context leads to a FunctionCallException.
		ILXpathFunctionContext fc = (contextp.getContextSupport().getFunctionContext() instanceof ILXpathFunctionContext) ? (ILXpathFunctionContext) contextp.getContextSupport()
				.getFunctionContext() : null;
		UpcastDocument target_document = null;
		try {
			if (fc == null)
				throw new FunctionCallException(
						"UpcastDocument object not available: the passed Jaxen function context is not an instance of the required ILXpathFunctionContext");

			// extract the url string from the supplied argumentsp
			if (argumentsp.size() != 1) // the url is always expected as the first and only argument
				throw new FunctionCallException("document() must have exactly 1 argument, but has:" + argumentsp.toArray().toString());

			Object function_arg = argumentsp.get(0);

			// A node set with exactly one member is unwrapped below; an empty or larger set is
			// rejected.
			if (function_arg instanceof List && ((List) function_arg).size() != 1) // the object to query from must be a single value, not a 'set'!
				throw new FunctionCallException("argument to document() must not be a set, but a single value");

			// get the string we've been given as first argument
			Object href_string = (function_arg instanceof List) ? ((List) function_arg).get(0) : function_arg;

			// make a new document - the document() function _always_ generates a new, self-contained document out of the supplied argument!
			target_document = new UpcastDocument(fc.getUpcastDocument().getPipeline());

			// execute a fresh import into the new document, aiming at the referenced URI
			HashMap mapping = new HashMap();

			de.lanrovia.upcast.util.UpcastXMLDocumentImporter importer = new de.lanrovia.upcast.util.UpcastXMLDocumentImporter(new InputProxy(StringFunction.evaluate(href_string, contextp.getNavigator())), target_document, mapping);
			// After the import the DOM document itself is returned, so the expression continues
			// from the new document's root, not from a node of the calling document.
			importer.importDocument();

			// result node is the target document's XML root
			return target_document.getDOMDoc();
		} catch (Exception e) {
			e.printStackTrace();
			// Every failure, including the argument checks above, ends up here and is rewrapped as
			// a new FunctionCallException carrying the original exception's text.
			throw new FunctionCallException("document() threw an exception: " + e.toString());
		}
	} // of call()

} // of class DocumentFunction

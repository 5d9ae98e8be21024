/*
 * Implements an XPath document() function for Jaxen. It loads the resource named by its single
 * argument into a fresh UpcastDocument and returns that document's root node. It works only when
 * Jaxen's function context is an UpcastFunctionContext, whose document supplies the configuration
 * for the new document.
 */
package de.lanrovia.util.markup.xpath2;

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

public class DocumentFunction implements Function {

	private Node contextNode;

	public DocumentFunction(Node contextNode) {
		this.contextNode = contextNode;
	}

	/**
	 * Every failure, including the argument checks thrown inside the try, is printed and rethrown
	 * wrapped, so callers see "document() threw an exception: " followed by the original exception
	 * text.
	 */
	public Object call(Context context, List args) throws FunctionCallException {
		// get function context
		UpcastFunctionContext vContext = null;
		if (context.getContextSupport().getFunctionContext() instanceof UpcastFunctionContext) vContext = (UpcastFunctionContext) context.getContextSupport().getFunctionContext();
		// check arguments and return value
		Object returnedNode = null;
		Object originalNode = null;
		try {
			// verify context
			if (vContext == null)
				throw new FunctionCallException("UpcastDocument object not available: the passed Jaxen function " + "context is not an instance of the required ILXpathFunctionContext");
			// check arguments count
			if (args.size() != 1) throw new FunctionCallException("document() must have exactly 1 argument, but has:" + args.toArray().toString());
			// check arguments
			Object arg0 = args.get(0);
			// A node-set argument must hold exactly one item; it is then unwrapped, and its string
			// value, evaluated with the context navigator, names the resource.
			if (arg0 instanceof List) {
				if (((List) arg0).size() != 1) throw new FunctionCallException("argument to document() must not be a set, but a single value");
			}
			if (arg0 instanceof List) arg0 = ((List) arg0).get(0);
			UpcastDocument doc = new UpcastDocument(vContext.getDocument().getConfiguration());
			HashMap params = new HashMap();
			// load document
			DocumentLoader util = new DocumentLoader(new InputProxy(StringFunction.evaluate(arg0, context.getNavigator())), doc, params);
			InputProxy inStream = null;
			util.load();
			return doc.getRootNode();
		} catch (Exception e) {
			e.printStackTrace();
			throw new FunctionCallException("document() threw an exception: " + e.toString());
		}
	}
}

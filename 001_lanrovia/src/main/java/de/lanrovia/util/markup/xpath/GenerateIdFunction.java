package de.lanrovia.util.markup.xpath;

import de.lanrovia.upcast.core.UpcastDocument;

import java.util.List;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.w3c.dom.Node;

/**
 * class implementing the XSLT generate-id(node?) function.
 * */
public class GenerateIdFunction implements Function {

	private Node currentNode = null;

	public GenerateIdFunction(Node current) {
		currentNode = current;
	}

	@Override
	public Object call(Context contextp, List argumentsp) throws FunctionCallException {
		// Ids come from the UpcastDocument, so this function works only inside an
		// ILXpathFunctionContext.
		ILXpathFunctionContext fc = (contextp.getContextSupport().getFunctionContext() instanceof ILXpathFunctionContext) ? (ILXpathFunctionContext) contextp.getContextSupport()
				.getFunctionContext() : null;
		Object first_arg = null, to_process_single = null;

		if (fc == null)
			throw new FunctionCallException(
					"UpcastDocument object not available: the passed Jaxen function context is not an instance of the required ILXpathFunctionContext");

		// the node is expected as the optional first and only argument
		if (argumentsp.size() > 1)
			throw new FunctionCallException("generate-id() must have exactly zero or one argument, but has:" + argumentsp.toArray().toString());

		// With no argument, generate-id() uses the first node of the context node set, as in XSLT.
		if (argumentsp.size() == 0) {
			// in this case, we have to generate an ID for the current context node
			first_arg = contextp.getNodeSet().get(0);
		} else
			first_arg = argumentsp.get(0);
		// A one-member node set is unwrapped; empty or larger sets are rejected.
		if (first_arg instanceof List && ((List) first_arg).size() != 1) // the object to query from must be a single value, not a 'set'!
			throw new FunctionCallException("argument to generate-id() must not be a set, but a single node");

		to_process_single = (first_arg instanceof List) ? ((List) first_arg).get(0) : first_arg;

		// Strings, numbers and booleans are rejected, because ids are only generated for DOM
		// nodes.
		if (!(to_process_single instanceof Node))
			throw new FunctionCallException("argument to generate-id() must be a node, but is: " + to_process_single.getClass().getCanonicalName());

		return fc.getUpcastDocument().generateID((Node) to_process_single);
	} // of call()

} // of class GenerateIdFunction

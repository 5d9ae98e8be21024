package de.lanrovia.util.markup.xpath;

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
 * class implementing the XPath get-attachment(s) function. This extended XPath core library function retrieves a UPL attachment by name.
 * 
 * */
public class GetAttachmentFunction implements Function {

	private Node currentNode = null;

	public GetAttachmentFunction(Node current) {
		currentNode = current;
	}

	@Override
	public Object call(Context contextp, List argumentsp) throws FunctionCallException {
		// The attachment is looked up through the UpcastDocument, so an ILXpathFunctionContext is
		// required.
		ILXpathFunctionContext fc = (contextp.getContextSupport().getFunctionContext() instanceof ILXpathFunctionContext) ? (ILXpathFunctionContext) contextp.getContextSupport()
				.getFunctionContext() : null;
		Object first_arg = null, to_process_single = null;

		if (fc == null)
			throw new FunctionCallException(
					"UpcastDocument object not available: the passed Jaxen function context is not an instance of the required ILXpathFunctionContext");

		// the attachment name is expected as the first and only argument
		if (argumentsp.size() != 1)
			throw new FunctionCallException("get-attachment() must have exactly one string argument, but has:" + argumentsp.toArray().toString());

		first_arg = argumentsp.get(0);
		// A one-member node set is accepted; empty or larger sets are rejected.
		if (first_arg instanceof List && ((List) first_arg).size() != 1) // the object to query from must be a single value, not a 'set'!
			throw new FunctionCallException("argument to get-attachment() must not be a set, but a single atomic value");

		to_process_single = (first_arg instanceof List) ? ((List) first_arg).get(0) : first_arg;

		try {
			// The first part of the parsed name is the prefix; it is resolved to a namespace URI
			// through the expression's namespace context, and no prefix gives a null namespace.
			Pair plaintext_qname = QualifiedName.parseQName(StringFunction.evaluate(to_process_single, contextp.getNavigator()));
			QualifiedName asked_qname = new QualifiedName((plaintext_qname.first() == null) ? null : contextp.translateNamespacePrefixToUri((String) plaintext_qname.first()), StringFunction.evaluate(to_process_single, contextp.getNavigator()));
			// find the XNode of the current context node set's first node
			XNode current_xnode = fc.getUpcastDocument().getXNode((Node) contextp.getNodeSet().get(0));
			// now give us that attachment value, or an empty string if there is none
			return ((current_xnode.getVariable(asked_qname) == null) ? "" : current_xnode.getVariable(asked_qname));
		} catch (Exception e) {
			// Any failure, such as a context item that is not a DOM node or has no XNode, is
			// reported as a FunctionCallException.
			throw new FunctionCallException("get-attachment() threw an exception: " + e.toString());
		}
	} // of call()

} // of class GetAttachmentFunction

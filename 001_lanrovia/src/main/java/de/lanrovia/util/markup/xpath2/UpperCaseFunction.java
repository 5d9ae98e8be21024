/*
 * Implements upper-case() for Jaxen, upper-casing either the text content of a single DOM node or
 * the string form of any other single value.
 */
package de.lanrovia.util.markup.xpath2;

import java.util.List;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.w3c.dom.Node;

public class UpperCaseFunction implements Function {

	private Node contextNode;

	public UpperCaseFunction(Node contextNode) {
		this.contextNode = contextNode;
	}

	/**
	 * With no argument, the first node of the context node set is used; more than one argument, or
	 * a set not of size one, throws.
	 */
	public Object call(Context context, List args) throws FunctionCallException {
		// get function context
		UpcastFunctionContext vContext = null;
		if (context.getContextSupport().getFunctionContext() instanceof UpcastFunctionContext) vContext = (UpcastFunctionContext) context.getContextSupport().getFunctionContext();
		// check arguments and return value
		Object returnedNode = null;
		Object originalNode = null;
		Object node = null;
		// check arguments count
		if (args.size() > 1) {
			throw new FunctionCallException("upper-case() must have exactly zero or one argument, but has:" + args.toString());
		}
		node = (args.size() == 0) ? context.getNodeSet().get(0) : args.get(0);
		if (node instanceof List) {
			if (((List) node).size() != 1) throw new FunctionCallException("argument to upper-case() must not be a set, but a single node");
		}
		node = (node instanceof List) ? ((List) node).get(0) : node;

		// get upper-case node value and return as string:
		if (node instanceof org.w3c.dom.Node) {
			// getTextContent joins all descendant text, so <p>ab<b>c</b></p> yields "ABC";
			// String.toUpperCase uses the default locale. A non-node such as the Double 1.5 goes
			// through toString and gives "1.5".
			return ((org.w3c.dom.Node) node).getTextContent().toUpperCase();
		} else {
			return node.toString().toUpperCase();
		}

	}
}

/*
 * Implements generate-id() for Jaxen by delegating to the static UpcastDocument.generateId. Before
 * that it checks that the function context is an UpcastFunctionContext and that the argument
 * resolves to a single DOM node.
 */
package de.lanrovia.util.markup.xpath2;

import de.lanrovia.upcast.core.UpcastDocument;

import java.util.List;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.w3c.dom.Node;

public class GenerateIdFunction implements Function {

	private Node contextNode;

	public GenerateIdFunction(Node contextNode) {
		this.contextNode = contextNode;
	}

	/**
	 * The context check comes first, so the call fails outside an UpcastFunctionContext even
	 * though the id itself comes from a static method.
	 */
	public Object call(Context context, List args) throws FunctionCallException {
		// get function context
		UpcastFunctionContext vContext = null;
		if (context.getContextSupport().getFunctionContext() instanceof UpcastFunctionContext) vContext = (UpcastFunctionContext) context.getContextSupport().getFunctionContext();
		// check arguments and return value
		Object returnedNode = null;
		Object originalNode = null;
		// verify context
		if (vContext == null) throw new FunctionCallException("UpcastDocument object not available: the passed Jaxen function " + "context is not an instance of the required ILXpathFunctionContext");
		// check arguments count
		if (args.size() > 1) throw new FunctionCallException("generate-id() must have exactly zero or one argument, but has:" + args.toArray().toString());
		// check arguments
		Object node = null;
		// With no argument, the first node of the current context node set is used; a node-set
		// argument must contain exactly one node.
		node = (args.size() == 0) ? context.getNodeSet().get(0) : args.get(0);
		if (node instanceof List) {
			if (((List) node).size() != 1) throw new FunctionCallException("argument to generate-id() must not be a set, but a single node");
		}
		Object arg0 = (node instanceof List) ? ((List) node).get(0) : node;
		// Strings or numbers fail here; for example, generate-id('x') reports java.lang.String.
		if (!(arg0 instanceof Node)) throw new FunctionCallException("argument to generate-id() must be a node, but is: " + arg0.getClass().getCanonicalName());
		vContext.getDocument();
		return UpcastDocument.generateId((Node) arg0);
	}
}

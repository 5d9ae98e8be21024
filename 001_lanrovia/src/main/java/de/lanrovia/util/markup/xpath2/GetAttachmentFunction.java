/*
 * Implements get-attachment(name) for Jaxen. It resolves the given qualified name against the
 * expression's namespace prefixes and returns the matching variable stored on the XNode of the
 * current context node, or an empty string when none is set. It reaches that XNode through the
 * document held by the UpcastFunctionContext.
 */
package de.lanrovia.util.markup.xpath2;

import de.lanrovia.upcast.util.namespace.QualifiedName;
import de.lanrovia.util.Pair;
import de.lanrovia.util.markup.XNode;

import java.util.List;

import org.jaxen.Context;
import org.jaxen.FunctionCallException;
import org.jaxen.function.StringFunction;
import org.w3c.dom.Node;

public class GetAttachmentFunction implements org.jaxen.Function {

	private Node contextNode;

	public GetAttachmentFunction(Node contextNode) {
		this.contextNode = contextNode;
	}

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
		if (args.size() != 1) throw new FunctionCallException("get-attachment() must have exactly one string argument, but has:" + args.toArray().toString());
		// check arguments
		Object arg0 = args.get(0);
		// A node-set argument must hold exactly one item, whose string value is then taken as the
		// name.
		if (arg0 instanceof List) {
			if (((List) arg0).size() != 1) throw new FunctionCallException("argument to get-attachment() must not be a set, but a single atomic value");
		}
		arg0 = (arg0 instanceof List) ? ((List) arg0).get(0) : arg0;
		// A prefix is translated only when present, through the XPath context's namespace
		// mappings; without one the namespace is null. The second constructor argument is the
		// whole string, prefix included, e.g. "a:b" with the URI bound to "a".
		try {
			// split prefix from the qualified name
			Pair p = QualifiedName.splitPrefix(StringFunction.evaluate(arg0, context.getNavigator()));
			// make string as QualifiedName from value
			QualifiedName attName = new QualifiedName((p.first() == null) ? null : context.translateNamespacePrefixToUri((String) p.first()), StringFunction.evaluate(arg0, context.getNavigator()));
			// The node looked up is the first of the context node set, not the argument, and it
			// must be a DOM Node for the cast to succeed.
			XNode nodeOnCurrentLevelXtra = vContext.getDocument().getXNode((Node) context.getNodeSet().get(0));
			// Any exception here, such as a failed cast or lookup, is rethrown as a
			// FunctionCallException carrying the original text.
			return (nodeOnCurrentLevelXtra.getVariable(attName) == null) ? "" : ((nodeOnCurrentLevelXtra.getVariable(attName)));
		} catch (Exception e) {
			throw new FunctionCallException("get-attachment() threw an exception: " + e.toString());
		}
	}
}

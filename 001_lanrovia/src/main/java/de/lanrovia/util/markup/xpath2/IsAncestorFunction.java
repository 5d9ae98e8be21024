/*
 * Implements is-ancestor(a, b) for Jaxen: true when the single DOM node a contains b, found
 * through DOM Level 3 compareDocumentPosition.
 */
package de.lanrovia.util.markup.xpath2;

import java.util.List;

import org.jaxen.Context;
import org.jaxen.FunctionCallException;

public class IsAncestorFunction implements org.jaxen.Function {

	/**
	 * A wrong argument count, or a node-set with other than one item, gives false rather than an
	 * error; only non-node values throw.
	 */
	public Object call(Context context, List args) throws FunctionCallException {
		// check arguments count
		if (args.size() != 2) return Boolean.FALSE;
		// check arguments
		Object arg0 = args.get(0);
		Object arg1 = args.get(1);
		if (arg0 instanceof List) {
			if (((List) arg0).size() != 1) return Boolean.FALSE;
		}
		if (arg1 instanceof List) {
			if (((List) arg1).size() != 1) return Boolean.FALSE;
		}
		arg0 = (arg0 instanceof List) ? ((List) arg0).get(0) : arg0;
		arg1 = (arg1 instanceof List) ? ((List) arg1).get(0) : arg1;
		if (!(arg0 instanceof org.w3c.dom.Node && arg1 instanceof org.w3c.dom.Node)) throw new FunctionCallException("is-ancestor(" + arg0.getClass().getName() + ", " + arg1.getClass().getName() + ") - both arguments must be W3C DOM nodes!");
		int pos;
		// Example: a is the parent of b, so pos is CONTAINED_BY (16) plus FOLLOWING (4) = 20, and
		// 20 & 16 = 16 gives true; a node compared with itself gives 0, so false.
		pos = ((org.w3c.dom.Node) arg0).compareDocumentPosition((org.w3c.dom.Node) arg1);
		// second node is contained by the first if DOM3 bit 16 (DOCUMENT_POSITION_CONTAINED_BY) is set
		if ((pos & 16) == 16) return Boolean.TRUE;
		return Boolean.FALSE;
	}
}

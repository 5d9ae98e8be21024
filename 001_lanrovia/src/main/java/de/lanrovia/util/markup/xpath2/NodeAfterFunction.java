/*
 * Implements node-after(a, b) for Jaxen: true when DOM node b precedes a in document order, as
 * reported by compareDocumentPosition.
 */
package de.lanrovia.util.markup.xpath2;

import java.util.List;

import org.jaxen.Context;
import org.jaxen.FunctionCallException;

public class NodeAfterFunction implements org.jaxen.Function {

	/**
	 * A wrong argument count or a multi-item set returns false; non-node values throw.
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
		if (!(arg0 instanceof org.w3c.dom.Node && arg1 instanceof org.w3c.dom.Node)) throw new FunctionCallException("node-after(" + arg0.getClass().getName() + ", " + arg1.getClass().getName() + ") - both arguments must be W3C DOM nodes!");
		int pos;
		// Ancestors count as preceding: for a child a and its parent b, pos is 8 + 2 = 10, and 10
		// & 2 = 2 gives true.
		pos = ((org.w3c.dom.Node) arg0).compareDocumentPosition((org.w3c.dom.Node) arg1);
		// second node precedes the first if DOM3 bit 2 (DOCUMENT_POSITION_PRECEDING) is set
		if ((pos & 2) == 2) return Boolean.TRUE;
		return Boolean.FALSE;
	}
}

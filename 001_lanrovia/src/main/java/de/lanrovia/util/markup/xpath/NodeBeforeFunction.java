/*
 * Answers node-before(n1,n2) for Jaxen XPath expressions: each argument is reduced to a single
 * value, both must be W3C DOM nodes, and the DOM position bitmask of n2 relative to n1 decides the
 * result.
 */
package de.lanrovia.util.markup.xpath;

import java.util.List;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.w3c.dom.Node;

/**
 * class implementing the node-before(n1,n2) function: true if n1 comes before n2 in document order.
 * */
public class NodeBeforeFunction implements Function {

	@Override
	public Object call(Context contextp, List argumentsp) throws FunctionCallException {
		Object test_one, test_two;
		
		// A wrong argument count yields false rather than an error.
		if (argumentsp.size() != 2) return false;
		
		test_one = argumentsp.get(0);
		test_two = argumentsp.get(1);
		
		// An empty or multi-node set also yields false instead of throwing.
		if (test_one instanceof List && ((List) test_one).size() != 1) return false;
		if (test_two instanceof List && ((List) test_two).size() != 1) return false;
	
		test_one = (test_one instanceof List) ? ((List) test_one).get(0) : test_one;
		test_two = (test_two instanceof List) ? ((List) test_two).get(0) : test_two;
		
		if (!(test_one instanceof Node) || !(test_two instanceof Node))
			throw new FunctionCallException("node-before("+test_one.getClass().getName()+", "+test_two.getClass().getName()+") - both arguments must be W3C DOM nodes!");

		// FOLLOWING means n2 comes after n1; since a descendant follows its ancestor,
		// node-before(/a, /a/b) is true, while a node compared with itself gives false.
		if ((((Node)test_one).compareDocumentPosition((Node)test_two) & Node.DOCUMENT_POSITION_FOLLOWING)==Node.DOCUMENT_POSITION_FOLLOWING)
			return true;
		else return false;
	}

}

/*
 * Answers is-same-node(n1,n2) by reducing each argument to a single value and comparing object
 * identity; unlike the other node tests, no DOM node type is required.
 */
package de.lanrovia.util.markup.xpath;

import java.util.List;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;

/**
 * class implementing the XSLT is same-node(n1,n2) function.
 */
public class IsSameNodeFunction implements Function {

	@Override
	public Object call(Context contextp, List argumentsp) throws FunctionCallException {
		Object test_one, test_two;
		
		// A wrong argument count yields false rather than an error.
		if (argumentsp.size() != 2) return false;
		
		test_one = argumentsp.get(0);
		test_two = argumentsp.get(1);
		
		// An empty or multi-node set also yields false.
		if (test_one instanceof List && ((List) test_one).size() != 1) return false;
		if (test_two instanceof List && ((List) test_two).size() != 1) return false;
	
		// Identity, not equality: two distinct nodes with the same name and text still give false.
		test_one = (test_one instanceof List) ? ((List) test_one).get(0) : test_one;
		test_two = (test_two instanceof List) ? ((List) test_two).get(0) : test_two;
		
		// return the boolean comparison of pointers
		return (test_one == test_two);
	}

} // of class IsSameNodeFunction

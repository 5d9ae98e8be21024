package de.lanrovia.util.markup.xpath;

import java.util.ArrayList;
import java.util.List;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.w3c.dom.Node;

/**
 * class implementing the XSLT current() function.
 * */
public class CurrentFunction implements Function {

	private Node currentNode = null;

	/**
	 * current() always returns this node, whatever the evaluation context or arguments.
	 */
	public CurrentFunction(Node current) {
		currentNode = current;
	}

	@Override
	public Object call(Context contextp, List argumentsp) throws FunctionCallException {
	 	// A one-element list is how Jaxen receives a node set.
	 	ArrayList<Object> res = new ArrayList<Object>();
	 	
	 	// result node
		res.add(currentNode);
		// convert it to Jaxen context node set
		return res;
	} // of call()

} // of class CurrentFunction

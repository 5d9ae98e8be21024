/*
 * Implements is-same-node(a, b) for Jaxen by comparing two single values for object identity.
 */
package de.lanrovia.util.markup.xpath2;

import java.util.List;

import org.jaxen.Context;
import org.jaxen.FunctionCallException;

public class IsSameNodeFunction implements org.jaxen.Function {

	/**
	 * A wrong argument count or a set not of size one gives false; the values need not be nodes,
	 * and == compares references, not content.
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
		return (arg0 == arg1) ? Boolean.TRUE : Boolean.FALSE;
	}
}

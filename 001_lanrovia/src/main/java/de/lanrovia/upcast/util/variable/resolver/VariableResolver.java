package de.lanrovia.upcast.util.variable.resolver;

import de.lanrovia.upcast.util.variable.VariableDescription;
import de.lanrovia.upcast.util.variable.VariableResolutionContext;
import de.lanrovia.upcast.util.variable.VariableResolutionDispatcher;

/**
 * <p>
 * This class defines a minimal abstract base class for implementing the <code>VariableResolutionDispatcher</code> callback mechanism. Here is a list of
 * example of other classes that <i>extend</i> <code>VariableResolver</code> to construct re-chaining classes or more specialized implementations:
 * </p>
 * 
 * <ul>
 * <li>{@link DefaultVariableResolver} - this class is an implementation of <code>VariableResolver</code> and can be used to resolve variables in any of the default
 * realm namespaces.</li>
 * <li>{@link ChainedVariableResolver} - this class is an implementation of <code>VariableResolver</code> and can chain to various <code>VariableResolver</code>
 * objects, either default (see {@link DefaultVariableResolver}) or custom objects.</li>
 * </ul>
 * 
 * 
 */
public abstract class VariableResolver {

	/**
	 * <p>
	 * Resolve a given variable in <code>VariableDescription</code> form and return its processed instance.
	 * </p>
	 * 
	 * @param dispatcher
	 *            the dispatcher instance used to expand nested variables
	 * @param context
	 *            execution <i>context</i> object, addressed as a "bag of different elements"
	 * @param variable
	 *            the variable description to be resolved
	 * @param doRecursion
	 *            <code>true</code> if nested variables should be resolved, <code>false</code> otherwise
	 */
	public abstract VariableDescription resolve(VariableResolutionDispatcher dispatcher, VariableResolutionContext context, VariableDescription variable, boolean doRecursion);

	//helper methods start here

	/**
	 * <p>
	 * Expands variables in the resolved value of a <code>VariableDescription</code> object, unless its error flag is set.
	 * </p>
	 * 
	 * @param dispatcher
	 *            the dispatcher instance used to expand nested variables
	 * @param context
	 *            execution <i>context</i> object, addressed as a "bag of different elements"
	 * @param variable
	 *            the variable description to be expanded
	 * 
	 * @return the (recursively) expanded variable description
	 */
	protected VariableDescription resolveRecursively(final VariableResolutionDispatcher dispatcher, final VariableResolutionContext context, VariableDescription variable) {

		//only expand resolved values without errors
		if (variable.getResolvedValue() != null && variable.getErrorFlag() == false) {

			// The original object is kept so that its type can be restored below when expansion
			// changes nothing.
			Object valueObject = variable.getResolvedValue();
			String value = valueObject.toString();

			//expand nested variables using the dispatcher
			value = dispatcher.resolve(context, value, true);

			//attach only value if resolution was done
			if (valueObject.toString().equals(value) == false) {
				// Only changed text replaces the value with the expanded String, or with null when
				// the expansion gave up. Otherwise the original object goes back, so non-String
				// values keep their type. For example, an Integer 5 expands to "5", which equals its
				// string form, so the Integer stays.
				variable.setResolvedValue(value);
			} else {
				variable.setResolvedValue(valueObject);
			}
		}

		return variable;

	}

}

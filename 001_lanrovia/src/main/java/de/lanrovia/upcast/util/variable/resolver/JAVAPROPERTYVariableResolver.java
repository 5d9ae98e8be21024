package de.lanrovia.upcast.util.variable.resolver;

import de.lanrovia.upcast.util.variable.VariableDescription;
import de.lanrovia.upcast.util.variable.VariableResolutionContext;
import de.lanrovia.upcast.util.variable.VariableResolutionDispatcher;

/**
 * <p>
 * This class is an implementation of {@link VariableResolver} that can read variables from the Java System Properties
 * (i.e. those that are either set as <i>-D[variable]=[value]</i> or as those that are built in).
 * </p>
 * 
 * <p>
 * Variables of the "javaproperty" realm are resolved against the Java system properties mechanism; the local name is the name of the
 * system property.
 * </p>
 * 
 *
 */
public class JAVAPROPERTYVariableResolver extends ModifierVariableResolver { //inherit from <code>ModifierVariableResolver</code> to be able to process #type modifiers

	/**
	 * <p>
	 * Resolve a variable of the javaproperty realm.
	 * </p>
	 */
	public VariableDescription resolve(final VariableResolutionDispatcher dispatcher, final VariableResolutionContext context, VariableDescription variable, final boolean doRecursion) {

		if (variable.getNamespaceName().equals("http://www.infinity-loop.de/namespace/upcast-realm/javaproperty")) {
			// System.getProperty throws IllegalArgumentException for an empty local name and
			// NullPointerException for a null one, and neither is caught here.
			final String propertyValue = System.getProperty(variable.getLocalName(), null);
			if (propertyValue == null) {
				// A missing property is reported as an error rather than resolved to an empty
				// value.
				variable.setErrorFlag("java system property '" + variable.getLocalName() + "' does not exist or is null");
			} else {
				variable.setResolvedValue(propertyValue);
			}
		}

		if (doRecursion == true) {
			// A property value that contains variable references is expanded as well when
			// recursion is requested.
			variable = resolveRecursively(dispatcher, context, variable);
		}

		return resolveModifier(variable);

	}

}

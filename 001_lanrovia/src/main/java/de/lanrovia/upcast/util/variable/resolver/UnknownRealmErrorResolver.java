package de.lanrovia.upcast.util.variable.resolver;

import de.lanrovia.upcast.util.variable.VariableDescription;
import de.lanrovia.upcast.util.variable.VariableResolutionContext;
import de.lanrovia.upcast.util.variable.VariableResolutionDispatcher;

/**
 * <p>
 * This is a last-resort resolver for unknown ${realm:variable} realms. It simply sets the error flag (as well as the {@code isResolved} flag) in the
 * {@link VariableDescription}), indicating that the default resolution chain did not "find" anything.
 * </p>
 * 
 * 
 */
public class UnknownRealmErrorResolver extends VariableResolver {

	/**
	 * <p>
	 * Sets the error flag in the passed <code>VariableDescription</code> object.
	 * </p>
	 */
	@Override
	public VariableDescription resolve(final VariableResolutionDispatcher expander, final VariableResolutionContext context, final VariableDescription variable, final boolean doRecursion) {

		// This resolver flags every variable that reaches it, whatever its namespace. It ignores
		// expander, context and doRecursion and applies no modifier, so it belongs at the end of a
		// chain.
		variable.setErrorFlag("no resolver found for realm " + variable.getNamespaceName());
		variable.setResolved(true); //needs to be "set" here in order for downstream resolution not to work against this passed value
		return variable;

	}

}

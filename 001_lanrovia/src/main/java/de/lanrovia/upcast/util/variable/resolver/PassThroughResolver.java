/*
 * Applies only resolveModifier to the descriptor; it ignores the namespace, dispatcher, context
 * and recursion flag, so no lookup takes place.
 */
package de.lanrovia.upcast.util.variable.resolver;

import de.lanrovia.upcast.util.variable.VariableDescription;
import de.lanrovia.upcast.util.variable.VariableResolutionDispatcher;
import de.lanrovia.upcast.util.variable.VariableResolutionContext;

/**
 * PassThroughResolver: leaves the descriptor as it is.
 */

public class PassThroughResolver extends ModifierVariableResolver {

	@Override
	public VariableDescription resolve(VariableResolutionDispatcher ve, VariableResolutionContext vrc, VariableDescription variableDescriptor, boolean resolveRecursively) {

		return resolveModifier(variableDescriptor);
	}

	/**
	 * The null dispatcher and context are never read by resolve, and the recursion flag goes
	 * unused.
	 */
	public VariableDescription resolveWith(VariableDescription variableDescriptor, boolean resolveRecursively) {

		return resolve(null, null, variableDescriptor, resolveRecursively);
	}
}

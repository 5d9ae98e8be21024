/*
 * Resolves map realm variables by looking up the descriptor's local name in the context's
 * parameter map. A key that maps to null is flagged exactly like an absent key. Recursion then
 * runs on request, and resolveModifier shapes whatever is returned, even after an error.
 */
package de.lanrovia.upcast.util.variable.resolver;

import de.lanrovia.upcast.util.variable.VariableDescription;
import de.lanrovia.upcast.util.variable.VariableResolutionDispatcher;
import de.lanrovia.upcast.util.variable.VariableResolutionContext;

public class MapResolver extends ModifierVariableResolver {

	@Override
	public VariableDescription resolve(VariableResolutionDispatcher ve, VariableResolutionContext vrc, VariableDescription variableDescriptor, boolean resolveRecursively) {

		if (variableDescriptor.getNamespaceName().equals("http://www.infinity-loop.de/namespace/upcast-realm/map")) {

			Object mapEntryByKey = null;

			mapEntryByKey = vrc.getParameters().get(variableDescriptor.getLocalName());

			if (mapEntryByKey == null) {
				variableDescriptor.setErrorFlag("source map does not contain a value for key '" + variableDescriptor.getLocalName() + "'");
			} else {
				variableDescriptor.setResolvedValue(mapEntryByKey);
			}
		}

		if (resolveRecursively) {
			variableDescriptor = resolveRecursively(ve, vrc, variableDescriptor);
		}

		return resolveModifier(variableDescriptor);
	}
}

/*
 * Resolves Java-property realm variables by reading the JVM system property named by the
 * descriptor's local name. A missing property sets an error flag and leaves the resolved value as
 * it was. Recursion runs when requested, and resolveModifier is applied to every returned
 * descriptor, flagged or not.
 */
package de.lanrovia.upcast.util.variable.resolver;

import de.lanrovia.upcast.util.variable.VariableDescription;
import de.lanrovia.upcast.util.variable.VariableResolutionDispatcher;
import de.lanrovia.upcast.util.variable.VariableResolutionContext;

public class JavaPropertyResolver extends ModifierVariableResolver {

	@Override
	public VariableDescription resolve(VariableResolutionDispatcher ve, VariableResolutionContext vrc, VariableDescription variableDescriptor, boolean resolveRecursively) {

		if (variableDescriptor.getNamespaceName().equals("http://www.infinity-loop.de/namespace/upcast-realm/javaproperty")) {
			String propertyValue = System.getProperty(variableDescriptor.getLocalName(), null);

			if (propertyValue == null) {
				variableDescriptor.setErrorFlag("java system property '" + variableDescriptor.getLocalName() + "' does not exist or is null");
			} else {
				variableDescriptor.setResolvedValue(propertyValue);
			}
		}

		if (resolveRecursively) {
			variableDescriptor = resolveRecursively(ve, vrc, variableDescriptor);
		}

		return resolveModifier(variableDescriptor);
	}
}

package de.lanrovia.upcast.util.variable.resolver;

import de.lanrovia.upcast.util.variable.VariableDescriptor;
import de.lanrovia.upcast.util.variable.VariableExpander;
import de.lanrovia.upcast.util.variable.VariableResolutionContext;

/**
 * Resolves the javaproperty realm from JVM system properties. Other namespaces only get the
 * optional expansion and finishing.
 */
public class JavaPropertyResolver extends ValueResolver {

	@Override
	public VariableDescriptor resolve(VariableExpander ve, VariableResolutionContext vrc, VariableDescriptor variableDescriptor, boolean resolveRecursively) {

		if (variableDescriptor.getNamespaceName().equals("http://www.infinity-loop.de/namespace/upcast-realm/javaproperty")) {
			String propertyValue = System.getProperty(variableDescriptor.getLocalName(), null);

			// A missing property sets the error flag and leaves the resolved value as it was.
			if (propertyValue == null) {
				variableDescriptor.setErrorFlag("java system property '" + variableDescriptor.getLocalName() + "' does not exist or is null");
			} else {
				variableDescriptor.setResolvedValue(propertyValue);
			}
		}

		if (resolveRecursively) {
			variableDescriptor = expandValue(ve, vrc, variableDescriptor);
		}

		return finishResolution(variableDescriptor);
	}
}

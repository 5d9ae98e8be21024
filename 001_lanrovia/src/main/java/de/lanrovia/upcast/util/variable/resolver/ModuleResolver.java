/*
 * Resolves module realm variables by asking the context's module for the parameter named by the
 * local name, with null as the default. A missing module and a null result both set an error flag
 * rather than a value. Recursion and resolveModifier then run as in the other realm resolvers.
 */
package de.lanrovia.upcast.util.variable.resolver;

import de.lanrovia.upcast.util.variable.VariableDescription;
import de.lanrovia.upcast.util.variable.VariableResolutionDispatcher;
import de.lanrovia.upcast.util.variable.VariableResolutionContext;

public class ModuleResolver extends ModifierVariableResolver {

	@Override
	public VariableDescription resolve(VariableResolutionDispatcher ve, VariableResolutionContext vrc, VariableDescription variableDescriptor, boolean resolveRecursively) {

		if (variableDescriptor.getNamespaceName().equals("http://www.infinity-loop.de/namespace/upcast-realm/module")) {

			Object resolvedValue = null;

			if (vrc.getModule() != null) {
				resolvedValue = vrc.getModule().getParameterObjectResolve(variableDescriptor.getLocalName(), null);

				if (resolvedValue == null) {
					// For a local name foo the message reads unknown variable in '<namespace>'
					// realm: foo.
					variableDescriptor.setErrorFlag("unknown variable in '" + variableDescriptor.getNamespaceName() + "' realm: " + variableDescriptor.getLocalName());
				} else {
					variableDescriptor.setResolvedValue(resolvedValue);
				}
			} else {
				variableDescriptor.setErrorFlag("no module context available");
			}
		}

		if (resolveRecursively) {
			variableDescriptor = resolveRecursively(ve, vrc, variableDescriptor);
		}

		return resolveModifier(variableDescriptor);
	}
}

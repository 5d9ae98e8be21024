/*
 * Resolves pipeline realm variables through the context's pipeline, using the local name as the
 * variable name and null as the default. A missing pipeline or a null variable sets an error flag
 * instead of a value. Recursion and resolveModifier follow as in the other realm resolvers.
 */
package de.lanrovia.upcast.util.variable.resolver;

import de.lanrovia.upcast.util.variable.VariableDescription;
import de.lanrovia.upcast.util.variable.VariableResolutionDispatcher;
import de.lanrovia.upcast.util.variable.VariableResolutionContext;

public class PipelineResolver extends ModifierVariableResolver {

	@Override
	public VariableDescription resolve(VariableResolutionDispatcher ve, VariableResolutionContext vrc, VariableDescription variableDescriptor, boolean resolveRecursively) {

		if (variableDescriptor.getNamespaceName().equals("http://www.infinity-loop.de/namespace/upcast-realm/pipeline")) {

			if (vrc.getPipeline() != null) {

				Object variableValue = vrc.getPipeline().getPipelineVariable(variableDescriptor.getLocalName(), null);

				if (variableValue == null) {
					// For a local name foo the message reads unknown variable 'foo' in realm
					// '<namespace>'.
					variableDescriptor.setErrorFlag("unknown variable '" + variableDescriptor.getLocalName() + "' in realm '" + variableDescriptor.getNamespaceName() + "'");
				} else {
					variableDescriptor.setResolvedValue(variableValue);
				}
			} else {
				variableDescriptor.setErrorFlag("no pipeline context available");
			}
		}

		if (resolveRecursively) {
			variableDescriptor = resolveRecursively(ve, vrc, variableDescriptor);
		}

		return resolveModifier(variableDescriptor);
	}
}

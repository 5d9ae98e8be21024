package de.lanrovia.upcast.util.variable.resolver;

import de.lanrovia.upcast.util.variable.VariableDescriptor;
import de.lanrovia.upcast.util.variable.VariableExpander;
import de.lanrovia.upcast.util.variable.VariableResolutionContext;

/**
 * PassThroughResolver: leaves the descriptor as it is.
 */

public class PassThroughResolver extends ValueResolver {

	@Override
	public VariableDescriptor resolve(VariableExpander ve, VariableResolutionContext vrc, VariableDescriptor variableDescriptor, boolean resolveRecursively) {

		// ve, vrc and resolveRecursively are ignored, so no expansion happens here.
		return finishResolution(variableDescriptor);
	}

	public VariableDescriptor resolveWith(VariableDescriptor variableDescriptor, boolean resolveRecursively) {

		// Passing null contexts works because resolve reads neither of them.
		return resolve(null, null, variableDescriptor, resolveRecursively);
	}
}

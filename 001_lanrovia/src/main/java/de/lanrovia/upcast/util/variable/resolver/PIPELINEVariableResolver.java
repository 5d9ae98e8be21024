package de.lanrovia.upcast.util.variable.resolver;

import de.lanrovia.upcast.util.variable.VariableDescription;
import de.lanrovia.upcast.util.variable.VariableResolutionContext;
import de.lanrovia.upcast.util.variable.VariableResolutionDispatcher;

/**
 * <p>
 * This class implements support for resolving pipeline variables of the "pipeline" realm from the converter passed via the
 * {@link VariableResolutionContext}.
 * </p>
 * 
 * 
 */
public class PIPELINEVariableResolver extends ModifierVariableResolver {

	/**
	 * <p>
	 * Resolves a <code>VariableDescription</code> object and returns the modified instance. Sets the error flag if the converter returns a
	 * <code>null</code> pointer.
	 * </p>
	 */
	@Override
	public VariableDescription resolve(final VariableResolutionDispatcher dispatcher, final VariableResolutionContext context, VariableDescription variable, final boolean doRecursion) {

		if (variable.getNamespaceName().equals("http://www.infinity-loop.de/namespace/upcast-realm/pipeline")) {
			// A converter is required only for pipeline-realm variables; variables of other realms
			// pass through without it.
			if (context.getPipeline() != null) {
				// The lookup returns null when the name is absent.
				Object pipelineVariable = context.getPipeline().getPipelineVariable(variable.getLocalName(), null); //a null value as the default value means 'return null if not found'
				if (pipelineVariable == null) {
					// An absent pipeline variable is reported as an error rather than stored as
					// null.
					variable.setErrorFlag("unknown variable '" + variable.getLocalName() + "' in realm '" + variable.getNamespaceName() + "'");
				} else {
					variable.setResolvedValue(pipelineVariable);
				}
			} else {
				variable.setErrorFlag("no pipeline context available");
			}
		}

		if (doRecursion == true) {
			variable = resolveRecursively(dispatcher, context, variable);
		}

		// Modifiers run after recursion, so they apply to the expanded value.
		return resolveModifier(variable);

	}

}

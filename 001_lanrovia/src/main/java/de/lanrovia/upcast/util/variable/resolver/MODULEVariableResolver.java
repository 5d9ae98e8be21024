/*
 * Resolves module-realm variables by looking up the local name among the parameters of the
 * context's module. It then optionally expands nested variables in the value and applies any
 * #modifier through the inherited resolveModifier.
 */
package de.lanrovia.upcast.util.variable.resolver;

import de.lanrovia.upcast.util.variable.VariableDescription;
import de.lanrovia.upcast.util.variable.VariableResolutionContext;
import de.lanrovia.upcast.util.variable.VariableResolutionDispatcher;

/**
 * <p>
 * This class implements a sub-resolver for variables of the module realm,
 * resolved against the parameters of the module in the resolution context.
 * </p>
 *
 *
 */
public class MODULEVariableResolver extends ModifierVariableResolver {

	@Override
	public VariableDescription resolve(final VariableResolutionDispatcher dispatcher, final VariableResolutionContext context, VariableDescription variable, final boolean doRecursion) {

		if (variable.getNamespaceName().equals("http://www.infinity-loop.de/namespace/upcast-realm/module")) {
			if (context.getModule() != null) {
				// A null default makes an absent parameter come back as null, which is reported as
				// an unknown variable.
				final Object value = context.getModule().getParameterObjectResolve(variable.getLocalName(), null);
				if (value == null) {
					variable.setErrorFlag("unknown variable in '" + variable.getNamespaceName() + "' realm: " + variable.getLocalName());
				} else {
					variable.setResolvedValue(value);
				}
			} else {
				variable.setErrorFlag("no module context available");
			}
		}

		// This runs for every realm, not just module; resolveRecursively skips null or
		// error-flagged values, so a failed lookup is returned unexpanded.
		if (doRecursion == true) {
			variable = resolveRecursively(dispatcher, context, variable);
		}

		return resolveModifier(variable);

	}

}

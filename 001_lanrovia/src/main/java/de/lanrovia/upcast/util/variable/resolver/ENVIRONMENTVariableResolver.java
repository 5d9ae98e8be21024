package de.lanrovia.upcast.util.variable.resolver;

import de.lanrovia.upcast.util.variable.VariableDescription;
import de.lanrovia.upcast.util.variable.VariableResolutionContext;
import de.lanrovia.upcast.util.variable.VariableResolutionDispatcher;

/**
 * <p>
 * This class implements support for "environment realm" variables.
 * </p>
 * 
 * <p>
 * The local name is used as a key into the environment values of the converter in the resolution context. This class replaces
 * dashes by dots in the key and prepends the string <i>de.lanrovia.upcast.</i> before looking up the value.
 * </p>
 * 
 * <p>
 * {@link ENVIRONMENTVariableResolver} inherits from {@link ModifierVariableResolver} to support <i>#type</i> looks requested by the user.
 * </p>
 * 
 * 
 */
public class ENVIRONMENTVariableResolver extends ModifierVariableResolver {

	@Override
	public VariableDescription resolve(final VariableResolutionDispatcher dispatcher, final VariableResolutionContext context, VariableDescription variable, final boolean doRecursion) {

		if (variable.getNamespaceName().equals("http://www.infinity-loop.de/namespace/upcast-realm/environment")) {
			if (context.getPipeline() != null) {
				// Every dash becomes a dot and the fixed prefix is prepended; for example, local
				// name "temp-dir" is looked up as "de.lanrovia.upcast.temp.dir". A null lookup
				// result is stored as the value without setting the error flag.
				variable.setResolvedValue(context.getPipeline().getEnvironmentValue("de.lanrovia.upcast." + variable.getLocalName().replace('-', '.')));
			} else {
				variable.setErrorFlag("no pipeline context available to resolve \"environment:\" realm against");
			}
		}

		if (doRecursion == true) {
			variable = resolveRecursively(dispatcher, context, variable);
		}

		// Modifiers run after recursion, so they see the expanded value.
		return resolveModifier(variable);

	}

}

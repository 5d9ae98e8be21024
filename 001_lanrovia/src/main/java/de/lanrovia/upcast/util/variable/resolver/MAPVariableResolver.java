package de.lanrovia.upcast.util.variable.resolver;

import de.lanrovia.upcast.util.variable.VariableDescription;
import de.lanrovia.upcast.util.variable.VariableResolutionContext;
import de.lanrovia.upcast.util.variable.VariableResolutionDispatcher;

/**
 * <p>
 * This class implements support for "map realm" variables.
 * </p>
 * 
 * <p>
 * The local name is used as a key into the map of the resolution context. If it does not relate to a key in the map, the resolver sets
 * the error flag on the {@link VariableDescription} parameter passed to <code>resolve()</code>.
 * </p>
 * 
 * <p>
 * {@link MAPVariableResolver} inherits from {@link ModifierVariableResolver} to support <i>#type</i> looks requested by the user.
 * </p>
 * 
 * 
 */
public class MAPVariableResolver extends ModifierVariableResolver {

	@Override
	public VariableDescription resolve(final VariableResolutionDispatcher dispatcher, final VariableResolutionContext context, VariableDescription variable, final boolean doRecursion) {

		if (variable.getNamespaceName().equals("http://www.infinity-loop.de/namespace/upcast-realm/map")) {
			// The context map must be non-null. A missing key and a key mapped to null both set
			// the error flag.
			final Object value = context.getParameters().get(variable.getLocalName());
			if (value == null) {
				variable.setErrorFlag("source map does not contain a value for key '" + variable.getLocalName() + "'");
			} else {
				// The value is stored as the original object; only modifiers or recursion may turn
				// it into a String.
				variable.setResolvedValue(value);
			}
		}

		if (doRecursion == true) {
			variable = resolveRecursively(dispatcher, context, variable);
		}

		return resolveModifier(variable);

	}

}

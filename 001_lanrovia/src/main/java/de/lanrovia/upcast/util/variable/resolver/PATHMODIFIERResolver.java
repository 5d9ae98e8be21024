package de.lanrovia.upcast.util.variable.resolver;

import de.lanrovia.upcast.util.variable.VariableDescription;
import de.lanrovia.upcast.util.variable.VariableResolutionContext;
import de.lanrovia.upcast.util.variable.VariableResolutionDispatcher;

/**
 * <p>
 * This class is a pass-through resolver that just processes the passed <code>VariableDescription</code> object for any <i>#modifier</i> production
 * variable.
 * </p>
 *
 *
 */
public class PATHMODIFIERResolver extends ModifierVariableResolver {

	/**
	 * <p>
	 * Just processes variable descriptor.
	 * </p>
	 */
	@Override
	public VariableDescription resolve(final VariableResolutionDispatcher dispatcher, final VariableResolutionContext context, VariableDescription variable, final boolean doRecursion) {
		// Dispatcher, context and doRecursion are never used here, so no nested expansion happens;
		// only the modifier is applied.
		return resolveModifier(variable);
	}

	public VariableDescription resolve(final VariableDescription variable, final boolean doRecursion) {
		// The null dispatcher and context are harmless, because the method above never touches
		// them.
		return this.resolve(null, null, variable, doRecursion);
	}

}

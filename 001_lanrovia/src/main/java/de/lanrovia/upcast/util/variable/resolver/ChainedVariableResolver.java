package de.lanrovia.upcast.util.variable.resolver;

import de.lanrovia.upcast.util.variable.VariableDescription;
import de.lanrovia.upcast.util.variable.VariableResolutionContext;
import de.lanrovia.upcast.util.variable.VariableResolutionDispatcher;

/**
 * <p>
 * This class implements a {@link VariableResolver} that can be <i>chained</i> to one or more other <code>VariableResolver</code>s. The first
 * <code>VariableResolver</code> that actually "resolves" the variable (or flags an error) terminates the resolution process even if there are other downstream
 * resolvers as well.
 * </p>
 */
public class ChainedVariableResolver extends VariableResolver {

	//properties
	private VariableResolver[] chain = null;

	/**
	 * The array is stored as passed, not copied. A null or empty array makes resolve return the
	 * variable untouched.
	 */
	public ChainedVariableResolver(final VariableResolver[] chain) {
		this.chain = chain;
	}

	/**
	 * <p>
	 * This method calles <code>resolve()</code> on all underlying <code>VariableResolver</code> objects in the order passed to the constructor.
	 *
	 *
	 */
	public VariableDescription resolve(final VariableResolutionDispatcher dispatcher, final VariableResolutionContext context, VariableDescription variable, final boolean doRecursion) {

		if(chain != null){
			for (int i = 0; i < chain.length; i++) {
				//run variable through resolver chain
				variable = chain[i].resolve(dispatcher, context, variable, doRecursion);
				// The chain stops at the first resolver that marks the variable resolved or flags
				// an error, so later resolvers never see it. If none does, the variable comes back
				// as the last resolver left it.
				if (variable.isResolved() || variable.getErrorFlag()) {
					return variable;
				}
			}
		}

		return variable;

	}

}

package de.lanrovia.upcast.util.variable.resolver;

import de.lanrovia.upcast.util.variable.VariableDescription;
import de.lanrovia.upcast.util.variable.VariableResolutionContext;
import de.lanrovia.upcast.util.variable.VariableResolutionDispatcher;

/**
 * <p>
 * {@code DefaultVariableResolver } is the <i>default</i> implementation of {@link VariableResolver} for variable
 * resolution processing. This class contains an internal {@link ChainedVariableResolver} that resolves variable descriptors in the following order:
 * </p>
 *
 * <ol>
 * <li>{@link INCLUDEVariableResolver}</li>
 * <li>{@link JAVAPROPERTYVariableResolver}</li>
 * <li>{@link APPLICATIONVariableResolver}</li>
 * <li>{@link ENVIRONMENTVariableResolver}</li>
 * <li>{@link PIPELINEVariableResolver}</li>
 * <li>{@link MODULEVariableResolver}</li>
 * <li>{@link MAPVariableResolver}</li>
 * <li>{@link ErrorVariableResolver} (if all above resolvers fail to resolve the passed descriptor)</li>
 * </ol>
 *
 *
 */
public class DefaultVariableResolver extends VariableResolver {

	/**
	 * <p>
	 * Create a new instance of class {@code DefaultVariableResolver}.
	 * </p>
	 */
	public DefaultVariableResolver() {
	}

	/**
	 * <p>
	 * Resolves variables in a sequential order. See the {@link de.lanrovia.upcast.util.variable.resolver.DefaultVariableResolver class description} for details
	 * on this variable resolution algorithm.
	 */
	@Override
	public VariableDescription resolve(final VariableResolutionDispatcher dispatcher, final VariableResolutionContext context, VariableDescription variable, final boolean doRecursion) {

		// Order sets precedence, because the first resolver that resolves or flags the variable
		// ends the chain. ErrorVariableResolver flags everything that reaches it, so it must stay
		// last; a resolver placed after it would never run. The array and all resolvers are built
		// anew on every call.
		VariableResolver[] chain = new VariableResolver[] {
				new INCLUDEVariableResolver(),                  //include another file here
				new JAVAPROPERTYVariableResolver(),             //process 'javaproperty' realm
				new APPLICATIONVariableResolver(),              //resolve application context parameters
				new ENVIRONMENTVariableResolver(),              //resolve environment variables
				new PIPELINEVariableResolver(),                 //resolve pipeline parameters here
				new MODULEVariableResolver(),                   //resolve module parameters here
				new MAPVariableResolver(),                      //resolve source map entries here
				new ErrorVariableResolver()                     //set error if everything else fails
		};

		//chain resolver objects
		ChainedVariableResolver resolver = new ChainedVariableResolver(chain);

		// A variable that no earlier resolver claims leaves here with both the error flag and the
		// resolved flag set.
		return resolver.resolve(dispatcher, context, variable, doRecursion);

	}

}

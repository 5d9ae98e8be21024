/*
 * Resolves a variable by running it through a fixed sequence of realm resolvers. The sequence is
 * built anew on each call and handed to a VariableResolverChain, which returns as soon as one
 * resolver marks the variable resolved or flags an error.
 */
package de.lanrovia.upcast.util.variable.resolver;

import de.lanrovia.upcast.util.variable.VariableDescription;
import de.lanrovia.upcast.util.variable.VariableResolutionContext;
import de.lanrovia.upcast.util.variable.VariableResolutionDispatcher;

/**
 * <p>
 * This class uses a chain of variable resolvers to resolve a given variable description.
 * </p>
 * 
 * 
 */
public class DefaultChainVariableResolver extends VariableResolver {

	@Override
	public VariableDescription resolve(final VariableResolutionDispatcher expander, final VariableResolutionContext context, final VariableDescription variable, final boolean doRecursion) {

		// Order matters: UnknownRealmErrorResolver must stay last, because it flags an error for
		// any variable still unresolved when reached.
		VariableResolver[] chain = new VariableResolver[] {
				new IncludeResolver(), 
				new JavaPropertyResolver(),
				new ApplicationRealmVariableResolver(),
				new EnvironmentRealmVariableResolver(), 
				new PipelineResolver(), 
				new ModuleResolver(), 
				new MapResolver(),
				new UnknownRealmErrorResolver()
		};

		//chain resolver objects
		VariableResolverChain resolver = new VariableResolverChain(chain);

		return resolver.resolve(expander, context, variable, doRecursion);

	}

}

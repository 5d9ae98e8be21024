/*
 * Chooses the resolver for the descriptor's namespace and runs it in a chain ahead of an
 * UnknownRealmErrorResolver. A fresh resolver and chain are built on each call, so no state
 * carries over between calls.
 */
package de.lanrovia.upcast.util.variable.resolver;

import de.lanrovia.upcast.util.variable.VariableDescription;
import de.lanrovia.upcast.util.variable.VariableResolutionDispatcher;
import de.lanrovia.upcast.util.variable.VariableResolutionContext;

/**
 * RealmResolver
 */

public class RealmResolver extends VariableResolver {

	@Override
	public VariableDescription resolve(VariableResolutionDispatcher ve, VariableResolutionContext vrc, VariableDescription variableDescriptor, boolean resolveRecursively) {

		VariableResolver realInternalResolver = null;

		// A string switch throws NullPointerException on a null value, so every descriptor must
		// carry a namespace.
		switch (variableDescriptor.getNamespaceName()) {

		case "http://www.infinity-loop.de/namespace/upcast-realm/application":
			realInternalResolver = new ApplicationRealmVariableResolver();
			break;
		case "http://www.infinity-loop.de/namespace/upcast-realm/include":
			realInternalResolver = new IncludeResolver();
			break;
		case "http://www.infinity-loop.de/namespace/upcast-realm/javaproperty":
			realInternalResolver = new JavaPropertyResolver();
			break;
		case "http://www.infinity-loop.de/namespace/upcast-realm/environment":
			realInternalResolver = new EnvironmentRealmVariableResolver();
			break;
		case "http://www.infinity-loop.de/namespace/upcast-realm/pipeline":
			realInternalResolver = new PipelineResolver();
			break;
		case "http://www.infinity-loop.de/namespace/upcast-realm/map":
			realInternalResolver = new MapResolver();
			break;
		case "http://www.infinity-loop.de/namespace/upcast-realm/module":
			realInternalResolver = new ModuleResolver();
			break;
		default:
			// MapResolver only acts on the map namespace. For an unmatched realm it therefore
			// leaves the value unresolved and runs only recursion and resolveModifier.
			realInternalResolver = new MapResolver(); // any other realm falls
														// back to the map
														// resolver

		}

		// The realm resolver comes first and UnknownRealmErrorResolver second, and both receive
		// the same dispatcher, context and recursion flag.
		VariableResolverChain vrcr = new VariableResolverChain(new VariableResolver[] { realInternalResolver, new UnknownRealmErrorResolver() });

		return vrcr.resolve(ve, vrc, variableDescriptor, resolveRecursively);
	}
}

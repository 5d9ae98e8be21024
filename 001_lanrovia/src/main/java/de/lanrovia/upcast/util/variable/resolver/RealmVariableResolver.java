package de.lanrovia.upcast.util.variable.resolver;

import de.lanrovia.upcast.util.variable.VariableDescription;
import de.lanrovia.upcast.util.variable.VariableResolutionContext;
import de.lanrovia.upcast.util.variable.VariableResolutionDispatcher;

/**
 * <p>
 * This class is a <code>VariableResolver</code> that automatically selects the proper resolution implementation depending on the namespace URI
 * of the variable. Unknown namespaces are resolved against the map realm.
 * </p>
 * 
 * 
 */
public class RealmVariableResolver extends VariableResolver {

	@Override
	public VariableDescription resolve(final VariableResolutionDispatcher dispatcher, final VariableResolutionContext context, final VariableDescription variable, final boolean doRecursion) {

		VariableResolver[] chain;

		// Switching on a String throws NullPointerException if the namespace is null. Each chain
		// pairs one realm resolver with the error resolver, so anything the realm resolver leaves
		// unresolved and unflagged ends up flagged.
		switch (variable.getNamespaceName()) {
			case "http://www.infinity-loop.de/namespace/upcast-realm/include":
				chain = new VariableResolver[] {
						new INCLUDEVariableResolver(),
						new ErrorVariableResolver()
				}; // include another file here
				break;
			case "http://www.infinity-loop.de/namespace/upcast-realm/javaproperty":
				chain = new VariableResolver[] {
						new JAVAPROPERTYVariableResolver(),
						new ErrorVariableResolver()
				}; // process 'javaproperty' realm
				break;
			case "http://www.infinity-loop.de/namespace/upcast-realm/application":
				chain = new VariableResolver[] {
						new APPLICATIONVariableResolver(),
						new ErrorVariableResolver()
				}; // resolve application context parameters
				break;
			case "http://www.infinity-loop.de/namespace/upcast-realm/environment":
				chain = new VariableResolver[] {
						new ENVIRONMENTVariableResolver(),
						new ErrorVariableResolver()
				}; // resolve environment variables
				break;
			case "http://www.infinity-loop.de/namespace/upcast-realm/pipeline":
				chain = new VariableResolver[] {
						new PIPELINEVariableResolver(),
						new ErrorVariableResolver()
				}; // resolve pipeline parameters here.
				break;
			case "http://www.infinity-loop.de/namespace/upcast-realm/module":
				chain = new VariableResolver[] {
						new MODULEVariableResolver(),
						new ErrorVariableResolver()
				}; // resolve module realm here
				break;
			case "http://www.infinity-loop.de/namespace/upcast-realm/map":
			// Every other namespace also gets the map chain. MAPVariableResolver acts only on the
			// map URI, so such a variable reaches ErrorVariableResolver and is flagged with its
			// realm name.
			default:
				chain = new VariableResolver[] {
						new MAPVariableResolver(),
						new ErrorVariableResolver()
				}; // resolve source map entries here
				break;
		}

		//chain resolver objects and run variable through resolver chain
		ChainedVariableResolver r = new ChainedVariableResolver(chain);
		// A new chain and new resolvers are built on every call.
		return r.resolve(dispatcher, context, variable, doRecursion);

	}

}

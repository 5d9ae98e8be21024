package de.lanrovia.upcast.util.variable.resolver;

import de.lanrovia.upcast.util.variable.VariableDescription;
import de.lanrovia.upcast.util.variable.VariableResolutionContext;
import de.lanrovia.upcast.util.variable.VariableResolutionDispatcher;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.sys.HostProperties;

/**
 * <p>
 * This pattern implements {@link VariableResolver} and can be used to resolve variables of the "application" realm.
 * </p>
 * 
 * <p>
 * The local name refers to one of the following system-defined variables:
 * </p>
 * 
 * <ul>
 * <li><code>SupportFolder</code>: the platform support folder of this application</li>
 * <li><code>Logfile</code>: the filename and path of the application logfile</li>
 * <li><code>BundledResources</code>: the installation-level directory for bundled resources</li>
 * </ul>
 * 
 * 
 */
public class ApplicationRealmVariableResolver extends ModifierVariableResolver {

	@Override
	public VariableDescription resolve(final VariableResolutionDispatcher expander, final VariableResolutionContext context, VariableDescription variable, final boolean doRecursion) {

		// The split literal concatenates to the same application realm URI that
		// APPLICATIONVariableResolver compares against. Other namespaces pass through untouched.
		if (variable.getNamespaceName().equals("http:/" + "/www.infinity-loop.de/namespace/upcast-realm/application")) {
			// Every name needs an application in the context, even the two directories read from
			// HostProperties.
			if (context.getApplication() != null) {
				// Local names match case-sensitively, and any other name sets the error flag.
				if (variable.getLocalName().equals("SupportFolder")) {
					variable.setResolvedValue(new DiskFile(HostProperties.getAppSupportDir()).toURLStringNoTrailingSeparator());
				} else if (variable.getLocalName().equals("Logfile")) {
					// Logfile keeps the plain URL form, while both directories drop their trailing
					// separator.
					variable.setResolvedValue(new DiskFile(context.getApplication().getPath(26)).toURLString());
				} else if (variable.getLocalName().equals("BundledResources")) {
					variable.setResolvedValue(new DiskFile(HostProperties.getAppBundledResourcesDir()).toURLStringNoTrailingSeparator());
				} else {
					variable.setErrorFlag("unknown variable in '" + variable.getNamespaceName() + "' realm: " + variable.getLocalName());
				}
			} else {
				variable.setErrorFlag("no application context available");
			}
		}

		if (doRecursion == true) {
			variable = resolveRecursively(expander, context, variable);
		}

		// resolveModifier is called after recursion, so it receives the expanded value.
		return resolveModifier(variable);

	}

}

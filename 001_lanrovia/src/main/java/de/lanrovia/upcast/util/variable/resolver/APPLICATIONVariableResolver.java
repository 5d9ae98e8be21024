package de.lanrovia.upcast.util.variable.resolver;

import de.lanrovia.upcast.util.variable.VariableDescription;
import de.lanrovia.upcast.util.variable.VariableResolutionContext;
import de.lanrovia.upcast.util.variable.VariableResolutionDispatcher;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.sys.HostProperties;

/**
 * <p>
 * This pattern implements {@link VariableResolver} and can be used
 * to resolve variables of the "application" realm.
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
public class APPLICATIONVariableResolver extends ModifierVariableResolver { //inherit from <code>ModifierVariableResolver</code> to be able to process #type modifiers

    /**
     * resolve a variable of the application realm
     */
    public VariableDescription resolve(VariableResolutionDispatcher dispatcher, VariableResolutionContext context, VariableDescription variable, boolean doRecursion) {

        // Only the application realm URI is handled here. Variables of any other namespace pass
        // through unchanged to recursion and modifier processing, so this resolver can sit
        // anywhere in a chain.
        if (variable.getNamespaceName().equals("http://www.infinity-loop.de/namespace/upcast-realm/application")) {
            // Every name here needs an application in the context. That includes SupportFolder and
            // BundledResources, even though both are read from HostProperties rather than from the
            // application.
            if (context.getApplication() != null) {
                // Local names match case-sensitively, so "supportfolder" is reported as an unknown
                // variable.
                if (variable.getLocalName().equals("SupportFolder")) {
                    // SupportFolder and BundledResources drop the trailing separator, while
                    // Logfile keeps the plain URL form.
                    variable.setResolvedValue(new DiskFile(HostProperties.getAppSupportDir()).toURLStringNoTrailingSeparator());
                } else if (variable.getLocalName().equals("Logfile")) {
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
            variable = resolveRecursively(dispatcher, context, variable);
        }

        // Modifiers run after recursion, so they apply to the fully expanded value.
        return resolveModifier(variable);

    }

}

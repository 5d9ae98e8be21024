/*
 * Resolves references in the "application" or "app" realm to three fixed locations: the host's
 * application support folder, a log file path obtained from the application object, and the
 * bundled resources folder. Any other name, or a context without an application, records an error
 * instead. Whatever the realm, the reference then goes through value expansion and the modifier
 * step, and both leave it alone when no value was set.
 */
package de.lanrovia.upcast.c.c.resolve;

import de.lanrovia.upcast.catalog.ResolverContext;
import de.lanrovia.upcast.catalog.VariableResolver;
import de.lanrovia.upcast.catalog.VariableReference;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.sys.HostProperties;

public class ApplicationResolver extends ModifierResolver {
    public ApplicationResolver() {
    }

    @Override
    public VariableReference resolve(final VariableResolver vr, final ResolverContext rc, final VariableReference ref) {
        if (ref.getRealm().equals("application") || ref.getRealm().equals("app")) {
            if (rc.getApplication() != null) {
                if (ref.getName().equals("SupportFolder")) {
                    ref.setValue(new DiskFile(HostProperties.getAppSupportDir()).toURLStringNoTrailingSeparator());
                }
                else if (ref.getName().equals("Logfile")) {
                    // The log file uses toURLString, while the two folders above and below use the
                    // NoTrailingSeparator form.
                    ref.setValue(new DiskFile(rc.getApplication().getPath(26)).toURLString());
                }
                else if (ref.getName().equals("BundledResources")) {
                    ref.setValue(new DiskFile(HostProperties.getAppBundledResourcesDir()).toURLStringNoTrailingSeparator());
                }
                else {
                    ref.setError("unknown variable in '" + ref.getRealm() + "' realm: " + ref.getName());
                }
            }
            else {
                ref.setError("no application context available");
            }
        }
        return applyModifier(expandValue(vr, rc, ref));
    }
}

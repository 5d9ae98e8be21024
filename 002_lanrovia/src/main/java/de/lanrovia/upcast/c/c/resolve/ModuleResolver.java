/*
 * Resolves "module" or "local" references from the current module's parameters through
 * getParameterObjectResolve, passing null as the default so an absent parameter becomes an error.
 * A context without a module is also an error. Found values are expanded, then passed through the
 * modifier step.
 */
package de.lanrovia.upcast.c.c.resolve;

import de.lanrovia.upcast.catalog.ResolverContext;
import de.lanrovia.upcast.catalog.VariableResolver;
import de.lanrovia.upcast.catalog.VariableReference;

public class ModuleResolver extends ModifierResolver {
    public ModuleResolver() {
    }

    @Override
    public VariableReference resolve(final VariableResolver vr, final ResolverContext rc, final VariableReference ref) {
        if (ref.getRealm().equals("module") || ref.getRealm().equals("local")) {
            if (rc.getModule() != null) {
                Object paramValue = rc.getModule().getParameterObjectResolve(ref.getName(), null);
                if (paramValue == null) {
                    ref.setError("unknown variable in '" + ref.getRealm() + "' realm: " + ref.getName());
                }
                else {
                    ref.setValue(paramValue);
                }
            }
            else {
                ref.setError("no module context available");
            }
        }
        return applyModifier(expandValue(vr, rc, ref));
    }
}

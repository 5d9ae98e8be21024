package de.lanrovia.upcast.c.c.resolve;

import de.lanrovia.upcast.catalog.ResolverContext;
import de.lanrovia.upcast.catalog.VariableResolver;
import de.lanrovia.upcast.catalog.VariableReference;

public class EnvironmentResolver extends ModifierResolver {
    public EnvironmentResolver() {
    }

    @Override
    public VariableReference resolve(final VariableResolver vr, final ResolverContext rc, final VariableReference ref) {
        if (ref.getRealm().equals("environment") || ref.getRealm().equals("env")) {
            if (rc.getPipeline() != null) {
                // "${env:log-level}" looks up "de.lanrovia.upcast.log.level". A null result
                // still marks the reference resolved without an error, so expand writes it back
                // with no message.
                ref.setValue(rc.getPipeline().resolveSystemVariable("de.lanrovia.upcast." + ref.getName().replace('-', '.')));
            }
            else {
                ref.setError("no pipeline context available to resolve \"environment:\" realm against");
            }
        }
        return applyModifier(expandValue(vr, rc, ref));
    }
}

/*
 * Resolves references in the four realm names "workflow", "wf", "pipeline" and "pl" from the
 * current pipeline's variables, passing null as the default so an absent variable becomes an
 * error. A context without a pipeline is also an error. Found values are expanded, then modified,
 * as in the other realm resolvers.
 */
package de.lanrovia.upcast.c.c.resolve;

import de.lanrovia.upcast.catalog.ResolverContext;
import de.lanrovia.upcast.catalog.VariableResolver;
import de.lanrovia.upcast.catalog.VariableReference;

public class PipelineResolver extends ModifierResolver {
    public PipelineResolver() {
    }

    @Override
    public VariableReference resolve(final VariableResolver vr, final ResolverContext rc, final VariableReference ref) {
        if (ref.getRealm().equals("workflow") || ref.getRealm().equals("wf") || ref.getRealm().equals("pipeline") || ref.getRealm().equals("pl")) {
            if (rc.getPipeline() != null) {
                Object paramValue = rc.getPipeline().getPipelineVariable(ref.getName(), null);
                if (paramValue == null) {
                    ref.setError("unknown variable '"  + ref.getName() + "' in realm '" + ref.getRealm() + "'");
                }
                else {
                    ref.setValue(paramValue);
                }
            }
            else {
                ref.setError("no pipeline context available");
            }
        }
        return applyModifier(expandValue(vr, rc, ref));
    }
}

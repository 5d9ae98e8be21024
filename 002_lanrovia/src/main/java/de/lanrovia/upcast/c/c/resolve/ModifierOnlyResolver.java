/*
 * Applies only the modifier of a reference to the value it already holds, with no lookup or
 * expansion, which is why resolveValue can pass null for the variable resolver and the context.
 */
package de.lanrovia.upcast.c.c.resolve;

import de.lanrovia.upcast.catalog.ResolverContext;
import de.lanrovia.upcast.catalog.VariableResolver;
import de.lanrovia.upcast.catalog.VariableReference;

public class ModifierOnlyResolver extends ModifierResolver {
    public ModifierOnlyResolver() {
    }

    @Override
    public VariableReference resolve(final VariableResolver vr, final ResolverContext rc, final VariableReference ref) {
        return applyModifier(ref);
    }

    public VariableReference resolveValue(final VariableReference ref) {
        return resolve(null, null, ref);
    }
}

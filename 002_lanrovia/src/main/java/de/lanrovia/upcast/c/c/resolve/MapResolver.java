/*
 * Resolves references from the context's parameter map, both for the "map" realm and for
 * references with no realm, because "${foo}" parses to an empty realm. A missing or null entry is
 * an error; found values are expanded, then modified.
 */
package de.lanrovia.upcast.c.c.resolve;

import de.lanrovia.upcast.catalog.ResolverContext;
import de.lanrovia.upcast.catalog.VariableResolver;
import de.lanrovia.upcast.catalog.VariableReference;

public class MapResolver extends ModifierResolver {
    public MapResolver() {
    }

    @Override
    public VariableReference resolve(final VariableResolver vr, final ResolverContext rc, final VariableReference ref) {
        if (ref.getRealm().equals("map") || ref.getRealm().equals("")) {
            Object value = rc.getParameters().get(ref.getName());
            if (value == null) {
                ref.setError("source map does not contain a value for key '" + ref.getName() + "'");
            }
            else {
                ref.setValue(value);
            }
        }
        return applyModifier(expandValue(vr, rc, ref));
    }
}

/*
 * Ends a resolver chain: it accepts every reference, records that no realm matched and marks it
 * resolved, so the chain stops and the expander reports the error.
 */
package de.lanrovia.upcast.c.c.resolve;

import de.lanrovia.upcast.catalog.ResolverContext;
import de.lanrovia.upcast.catalog.VariableResolver;
import de.lanrovia.upcast.catalog.VariableReference;

public class UnresolvedResolver extends Resolver {
    public UnresolvedResolver() {
    }

    @Override
    public VariableReference resolve(final VariableResolver vr, final ResolverContext rc, final VariableReference ref) {
        ref.setError("no resolver found for realm " + ref.getRealm());
        ref.setResolved(true);
        return ref;
    }
}

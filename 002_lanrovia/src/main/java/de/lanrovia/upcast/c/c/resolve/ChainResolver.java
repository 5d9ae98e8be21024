/*
 * Runs the resolvers in array order, handing each the reference returned by the previous one, and
 * stops at the first result that is resolved or carries an error; the error check is needed
 * because setError alone does not mark a reference resolved. A null array returns the reference
 * unchanged.
 */
package de.lanrovia.upcast.c.c.resolve;

import de.lanrovia.upcast.catalog.ResolverContext;
import de.lanrovia.upcast.catalog.VariableResolver;
import de.lanrovia.upcast.catalog.VariableReference;

public class ChainResolver extends Resolver {
    private Resolver[] resolvers = null;

    public ChainResolver(final Resolver[] resolvers) {
        this.resolvers = resolvers;
    }

    @Override
    public VariableReference resolve(final VariableResolver vr, final ResolverContext rc, final VariableReference ref) {
        VariableReference result = ref;
        if (resolvers != null) {
            for (int i = 0; i < resolvers.length; i++) {
                result = resolvers[i].resolve(vr, rc, result);
                if (result.isResolved() || result.hasError()) {
                    return result;
                }
            }
        }
        return result;
    }
}

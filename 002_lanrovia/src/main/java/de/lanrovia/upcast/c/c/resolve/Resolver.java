package de.lanrovia.upcast.c.c.resolve;

import de.lanrovia.upcast.catalog.ResolverContext;
import de.lanrovia.upcast.catalog.VariableResolver;
import de.lanrovia.upcast.catalog.VariableReference;

public abstract class Resolver {
    public abstract VariableReference resolve(final VariableResolver vr, final ResolverContext rc, final VariableReference ref);

    /**
     * Expands references inside a found value. If nothing changes, the original object (for
     * example a List) is kept rather than its string form; a failed expansion leaves null.
     */
    protected VariableReference expandValue(final VariableResolver vr, final ResolverContext rc, final VariableReference ref) {
        if (ref.getValue() != null && !ref.hasError()) {
            Object val = ref.getValue();
            String expValue = vr.expand(rc, val.toString());
            if (!val.toString().equals(expValue)) {
                ref.setValue(expValue);
            }
            else {
                ref.setValue(val);
            }
        }
        return ref;
    }
}

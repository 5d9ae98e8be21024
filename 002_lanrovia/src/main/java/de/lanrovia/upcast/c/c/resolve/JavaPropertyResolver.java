/*
 * Resolves "javaproperty" or "java" references from JVM system properties; a missing property is
 * an error, not an empty value. Found values are expanded and then modified, so
 * "${java:user.home#url}" gives the property's value converted by the "url" modifier.
 */
package de.lanrovia.upcast.c.c.resolve;

import de.lanrovia.upcast.catalog.ResolverContext;
import de.lanrovia.upcast.catalog.VariableResolver;
import de.lanrovia.upcast.catalog.VariableReference;

public class JavaPropertyResolver extends ModifierResolver {
    public JavaPropertyResolver() {
    }

    @Override
    public VariableReference resolve(final VariableResolver vr, final ResolverContext rc, final VariableReference ref) {
        if (ref.getRealm().equals("javaproperty") || ref.getRealm().equals("java")) {
            String result = System.getProperty(ref.getName(), null);
            if (result == null) {
                ref.setError("java system property '" + ref.getName() + "' does not exist or is null");
            }
            else {
                ref.setValue(result);
            }
        }
        return applyModifier(expandValue(vr, rc, ref));
    }
}

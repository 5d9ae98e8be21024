/*
 * Holds one parsed reference, made of its realm, parameters, name and optional modifier, together
 * with the lookup outcome as a value and an error. The object is passed along a resolver chain and
 * changed in place.
 */
package de.lanrovia.upcast.catalog;

import java.util.Map;

public class VariableReference {
    private String realm;
    private Map parameters;
    private String name;
    private String modifier;
    private String error = null;
    private Object value = null;
    boolean resolved = false;

    public VariableReference(final String realm, final Map parameters, final String name, final String modifier) {
        this.realm = realm;
        this.parameters = parameters;
        this.name = name;
        this.modifier = modifier;
    }

    /**
     * Realm, name and parameters stay null, and setValue marks the reference resolved at once.
     */
    public VariableReference(final String value, final String modifier) {
        this.modifier = modifier;
        setValue(value);
    }

    public final Object getValue() {
        return value;
    }

    /**
     * Any call marks the reference resolved, even with null; setError does not, which is why
     * chains also check hasError.
     */
    public final void setValue(final Object value) {
        this.value = value;
        resolved = true;
    }

    public final String getName() {
        return name;
    }

    public final Map getParameters() {
        return parameters;
    }

    public final String getRealm() {
        return realm;
    }

    @Override
    public String toString() {
        return "${" + realm + ":" + name + (modifier != null ? "#" + modifier : "") + "} with params: " + parameters;
    }

    public final String getModifier() {
        return modifier;
    }

    public final boolean hasError() {
        return error != null;
    }

    public final String getError() {
        return error;
    }

    public final void setError(final String error) {
        this.error = error;
    }

    public final boolean isResolved() {
        return resolved;
    }

    public final void setResolved(final boolean resolved) {
        this.resolved = resolved;
    }
}

package de.lanrovia.upcast.util.variable;

import de.lanrovia.common.Constants;
import de.lanrovia.upcast.util.namespace.QualifiedName;
import de.lanrovia.util.Utility;

import java.util.Map;

/**
 * A parsed variable reference as used by the VariableExpander.
 *
 * <p>Holds the qualified variable name, the supplied parameters, an optional
 * modifier and the resolved value.
 */

public class VariableReference {

    // the qualified name of the referenced variable
    private QualifiedName varname = null;

    // the supplied parameters
    private Map parameters;
    /**
     * Text after the first '#' of the name, or null.
     */
    private String modifier;

    // non-null if an error occurred
    private String errorMessage = null;

    // the value the reference resolved to
    private Object resolvedValue = null;

    // set once a value has been assigned
    boolean hasBeenFullyResolved = false;

    /**
     * creates an unresolved reference.
     */
    public VariableReference(QualifiedName varname, String modifier, Map parameters) {
        this.varname = varname;
        this.parameters = parameters;
        this.modifier = modifier;
    }

    /**
     * creates a reference that is already resolved to the given value.
     */
    public VariableReference(String resolvedValue, String modifier) {
        this.modifier = modifier;
        // This also sets the resolved flag. varname stays null, so name accessors and toString
        // throw NullPointerException here.
        setResolvedValue(resolvedValue);
    }

    /**
     * returns the resolved value
     */
    public final Object getResolvedValue() {
        return resolvedValue;
    }

    /**
     * stores the resolved value and marks the reference as resolved
     */
    public final void setResolvedValue(Object value) {
        resolvedValue = value;
        // Even a null value counts as resolved; only setResolved(false) resets the flag.
        hasBeenFullyResolved = true;
    }

    /**
     * returns the local part of the variable name
     */
    public final String getLocalName() {
        return varname.getLocalPart();
    }

    /**
     * returns the supplied parameters
     */
    public final Map getParameters() {
        return parameters;
    }

    /**
     * returns the realm namespace, or an empty string if there is none
     */
    public final String getNamespaceName() {
        // A null namespace becomes "", which toString relies on when it compares with equals.
        return varname.getNamespace() == null ? "" : varname.getNamespace();
    }

    @Override
    public String toString() {
        return "${" + (getNamespaceName().equals("") ? "" : Constants.kVarRealmNamespaceNameToRealmNameMapping.get(getNamespaceName()) + ":") +
               getLocalName() + (modifier != null ? "#" + modifier : "") + "} with params: " + parameters;
    }

    /**
     * returns the modifier, if any
     */
    public final String getModifier() {
        return modifier;
    }

    /**
     * returns true if an error message has been set
     */
    public final boolean getErrorFlag() {
        return errorMessage != null;
    }

    /**
     * returns the error message
     */
    public final String getErrorMessage() {
        return errorMessage;
    }

    /**
     * sets the error message
     */
    public final void setErrorFlag(String errMsg) {
        errorMessage = errMsg;
    }

    /**
     * returns the resolved flag
     */
    public final boolean isResolved() {
        return hasBeenFullyResolved;
    }

    /**
     * sets the resolved flag
     */
    public final void setResolved(boolean isResolved) {
        hasBeenFullyResolved = isResolved;
    }

    /**
     * parses a variable dereference of the form realm:name#modifier(params)
     *
     * @param varDeref the dereference text
     * @return the parsed reference
     */
    public static VariableReference makeVariableReference(String varDeref) {
        // An unquoted '(' switches to the parameter buffer, and a ':' inside parentheses is kept
        // as text.
        StringBuffer realmBuf = new StringBuffer();
        StringBuffer paramBuf = new StringBuffer();
        StringBuffer varnameBuf = new StringBuffer();

        StringBuffer currentBuf = realmBuf;
        boolean inParens = false;
        boolean isEscaped = false;
        boolean inQuotes = false;

        for (int i = 0; i < varDeref.length(); i++) {
            char c = varDeref.charAt(i);
            switch (c) {
            case ':':
                if (inParens) {
                    currentBuf.append(c);
                } else {
                    // everything after the first ':' belongs to the variable name
                    currentBuf = varnameBuf;
                    // No parentheses or quotes are examined after this. "env:a(b)" yields the name
                    // "a(b)" with empty parameters.
                    currentBuf.append(varDeref.substring(i + 1));
                    i = varDeref.length();
                }

                break;

            case '(':
                if (inQuotes) {
                    currentBuf.append(c);
                } else {
                    // ')' never switches back, so text after the closing parenthesis also ends up
                    // in the parameters.
                    currentBuf = paramBuf;
                    inParens = true;
                }

                break;

            case ')':
                if (inQuotes) {
                    currentBuf.append(c);
                } else {
                    inParens = false;
                }

                break;

            case '"':
                // Quotes are kept for resolveParameters. An escaped quote inside quotes does not
                // end them.
                currentBuf.append(c);

                if (inQuotes) {
                    if (isEscaped) {
                        isEscaped = false;
                    } else {
                        inQuotes = false;
                    }
                } else {
                    inQuotes = true;
                }

                break;

            case '\\':
                currentBuf.append(c);

                // Two backslashes cancel out, so the next quote is not escaped.
                if (isEscaped) {
                    isEscaped = false;
                } else {
                    isEscaped = true;
                }

                break;

            default:
                currentBuf.append(c);
                isEscaped = false;
                break;
            }
        }

        // without a realm, the collected text is the variable name
        if (varnameBuf.length() == 0) {
            // "env:" with an empty tail also lands here, giving the name "env" and no realm.
            varnameBuf = realmBuf;
            realmBuf = new StringBuffer();
        }

        String modifier = null;
        String realm = realmBuf.toString();
        String varname = varnameBuf.toString();

        // split off a modifier unless this is an include
        if (!(realm.equalsIgnoreCase("include"))) {
            int idx;
            // Only a '#' after the first character splits. "x#upper" gives name "x" and modifier
            // "upper", and "#m" is kept whole.
            if ((idx = varname.indexOf('#')) > 0) {
                modifier = varname.substring(idx + 1);
                varname = varname.substring(0, idx);
            }
        }

        return new VariableReference(
                new QualifiedName(Constants.kVarRealmNameToRealmNamespaceNameMapping.get(realm),
                                  (String) null,
                                  varname),
                modifier,
                Utility.convertVectorToHashMap(
                        Utility.resolveParameters(paramBuf.toString()))
        );
    }

}

package de.lanrovia.upcast.util.variable;

import de.lanrovia.common.Constants;
import de.lanrovia.upcast.util.namespace.QualifiedName;
import de.lanrovia.util.Utility;

import java.util.Map;

/**
 * A container for a parsed variable reference.
 *
 * <p>Provides access to the qualified variable name, a map of parameters that
 * have been supplied, and the resolved value.
 *
 * @see QualifiedName
 */

public class VariableDescription {

    // the unresolved supplied varname
    private QualifiedName varname = null;

    // the unresolved supplied parameters
    private Map parameters;
    /**
     * Text after the first '#' of the parsed name, or null when there was none.
     */
    private String modifier;

    // error flag + message
    private String errorMessage = null;

    // all the info we want about substitution target
    private Object resolvedValue = null;

    // if we've been resolved completely
    boolean hasBeenFullyResolved = false;

    /**
     * constructs a description from scratch.
     */
    public VariableDescription(QualifiedName varname, String modifier, Map parameters) {
        this.varname = varname;
        this.parameters = parameters;
        this.modifier = modifier;
    }

    /**
     * constructs a description for a resolved variable.
     */
    public VariableDescription(String resolvedValue, String modifier) {
        this.modifier = modifier;
        // Going through setResolvedValue also marks this object resolved. varname stays null, so
        // getLocalName, getNamespaceName and toString throw NullPointerException on such an
        // instance.
        setResolvedValue(resolvedValue);
    }

    /**
     * retrieves locally resolved value (may be a String if its a leaf, may contain ${} expressions)
     */
    public final Object getResolvedValue() {
        return resolvedValue;
    }

    /**
     * sets the resolved value of this VariableDescription object
     *
     */
    public final void setResolvedValue(Object value) {
        resolvedValue = value;
        // Any call, even with null, sets the flag; only setResolved(false) clears it again.
        hasBeenFullyResolved = true;
    }

    /**
     * unqualified? variable name
     *
     * @return the local part of the variable name
     */
    public final String getLocalName() {
        return varname.getLocalName();
    }

    /**
     * all additional parameters (actual parameters) are returned in a map
     */
    public final Map getParameters() {

        return parameters;
    }

    /**
     * returns the namespace name of the variable realm
     *
     * @return the namespace name of the realm the variable reference
     *  specified, or an empty string if no namespace is known
     */
    public final String getNamespaceName() {
        // Maps a null namespace to "" so that callers such as toString can test for it with
        // equals.
        return varname.getNamespaceURI() == null ? "" : varname.getNamespaceURI();
    }

    /**
     *  override for easier debugging :)
     */
    @Override
    public String toString() {
        // The realm prefix appears only when a namespace is set. For local name "x" with modifier
        // "m" and no namespace, this gives "${x#m} with params: " followed by the map.
        return "${" + (getNamespaceName().equals("") ? "" : Constants.kVarRealmNamespaceNameToRealmNameMapping.get(getNamespaceName()) + ":") +
               getLocalName() + (modifier != null ? "#" + modifier : "") + "} with params: " + parameters;
    }

    /**
     * support for modifier
     */
    public final String getModifier() {
        return modifier;
    }

    /**
     *  returns an error flag.
     */
    public final boolean getErrorFlag() {
        // The flag is derived from the message, so setErrorFlag(null) clears it.
        return errorMessage != null;
    }

    /**
     * returns error message
     */
    public final String getErrorMessage() {
        return errorMessage;
    }

    /**
     *  sets an error flag.
     */
    public final void setErrorFlag(String errMsg) {

        errorMessage = errMsg;
    }

    /**
     * returns "true" if the expression has been marked as resolved
     */
    public final boolean isResolved() {

        return hasBeenFullyResolved;
    }

    /**
     * sets whether the expression has been resolved
     */
    public final void setResolved(boolean isResolved) {

        hasBeenFullyResolved = isResolved;
    }

    /**
     * assumes incoming string in the variable dereference language form
     * and converts it into a given VariableDescription object
     *
     * @param varDeref string that hopefully contains a variable deref
     * @return a constructed VariableDescription object
     */
    public static VariableDescription makeVariableDescription(String varDeref) {
        // The text before the first ':' outside parentheses is the realm and the rest is the name.
        // An unquoted '(' sends everything after it into the parameters.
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
                    // The remainder is copied verbatim, so nothing after the colon is parsed here.
                    // "env:a(b)" gives the name "a(b)" and no parameters.
                    currentBuf = varnameBuf;

                    // since we only have to parse up to the first ':' in the string,
                    // we can append the rest to the buffer and end the for() loop
                    currentBuf.append(varDeref.substring(i + 1));
                    i = varDeref.length();
                }

                break;

            case '(':
                if (inQuotes) {
                    currentBuf.append(c);
                } else {
                    // A closing ')' does not switch back, so for "a(b)c" the parameter text is
                    // "bc".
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
                // Quotes stay in the buffer so resolveParameters still sees them. Inside quotes, a
                // quote preceded by a single backslash does not close them.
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

                // A doubled backslash cancels itself, so a quote after "\\" closes the quoted
                // text.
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

        // if no realm is declared, set the buffers appropriately
        if (varnameBuf.length() == 0) {
            // Without a ':', all the text went into realmBuf. "env:" with nothing after it also
            // ends here, giving the name "env" and an empty realm.
            varnameBuf = realmBuf;
            realmBuf = new StringBuffer();
        }

        // handle modifier resolution
        String modifier = null;
        String realm = realmBuf.toString();
        String varname = varnameBuf.toString();

        // ok, we're making sure that
        // a) it's not some "${#modifier}" assignment,
        // b) a modifier is present, and
        // c) that it doesn't look like an incredibly cheesy include
 		if (!(realm.equalsIgnoreCase("include"))) {
			int idx;
			// Requiring idx > 0 keeps a leading '#' in the name, and only the first '#' splits.
			// "x#upper" gives name "x" and modifier "upper", and "#m" stays unchanged.
			if ((idx = varname.indexOf('#')) > 0) {
				modifier = varname.substring(idx + 1);
				varname = varname.substring(0, idx);
			}
		}

        // use that
        return new VariableDescription(
                new QualifiedName(Constants.kVarRealmNameToRealmNamespaceNameMapping.get(realm),
                                  (String) null,
                                  varname),
                modifier,
                Utility.convertVectorToHashMap(
                        Utility.resolveParameters(paramBuf.toString()))
        );

    }

}

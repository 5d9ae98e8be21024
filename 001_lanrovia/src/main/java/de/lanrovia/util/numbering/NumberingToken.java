package de.lanrovia.util.numbering;

import java.util.HashMap;

/**
 * A token of a numbering description: either a format token that stands for
 * one number of the structured number, or a separator between numbers.<br>
 * <br>
 * A token string may end with options in parentheses, separated by
 * semicolons, e.g. {@code *(allowed=.-)}.
 */
public abstract class NumberingToken {
    /** The token without its options. */
    protected String token;

    /** The options given with the token, by name. */
    protected HashMap<String, String> options = new HashMap<String, String>();

    /**
     * Create a new token given just the pattern to represent.
     *
     * @param token the token string, without options.
     */
    public NumberingToken(String token) {
        this.token = token;
    }

    /**
     * Get the regular expression that matches the text this token stands
     * for. It must not contain capturing groups.
     */
    public abstract String getMatchingRegexPattern();

    /**
     * Convert the text matched by this token into a number.
     */
    public abstract int parseNumber(String number);

    /**
     * Create the token for the given token string: one of the format tokens
     * ({@link FormatToken#FORMATS}) gives a {@link FormatToken}, everything
     * else a {@link SeparatorToken}.
     *
     * @param string the token string, optionally followed by options.
     * @return the new token.
     */
    public static NumberingToken createToken(String string) {
        String token = string;
        String optionString = null;
        int open = string.lastIndexOf('(');
        if (open > 0 && string.endsWith(")") && string.indexOf('=', open) > 0) {
            token = string.substring(0, open);
            optionString = string.substring(open + 1, string.length() - 1);
        }

        NumberingToken result;
        if (FormatToken.FORMATS.contains(token)) {
            result = new FormatToken(token);
        }
        else {
            result = new SeparatorToken(token);
        }

        if (optionString != null) {
            String[] pairs = optionString.split(";");
            for (int i = 0; i < pairs.length; ++i) {
                int eq = pairs[i].indexOf('=');
                if (eq > 0) {
                    result.options.put(pairs[i].substring(0, eq).trim(),
                            pairs[i].substring(eq + 1));
                }
            }
        }
        return result;
    }

    public String toString() {
        return options.isEmpty() ? token : token + options;
    }
}

package de.lanrovia.util.numbering;

import de.lanrovia.util.Utility;

import java.util.regex.Pattern;

/**
 * Represents a separator that separates numbers, i.e. for a dot separated
 * numbering this resource would represent the dot.
 * <p>Allowed options are:
 * <ul>
 *      <li>allowed: the characters matched by the wildcard tokens
 *      {@code *}, {@code ?} and {@code +}</li>
 * </ul></p>
 */
public class SeparatorToken extends NumberingToken {
    /**
     * Create a new separator given just the pattern to represent.
     *
     * @param token a string/character representing a separator in a numbering
     */
    public SeparatorToken(String token) {
        super(token);
    }

    /**
     * Get the regex pattern which matches the given token:<ul>
     *      <li>{@code *}, {@code ?}, {@code +}: reluctantly any number, an
     *      optional one or at least one of the allowed characters
     *      </li><li>otherwise: a literal match of the unquoted token
     *      (CSS2 identifier or string)
     *  </li></ul>
     */
    @Override
    public String getMatchingRegexPattern() {
        String allowed = options.get("allowed");
        // Without an "allowed" option the wildcards accept any character except, under the default
        // Pattern flags, a line terminator.
        String alphabetRegex = "."; // all chars by default
        if (allowed != null) {
            // The listed characters are the ones with a meaning inside a character class. They are
            // escaped so that the allowed set is taken character by character.
            alphabetRegex = "[" + Utility.escapeCharacters(allowed,
                    "[]()\\-^~", 0)
                    + "]";
        }

        // Reluctant quantifiers take as few characters as the full match permits, so when several
        // splits fit, the following tokens get the rest.
        if (token.equals("*")) {
            return alphabetRegex + "*?";
        }
        else if (token.equals("?")) {
            return alphabetRegex + "??";
        }
        else if (token.equals("+")) {
            return alphabetRegex + "+?";
        }
        else {
            // Quoting keeps regex metacharacters such as a dot literal.
            return Pattern.quote(Utility
                    .unquoteCSS2IdentifierOrString(token));
        }
    }

    /**
     * A separator token cannot represent a number. Throws an exception when
     * called.
     */
    @Override
    public int parseNumber(String number) {
        // parseNumbering never reaches this, since it only parses groups of FormatToken.
        throw new NumberFormatException(
            "a separator token cannot generate a number");
    }
}

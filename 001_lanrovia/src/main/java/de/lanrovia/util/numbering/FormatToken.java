package de.lanrovia.util.numbering;

import de.lanrovia.util.numbering.formatters.Greek;
import de.lanrovia.util.numbering.formatters.Roman;

import java.util.Arrays;
import java.util.List;

/**
 * Represents one number of a structured number, written in one of the
 * formats:
 * <ul>
 *      <li>{@code 1}: decimal digits</li>
 *      <li>{@code a}, {@code A}: letters, a = 1, z = 26, aa = 27</li>
 *      <li>{@code i}, {@code I}: roman digits</li>
 *      <li>{@code \u03b1}, {@code \u0391}: greek letters</li>
 * </ul>
 */
public class FormatToken extends NumberingToken {
    /** The token strings that are format tokens. */
    public static final List<String> FORMATS = Arrays.asList("1", "a", "A",
            "i", "I", "\u03b1", "\u0391");

    public FormatToken(String token) {
        super(token);
    }

    @Override
    public String getMatchingRegexPattern() {
        if (token.equals("1")) {
            return "[0-9]+";
        }
        else if (token.equals("a")) {
            return "[a-z]+";
        }
        else if (token.equals("A")) {
            return "[A-Z]+";
        }
        else if (token.equals("i")) {
            return "[ivxlcdm]+";
        }
        else if (token.equals("I")) {
            return "[IVXLCDM]+";
        }
        else if (token.equals("\u03b1")) {
            return "[\u03b1-\u03c9]+";
        }
        else {
            return "[\u0391-\u03a9]+";
        }
    }

    @Override
    public int parseNumber(String number) {
        if (token.equals("1")) {
            return Integer.parseInt(number);
        }
        else if (token.equalsIgnoreCase("a")) {
            int value = 0;
            String lower = number.toLowerCase();
            for (int i = 0; i < lower.length(); ++i) {
                value = value * 26 + (lower.charAt(i) - 'a' + 1);
            }
            return value;
        }
        else if (token.equalsIgnoreCase("i")) {
            return (int)Roman.toLong(number);
        }
        else {
            return (int)Greek.toLong(number);
        }
    }
}

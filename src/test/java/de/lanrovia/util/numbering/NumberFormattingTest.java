/*
 * Tests NumberFormatting, which reads the numbers out of a string such as "1.a.iii". The tokens
 * describe the numbering: a digit, letter or roman numeral for each number, and separators between
 * them. parseNumberingTokens turns them into a pattern, then parseNumbering matches the string
 * against it.
 */
package de.lanrovia.util.numbering;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class NumberFormattingTest {

    /**
     * Parses the token list first, then matches the string against it.
     */
    private static ArrayList<Integer> parse(String string, String... tokens) {
        return NumberFormatting.parseNumbering(string,
                NumberFormatting.parseNumberingTokens(new ArrayList<String>(Arrays.asList(tokens))));
    }

    @Test
    void formatTokensGiveNumbers() {
        // "1" reads 1, the letter a reads 1 and roman iii reads 3.
        assertEquals(Arrays.asList(1, 1, 3), parse("1.a.iii", "1", ".", "a", ".", "i"));
        // Upper-case XIV is 14. Letters count on past z, so "ab" is 26 + 2 = 28. The Greek beta is
        // 2, after alpha.
        assertEquals(Arrays.asList(14, 28, 2), parse("XIV-ab)\u03b2", "I", "-", "a", ")", "\u03b1"));
    }

    @Test
    void wildcardSeparatorWithAllowedCharacters() {
        // The wildcard separator takes any run of the listed characters, space and hyphen, so " -
        // " matches.
        assertEquals(Arrays.asList(2, 5), parse("2 - 5", "1", "*(allowed= -)", "1"));
        // An 'x' is not allowed, so the match fails with NumberFormatException.
        assertThrows(NumberFormatException.class, () -> parse("2 x 5", "1", "*(allowed= -)", "1"));
    }

    @Test
    void quotedTokenIsALiteralSeparator() {
        // A quoted token is a literal separator: "a" is skipped and 7 is read.
        assertEquals(Arrays.asList(7), parse("a7", "\"a\"", "1"));
        // Text left after the last token, here ".2", makes the parse fail.
        assertThrows(NumberFormatException.class, () -> parse("1.2", "1"));
    }
}

/*
 * Checks Roman numeral output in subtractive and additive form, and the round trip of the
 * numbering formatter Roman.
 */
package de.lanrovia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.lanrovia.util.numbering.formatters.Roman;
import org.junit.jupiter.api.Test;

class RomanNumeralTest {
    @Test
    void subtractiveAndAdditiveForms() {
        // 909 splits into 900 and 9, written CM and IX, or additively DCCCC and VIIII.
        assertEquals("CMIX", RomanNumeral.toRoman(909, true));
        assertEquals("DCCCCVIIII", RomanNumeral.toRoman(909, false));
        assertEquals("?", RomanNumeral.toRoman(4000, true));
    }

    @Test
    void formatterRoundTrip() {
        assertEquals("MCMXCIV", Roman.toRoman(1994));
        assertEquals(1994, Roman.toLong("mcmxciv"));
    }
}

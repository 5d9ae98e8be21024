/*
 * Tests CaseConverter's title casing with its built-in word lists and with lists passed by the
 * caller.
 */
package de.lanrovia.util.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CaseConverterTest {

    @Test
    void titleCaseWithTheShippedWordLists() {
        // Small words such as "of" and "the" stay lower case, except at the start.
        assertEquals("The Lord of the Rings", CaseConverter.convertToTitleCase("the lord of the rings", null, null));
        // "javascript" gets its set spelling "JavaScript", while "60s" and "in" are left as they
        // are.
        assertEquals("Using JavaScript in the 60s", CaseConverter.convertToTitleCase("using javascript in the 60s", null, null));
        // A word in brackets is capitalized after the bracket, and mixed case such as "MyClass" is
        // kept.
        assertEquals("Point (A) and MyClass", CaseConverter.convertToTitleCase("point (a) and MyClass", null, null));
    }

    @Test
    void customListsReplaceTheDefaults() {
        // The first list replaces the built-in small words, so "and" is now capitalized; the
        // second list is empty.
        assertEquals("War And Peace", CaseConverter.convertToTitleCase("war and peace",
                new ArrayList<String>(Arrays.asList("of")), new ArrayList<String>()));
    }
}

package de.lanrovia.util.numbering.formatters;

import java.util.HashMap;

/**
 * Provides mapping from greek letters to numbers.
 */
public class Greek {
    /** The mapping of characters to values. */
    private static HashMap<Character, Integer> greekMap =
            new HashMap<Character, Integer>();

    /**
     * Initialize the mappings: upper and lower case letters are mapped to
     * their position in the 24 character alphabet.
     */
    static {
        greekMap.put('\u0391', 1);
        greekMap.put('\u03B1', 1);

        greekMap.put('\u0392', 2);
        greekMap.put('\u03B2', 2);

        greekMap.put('\u0393', 3);
        greekMap.put('\u03B3', 3);

        greekMap.put('\u0394', 4);
        greekMap.put('\u03B4', 4);

        greekMap.put('\u0395', 5);
        greekMap.put('\u03B5', 5);

        greekMap.put('\u0396', 6);
        greekMap.put('\u03B6', 6);

        greekMap.put('\u0397', 7);
        greekMap.put('\u03B7', 7);

        greekMap.put('\u0398', 8);
        greekMap.put('\u03B8', 8);

        greekMap.put('\u0399', 9);
        greekMap.put('\u03B9', 9);

        greekMap.put('\u039A', 10);
        greekMap.put('\u03BA', 10);

        greekMap.put('\u039B', 11);
        greekMap.put('\u03BB', 11);

        greekMap.put('\u039C', 12);
        greekMap.put('\u03BC', 12);

        greekMap.put('\u039D', 13);
        greekMap.put('\u03BD', 13);

        greekMap.put('\u039E', 14);
        greekMap.put('\u03BE', 14);

        greekMap.put('\u039F', 15);
        greekMap.put('\u03BF', 15);

        greekMap.put('\u03A0', 16);
        greekMap.put('\u03C0', 16);

        greekMap.put('\u03A1', 17);
        greekMap.put('\u03C1', 17);

        greekMap.put('\u03A3', 18);
        greekMap.put('\u03C3', 18);

        greekMap.put('\u03A4', 19);
        greekMap.put('\u03C4', 19);

        greekMap.put('\u03A5', 20);
        greekMap.put('\u03C5', 20);

        greekMap.put('\u03A6', 21);
        greekMap.put('\u03C6', 21);

        greekMap.put('\u03A7', 22);
        greekMap.put('\u03C7', 22);

        greekMap.put('\u03A8', 23);
        greekMap.put('\u03C8', 23);

        greekMap.put('\u03A9', 24);
        greekMap.put('\u03C9', 24);
    }

    /**
     * Parse the given String with greek letters and return the corresponding
     * long value.
     *
     * @param grNum a string representing the number.
     * @return the numerical value associated with the given string.
     */
    public static long toLong(String grNum) {
        // Letters are the digits 1 to 24 of a base-24 system without zero: "α" is 1, "ω" is 24,
        // and "αβ" is 1 * 24 + 2 = 26. An empty string gives 0.
        long ret = 0;
        for (int i = 0; i < grNum.length(); ++i) {
            char gr = grNum.charAt(i);
            // Only lower-case keys are looked up, so an upper-case letter counts through its
            // lower-case form.
            gr = Character.toLowerCase(gr);
            // For a character without an entry, get returns null and the unboxing throws
            // NullPointerException.
            int num = greekMap.get(gr);
            // From 14 letters on, the value can exceed the long range and wrap without notice.
            ret = ret * 24 + num;
        }
        return ret;
    }
}

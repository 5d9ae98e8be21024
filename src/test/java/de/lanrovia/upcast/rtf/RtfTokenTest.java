/*
 * Checks how RtfToken classifies a control word: the numeric type setWord assigns, whether the
 * token counts as a destination, and how the force-text-domain flag and renaming with setSource
 * change that.
 */
package de.lanrovia.upcast.rtf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RtfTokenTest {
    /**
     * A token built only from a control word's name.
     */
    private static RtfToken word(String w) {
        RtfToken t = new RtfToken();
        t.setWord(w);
        return t;
    }

    @Test
    void destinationWordsOpenTheirGroupOthersDoNot() {
        assertEquals(100, word("rtf").getType());
        assertTrue(word("rtf").isDestination());
        assertTrue(word("fonttbl").isDestination());
        assertTrue(word("pict").isDestination());
        assertTrue(word("fldinst").isDestination());
        assertFalse(word("b").isDestination());
        assertFalse(word("par").isDestination());
        // isDestination also answers for tokens built from a type and value, without a word.
        assertTrue(new RtfToken(115, 0).isDestination());
        assertFalse(new RtfToken(4, 0).isDestination());
    }

    @Test
    void formattingAndCharacterWordsHaveTheIdsTheDestinationsUse() {
        assertEquals(123, word("b").getType());
        assertEquals(124, word("i").getType());
        assertEquals(116, word("par").getType());
        assertEquals(3, word("C").getType());
        assertEquals(6, word("onlyUnicode").getType());
        assertEquals(50, word("Asterisk").getType());
        assertTrue(word("C").isText());
    }

    @Test
    void unknownWordIsSkippableOnlyAfterTheStarMarker() {
        // A word with no known type gets type 0.
        RtfToken t = word("generator");
        assertEquals(0, t.getType());
        assertFalse(t.isDestination());
        // The flag makes an unknown word a destination, but not a character token of type 3.
        t.setForceTextDomain(true);
        assertTrue(t.isDestination());
        RtfToken c = new RtfToken(3, 'x');
        c.setForceTextDomain(true);
        assertFalse(c.isDestination());
    }

    @Test
    void renamingATokenToRtfMakesItStartABody() {
        RtfToken t = word("footnote");
        // setSource derives the type again from the new word.
        t.setSource("rtf");
        assertEquals(100, t.getType());
        assertTrue(t.isDestination());
    }
}

/*
 * Checks code page tables through char2unicode and unicode2char, given a null first argument in
 * every call here. It covers single-byte pages, a two-byte page whose lead byte alone gives
 * U+FFFD, a symbol page that maps into the private use area, the fallback EncodingNotFound, and a
 * converter map read from text.
 */
package de.lanrovia.util.enc.encodings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EncodingRoundTripTest {

    @Test
    void singleByteCodePageRoundTrip() throws Exception {
        EncodingBase cp1252 = new EncodingCP1252();
        assertEquals('\u20ac', cp1252.char2unicode(null, (char) 0x80));
        assertEquals("\u0080", cp1252.unicode2char(null, '\u20ac'));
        assertEquals('\u00e9', cp1252.char2unicode(null, cp1252.unicode2char(null, '\u00e9').charAt(0)));
        // A character that has no place in the code page gives null, not a replacement.
        assertNull(cp1252.unicode2char(null, '\u3042'));
        assertEquals('\u0416', new EncodingCP866().char2unicode(null, (char) 0x86));
    }

    @Test
    void twoByteCodePageRoundTrip() throws Exception {
        EncodingBase cp932 = new EncodingCP932();
        String bytes = cp932.unicode2char(null, '\u3042');
        assertEquals("\u0082\u00a0", bytes);
        assertTrue(cp932.isStartOfTwoByteSequence(bytes.charAt(0)));
        assertFalse(cp932.isStartOfTwoByteSequence('A'));
        assertEquals(0xFFFD, cp932.char2unicode(null, bytes.charAt(0)));
        assertEquals('\u3042', cp932.char2unicodeTwoByte(bytes.charAt(0), bytes.charAt(1)));
    }

    @Test
    void symbolFontsUsePrivateUseArea() {
        EncodingBase symbol = new EncodingSymbol();
        // Byte a, 0x61, maps to U+F061, which is 0xF000 above it, while plain a has no reverse
        // mapping.
        assertEquals('\uf061', symbol.char2unicode(null, 'a'));
        assertEquals("a", symbol.unicode2char(null, '\uf061'));
        assertNull(symbol.unicode2char(null, 'a'));
        assertEquals(0xFFFD, new EncodingNotFound("CP-1").char2unicode(null, 'a'));
    }

    @Test
    void badMapLinesSkipOnlyThemselves() throws Exception {
        de.lanrovia.util.enc.UnicodeEncodingConverter converter = new de.lanrovia.util.enc.UnicodeEncodingConverter(null, 1252);
        // Of the three map lines, only the last one defines a quoted value, and the two lines
        // before it do not stop it from loading.
        converter.loadMap("65=\n@fill 66\n67=\"C!\"\n");
        assertEquals("C!", converter.translate(67, false));
    }
}

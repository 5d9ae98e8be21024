package de.lanrovia.util.enc;

import de.lanrovia.dialog.ProgressMonitor;
import de.lanrovia.util.Pair;
import de.lanrovia.util.log.LogSource;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The UnicodeEncodingConverter under the names the callers of this part use: fonts come as FontProxy, the
 * encodings table is called encodingTable.
 */
public class UnicodeTranslator extends UnicodeEncodingConverter {

    /** the encodings table (keys Integer code pages, values EncodingBase), as of the last initEncodingsTable */
    public static Hashtable encodingTable = encodings;

    public UnicodeTranslator(LogSource log, int codepage) {
        super(log, codepage);
    }

    /** (re-)load the built-in encodings */
    public static void initEncodingsTable(ProgressMonitor monitor) {
        loadEncodings(monitor);
        encodingTable = encodings;
    }

    /** the output text of a char: its entry in the output map, or the char itself */
    public String translate(int c, boolean attrVal, String location) {
        return getCharRef(c, attrVal);
    }

    public String unicode2entity(int c, boolean attrVal, String location) {
        return getCharRef(c, attrVal);
    }

    public void parseUnicodeOutputMap(String mapData) throws Exception {
        loadUnicodeMapFromString(mapData);
    }

    public void loadTranslationMap(String mapData) throws Exception {
        loadUnicodeMapFromString(mapData);
    }

    /** the Unicode char of a char in the font's encoding */
    public char char2unicode(FontProxy font, char c) {
        return decodeChar(new ProxyDescriptor(font), c);
    }

    public char toUnicode(FontProxy font, char c) {
        return decodeChar(new ProxyDescriptor(font), c);
    }

    public char translate(FontProxy font, char c) {
        return decodeChar(new ProxyDescriptor(font), c);
    }

    public void resetChar2Unicode() {
        reset();
    }

    public char unicodeRTF2unicode(FontProxy font, char c) {
        return decodeRtfChar(new ProxyDescriptor(font), c);
    }

    /**
     * the bytes of the Unicode char in the font, or else in the first secondary font that has it: a Pair of the
     * text and the FontProxy it is in, or null
     */
    public Pair unicode2charExtended(FontProxy font, ArrayList secondaryFonts, FallbackFont fallback, char c) {
        ArrayList choices = new ArrayList();
        for (int i = 0; i < secondaryFonts.size(); i++)
            choices.add(new ProxyDescriptor((FontProxy) secondaryFonts.get(i)));
        Pair result = findDefiningFont(new ProxyDescriptor(font), choices, fallback, c);
        return result == null ? null : new Pair(result.first(), ((ProxyDescriptor) result.second()).font);
    }

    /** a FontProxy seen as FontDescriptor; its RTF charset is 1 (default: the code page decides) */
    private static class ProxyDescriptor implements FontDescriptor {
        final FontProxy font;

        ProxyDescriptor(FontProxy font) {
            this.font = font;
        }

        public String getFontName() {
            return font.getFontName();
        }

        public int getCodepage() {
            return font.getCodepage();
        }

        public int getCharset() {
            return 1;
        }

        public int getFontFamily() {
            return 0;
        }

        public String toString() {
            return font.toString();
        }
    }
}

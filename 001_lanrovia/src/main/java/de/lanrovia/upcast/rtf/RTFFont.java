package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.enc.FontProxy;

/**
 * This class keeps all information about a font from the font table.
 */
public class RTFFont extends RTFDestination implements FontProxy {
    /* Font family constants */
    public static final String kFFDefault = "nil";
    public static final String kFFRoman = "roman";
    public static final String kFFSwiss = "swiss";
    public static final String kFFModern = "modern";
    public static final String kFFScript = "script";
    public static final String kFFDecor = "decor";
    public static final String kFFTech = "tech";
    public static final String kFFBidirectional = "bidi";

    /* Font pitch constants */
    public static final int kFPDefault = 0;
    public static final int kFPFixed = 1;
    public static final int kFPVariable = 2;

    /* Font bias constants */
    public static final int kFBNonFarEast = 0;
    public static final int kFBFarEast = 1;

    /* Specific font names constants */
    protected static final int kFontName = 0;
    protected static final int kAlternateFontName = 1;

    /* Attributes of this font */
    protected int fontNumber = 0;
    /**
     * These defaults hold until the matching token arrives. fontCodePage is replaced in the
     * constructor.
     */
    protected String fontFamily = kFFDefault;
    protected int fontCharset = 0;
    protected int fontPitch = kFPDefault;
    private String fontName = "";
    protected String fontNameAlternate = "";
    protected int fontBias = kFBNonFarEast;
    protected int fontCodePage = 1252;
    protected int unicodeOffset = 0;

    /** renderhints; 0 means none */
    protected int renderhints = 0;

    /* If this is true, the font name is a virtual name consisting of the
     * real font name and the charset encoding, ie. baseFont specifies the
     * real font used as the base.
     */
    protected boolean isVirtualFont = false;
    protected RTFFont baseFont = null;

    /**
     * Stays false until set through hasMatchingFontconfigEntry(boolean).
     */
    protected boolean hasMatchingFontconfigEntry = false;

    /**
     * Font name characters are only recorded while this is 0;
     * it is reset to 0 on a closing brace.
     */
    protected int characterNameDestination = 0;

    public RTFFont(RtfImporter d) {
        super(d);
        // The filter's default encoding replaces the 1252 initializer, so a font without a charset
        // or code page token gets the document default.
        fontCodePage = getFilter().getDefaultEncoding();
    }

    /**
     * Returns the font number of this font entry.
     */
    public int getFontNumber() {
        return fontNumber;
    }

    /**
     * Gets the font name of this font entry.
     */
    public String getFontName() {
        // A name that is empty or "??" falls back to the alternate name if there is one. Otherwise
        // the name is returned as it is, so "??" can still come back.
        if (fontName.length() == 0 || fontName.equals("??")) {
            if (fontNameAlternate.length() > 0) return fontNameAlternate;
        }
        return fontName;
    }

    /**
     * Gets the alternate font name of this font entry.
     */
    public String getFontNameAlternate() {
        return fontNameAlternate;
    }

    /**
     * Sets the alternate font name of this font entry.
     */
    public void setFontNameAlternate(String s) {
        fontNameAlternate = s;
    }

    /**
     * Sets the font name of this font entry.
     */
    public void setFontName(String s) {
        fontName = s;
    }

    /**
     * Gets the type of this font, ie. "nil", "roman", "swiss", "modern", "script", "decor", "tech", "bidi"
     */
    public String getFontType() {
        return fontFamily;
    }

    /**
     * Sets the type of this font.
     */
    public void setFontType(String s) {
        fontFamily = s;
    }

    /**
     * Gets the codepage of this font.
     */
    public int getCodepage() {
        return fontCodePage;
    }

    /**
     * Sets the codepage of this font.
     */
    public void setCodepage(int cp) {
        fontCodePage = cp;
    }

    /**
     * Gets the unicode offset of this font.
     */
    public int getUnicodeOffset() {
        return unicodeOffset;
    }

    /**
     * Sets the unicode offset of this font.
     */
    public void setUnicodeOffset(int off) {
        unicodeOffset = off;
    }

    /** 0 means none */
    public int getRenderhints() {
        return renderhints;
    }

    /** 0 means none */
    public void setRenderhints(int val) {
        renderhints = val;
    }

    /**
     * Maps a charset index (as found in the rtf document) to a windows
     * codepage number.
     * Charset 1 (default) is replaced by defaultCodePage.
     */
    public static int charset2codepage(int set, int defaultCodePage) {
        // Example: charset 204 gives 1251, and charset 1 with a default of 1250 gives 1250. An
        // unlisted charset such as 99 is returned unchanged as 99. Some results are negative and
        // are not Windows code pages.
        int res = set;
        switch (set) {
            case 0:
                res = 1252; // pretty common (latin1)
                break;

            case 1:
                res = defaultCodePage;
                break;

            case 2:
                res = -1001; // symbol
                break;

            case 77:
                res = 10000; // Mac
                break;

                // Windows Encodings:
            case 128:
                res = 932; // Japanese
                break;

            case 129:
                res = 949; // korean
                break;

            case 130:
                res = 1361; // korean (Johab)
                break;

            case 134:
                res = 936; // simplified chinese
                break;

            case 136:
                res = 950; // Chinese (traditional)
                break;

            case 161:
                res = 1253; // Greek
                break;

            case 162:
                res = 1254; // Turkish
                break;

            case 163:
                res = 1258; // Vietnam
                break;

            case 177:
                res = 1255; // Hebrew
                break;

            case 178:
                res = 1256; // Arabic
                break;

            case 179:
                res = -9000;
                break;

            case 180:
                res = -9001;
                break;

            case 181:
                res = -9002;
                break;

            case 186:
                res = 1257; // Baltic
                break;

            case 204:
                res = 1251; // Russian
                break;

            case 222:
                res = 874; // Thai
                break;

            case 238:
                res = 1250; // Middle Europe
                break;

            case 254:
                res = 437;
                break;

            case 255:
                res = 850;
                break;

            case 256:
                res = 10000;
                break;

            default:
                res = set;
                break;
        }

        return res;
    }

    public boolean handleRTFToken(RtfToken t) throws UpcastException {
        final int cnt = t.getControlWordValue();

        // Returns false for tokens it does not know, so the caller can handle them, and true for
        // every token consumed here.
        switch (t.getControlWord()) {
            case 294:
                fontBias = cnt;
                break;
            // A charset token recomputes the code page from the charset, while token 295 sets the
            // code page directly. Whichever of them comes last wins.
            case 141:
            case 237:
                fontCharset = cnt;
                fontCodePage = charset2codepage(fontCharset, getFilter().getDefaultEncoding());
                break;
            case 295:
                fontCodePage = cnt;
                break;
            case 140:
                fontFamily = kFFRoman;
                break;
            case 288:
                fontFamily = kFFSwiss;
                break;
            case 289:
                fontFamily = kFFModern;
                break;
            case 290:
                fontFamily = kFFScript;
                break;
            case 291:
                fontFamily = kFFDecor;
                break;
            case 292:
                fontFamily = kFFTech;
                break;
            case 293:
                fontFamily = kFFBidirectional;
                break;
            case 287:
            case 755:
            case 756:
                fontFamily = kFFDefault;
                break;
            case 142:
                fontPitch = cnt;
                break;
            case 139:
                fontNumber = cnt;
                break;
            // Name characters are appended one at a time. The ';' ending the entry is never added.
            case 3:
            case 6:
                // record the font name
                if ((char) cnt != ';') {
                    if (characterNameDestination == 0)
                         fontName += (new Character((char) cnt)).toString();
                }
                break;
            // Accepted without any effect on the font.
            case 4:
                break;
            case 5:
                characterNameDestination = 0;
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * Returns the base font if this is a virtual font, otherwise this font.
     * This is not modifing the class content.
     */
    public RTFFont getRealFont() {
        // A font marked virtual but without a base font returns itself.
        if (isVirtualFont && baseFont != null)
            return baseFont;

        return this;
    }

    /**
     * Every tag starts with a space, so only a separate trailing word matches, e.g. "Arial CE" but
     * not "ArialCE".
     */
    private static final String[] virtualFontNameTags = { " Cyr", " (Hebrew)", " (Vietnamese)", " Greek", " (Arabic)", " CE", " Baltic" };

    /**
     * Returns the font name without its virtual font tag,
     * or null if the name carries no such tag.
     */
    public String checkVirtualName() {
        final String n = getFontName();
        String rv = null;

        for (String virtualFontNameTag : virtualFontNameTags) {
            // Only the first matching tag in array order is removed, e.g. "Times New Roman Cyr"
            // gives "Times New Roman".
            if (n.endsWith(virtualFontNameTag)) {
                rv = n.substring(0, n.length() - virtualFontNameTag.length());
                break;
            }
        }

        // Null when no tag matched, so callers must check before using the result.
        return rv;
    }

    /**
     * Returns the pitch of the font.
     * <ul>
     * <li><code>RTFFont.kFPDefault</code> : default pitch</li>
     * <li><code>RTFFont.kFPFixed</code> : fixed pitch</li>
     * <li><code>RTFFont.kFPVariable</code> : variable pitch</li>
     * </ul>
     */

    public int getFontPitch() {
        return fontPitch;
    }

    /**
     * Returns a string representation of this font, suited for debugging.
     */
    public String toString() {
        // Uses getRealFont, so for a virtual font with a base font, realfont shows the base font's
        // name.
        return "{" +
            "fontNumber=" + fontNumber + ";" +
            "fontFamily=" + fontFamily + ";" +
            "fontCharset=" + fontCharset + ";" +
            "fontPitch=" + fontPitch + ";" +
            "fontName=\"" + fontName + "\"" + ";" +
            "fontNameAlternate=\"" + fontNameAlternate + "\"" + ";" +
            "realfont=\"" + getRealFont().getFontName() + "\"" + ";" +
            "fontBias=" + fontBias + ";" +
            "fontCodePage=" + fontCodePage + ";" +
            "virtualFont=" + isVirtualFont + ";" +
            "virtualbase=" + (baseFont == null ? "(n/a)" : "\"" + baseFont.getFontName() + "\"") +
            "}";
    }

    public boolean isVirtualFont() {
        return isVirtualFont;
    }


    public void setVirtualFont(boolean virtualFont) {
        isVirtualFont = virtualFont;
    }


    public RTFFont getBaseFont() {
        return baseFont;
    }


    public void setBaseFont(RTFFont baseFont) {
        this.baseFont = baseFont;
    }


    public final boolean hasMatchingFontconfigEntry() {
        return hasMatchingFontconfigEntry;
    }


    public final void hasMatchingFontconfigEntry(boolean val) {
        hasMatchingFontconfigEntry = val;
    }

}

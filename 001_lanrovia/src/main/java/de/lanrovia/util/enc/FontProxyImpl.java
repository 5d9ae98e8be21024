/*
 * Holds one font definition's settings (name, codepage, Unicode offset, render-hint bits and RTF
 * type), fixed at construction, plus a changeable flag for a matching fontconfig entry that starts
 * out false.
 */
package de.lanrovia.util.enc;

public class FontProxyImpl implements FontProxy {
    private String fontName;
    private int codepage;
    private int unicodeOffset;
    private int renderhints;
    private String rtfType;
    private boolean hasMatchingFontconfigEntry = false;
    
    public FontProxyImpl(String fontName, int codepage, int unicodeOffset, int renderhints, String rtfType) {
        this.fontName = fontName;
        this.codepage = codepage;
        this.unicodeOffset = unicodeOffset;
        this.renderhints = renderhints;
        this.rtfType = rtfType;
    }

    public FontProxyImpl(String fontName, int codepage, int unicodeOffset, int renderhints) {
        // Uses "nil" as the RTF type, the same default the definitions parser gives when no type
        // property is set.
        this(fontName, codepage, unicodeOffset, renderhints, "nil");
    }

    public String getFontName() {
        return fontName;
    }

    public int getUnicodeOffset() {
        return unicodeOffset;
    }

    public int getCodepage() {
        if (codepage == -1) return -1;
        else return codepage;
    }

    public int getRenderhints() {
        return renderhints;
    }
    
    public final String getFontType() {
        return rtfType;
    }
    
    public boolean hasMatchingFontconfigEntry() {
        return this.hasMatchingFontconfigEntry;
    }

    /**
     * Setter overloaded on the getter's name; the boolean parameter tells the two apart.
     */
    public void hasMatchingFontconfigEntry(boolean fcEntry) {
        this.hasMatchingFontconfigEntry = fcEntry;
    }

    public String toString() {
        // Render hints print in hex and the RTF type and fontconfig flag are left out, so
        // rendering "field" with size-adjust "always" gives 5 and shows as "rh=5".
        return "{"+getFontName()+",cp="+getCodepage()+",uoffs="+getUnicodeOffset()+",rh="+Integer.toHexString(getRenderhints())+"}";
    }
}

package de.lanrovia.util.enc;

/**
 * A font's settings: name, code page, Unicode offset, render hints and RTF font type (see FontProxyImpl);
 * as a FontDescriptor its RTF charset is 1 (default: the code page decides).
 */
public interface FontProxy extends FontDescriptor {

    public String getFontName();

    public int getUnicodeOffset();

    public int getCodepage();

    /** the code page, under the name some callers use */
    public default int getEncoding() {
        return getCodepage();
    }

    public default int getCharset() {
        return 1;
    }

    public default int getFontFamily() {
        return 0;
    }

    public int getRenderhints();

    public String getFontType();

    public boolean hasMatchingFontconfigEntry();

    public void hasMatchingFontconfigEntry(boolean fcEntry);
}

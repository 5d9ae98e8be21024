package de.lanrovia.util.enc;

/**
 * A font's settings: name, code page, Unicode offset, render hints and RTF font type (see FontProxyImpl).
 */
public interface FontProxy {

    public String getFontName();

    public int getUnicodeOffset();

    public int getCodepage();

    /** the code page, under the name some callers use */
    public default int getEncoding() {
        return getCodepage();
    }

    public int getRenderhints();

    public String getFontType();

    public boolean hasMatchingFontconfigEntry();

    public void hasMatchingFontconfigEntry(boolean fcEntry);
}

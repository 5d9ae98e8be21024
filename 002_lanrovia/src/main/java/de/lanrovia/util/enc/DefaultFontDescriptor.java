/*
 * Immutable FontDescriptor that returns the four values passed to its constructor.
 */
package de.lanrovia.util.enc;

/**
 * A font descriptor holding the given values.
 */
public class DefaultFontDescriptor implements FontDescriptor {

	private final String fontName;
	private final int codepage;
	private final int charset;
	private final int fontFamily;

	public DefaultFontDescriptor(String fontName, int codepage, int charset, int fontFamily) {
		this.fontName = fontName;
		this.codepage = codepage;
		this.charset = charset;
		this.fontFamily = fontFamily;
	}

	public String getFontName() {
		return fontName;
	}

	public int getCodepage() {
		return codepage;
	}

	public int getCharset() {
		return charset;
	}

	public int getFontFamily() {
		return fontFamily;
	}

	/**
	 * The debug text shows name, code page and charset; fontFamily is left out.
	 */
	public String toString() {
		return "{" + fontName + ",cp=" + codepage + ",charset=" + charset + "}";
	}
}

package de.lanrovia.util.enc;

/**
 * A font as the encoding conversion sees it: its name, code page, RTF charset and font family.
 */
public interface FontDescriptor {

	public String getFontName();

	public int getCodepage();

	public int getCharset();

	public int getFontFamily();
}

package de.lanrovia.upcast.rtf;

import de.lanrovia.util.UpcastException;
import de.lanrovia.util.enc.FontDescriptor;
import de.lanrovia.upcast.modules.context.RtfImporter;

/**
 * Destination for a single entry of the font table.
 */
public class FontTableEntry extends RtfDestination implements FontDescriptor
{
	/**
	 * Font number (fXX)
	 */
	protected int fontNumber;
	/**
	 * Font family (fRoman, fScript etc.)
	 */
	protected String fontFamily;
	/**
	 * Font charset (fcharset)
	 */
	protected int fontCharset;
	/**
	 * Font pitch (fprq)
	 */
	protected int fontPitch;
	/** 
	 * Font name, the {\fXX\fname ...} part
	 */
	private String fontName;
	/**
	 * Alternate font name; empty if not given
	 */
	protected String fontNameAlternate;
	/**
	 * Bias, positive or negative
	 */
	protected int fontBias;
	/**
	 * Code page of this font, used to decode text
	 */
	protected int fontCodePage;
	/**
	 * Base font index; zero if not set.
	 */
	protected int baseFontIndex;
	/**
	 * Font index
	 */
	protected int fontIndex;
	/**
	 * This flag is set if the font is a virtual font
	 */
	protected boolean virtualFont;
	/**
	 * Base font of virtual font
	 */
	protected FontTableEntry virtualBase;
	/**
	 * Text tokens are skipped while this is non-zero; reset when a group closes
	 */
	protected int skipText;

	/**
	 * Every entry starts as an unnamed font of family "nil". The code page comes from the
	 * importer's default encoding, so an entry without a charset still has a code page to decode
	 * with.
	 */
	public FontTableEntry(RtfImporter module)
	{
		super(module);
		fontNumber = 0;
		fontFamily = "nil";
		fontCharset = 0;
		fontPitch = 0;
		fontName = "";
		fontNameAlternate = "";
		fontBias = 0;
		fontCodePage = getModule().getDefaultEncoding();
		baseFontIndex = 0;
		fontIndex = 0;
		virtualFont = false;
		virtualBase = null;
		skipText = 0;
	}

	/**
	 * Returns the font number (fXX) of this font entry
	 */
	public int getFontNumber()
	{
		return fontNumber;
	}

	/**
	 * Returns the display name of this font (alt name if font name is empty)
	 */
	public String getDisplayName()
	{
		// "??" counts as no name, so the alternate name is used instead. Example: name "??" and
		// alternate "Arial" gives "Arial". Without an alternate, the raw name is returned, even
		// when it is "" or "??".
		if (fontName.length() != 0 && !fontName.equals("??"))
			return fontName;
		if (fontNameAlternate.length() > 0)
			return fontNameAlternate;

		return fontName;
	}

	/**
	 * Returns alternate font name, if present
	 */
	public String getFontNameAlternate()
	{
		return fontNameAlternate;
	}

	public void setFontName(String fontName)
	{
		this.fontName = fontName;
	}

	/**
	 * The font's pitch (fprq), which the encoding conversion carries as the font family number
	 */
	public int getFontFamily()
	{
		return fontPitch;
	}

	public String getFontName()
	{
		return getDisplayName();
	}

	public int getCodepage()
	{
		return fontCodePage;
	}

	public int getCharset()
	{
		return fontCharset;
	}

	public void setFontFamily(String fontFamily)
	{
		this.fontFamily = fontFamily;
	}

	public int getCodePage()
	{
		return fontCodePage;
	}

	public void setCodePage(int fontCodePage)
	{
		this.fontCodePage = fontCodePage;
	}

	public int getBaseFontIndex()
	{
		return baseFontIndex;
	}

	public void setBaseFontIndex(int baseFontIndex)
	{
		this.baseFontIndex = baseFontIndex;
	}

	public int getFontIndex()
	{
		return fontIndex;
	}

	/**
	 * Maps an RTF font charset to a code page.
	 * 
	 * @param charset RTF font charset
	 */
	public static int codePageForCharset(int charset)
	{
		// Charsets 0 and 1 both map to 1252, and 77 and 256 both map to 10000. Any charset not
		// listed is returned unchanged, so charset 300 becomes code page 300.
		switch (charset)
		{
			case 0:
				return 1252;
			case 1:
				return 1252; // Windows
			case 2:
				return -1001; // Symbol
			case 77:
				return 10000; // Macintosh Roman
			case 128:
				return 932; // Japanese Shift-JIS
			case 129:
				return 949; // Korean Hangul
			case 130:
				return 1361; // Korean Johab
			case 134:
				return 936; // China (PRC, Singapore)
			case 136:
				return 950; // TChinese (Taiwan, Hongkong)
			case 161:
				return 1253; // Greek
			case 162:
				return 1254; // Turkish
			case 163:
				return 1258; // Vietnamese
			case 177:
				return 1255; // Hebrew
			case 178:
				return 1256; // Arabic
			case 179:
				return -9000; // Arabic Traditional
			case 180:
				return -9001; // Arabic user
			case 181:
				return -9002; // Hebrew user
			case 186:
				return 1257; // Baltic
			case 204:
				return 1251; // Cyrillic
			case 222:
				return 874; // Thai
			case 238:
				return 1250; // Eastern European
			case 254:
				return 437; // PC 437
			case 255:
				return 850; // OEM
			case 256:
				return 10000; // Mac
			default:
				return charset;
		}
	}

	@Override
	public boolean handleToken(RtfToken token) throws UpcastException
	{
		boolean result = false;
		// Returns true only for the commands listed. Everything else returns false, which leaves
		// the token to the caller.
		switch (token.getCommand())
		{
			case 3:
			case 6:
				// text
				if ((char) token.getValue() != ';' && skipText == 0)
					fontName += new Character((char) token.getValue()).toString();
				result = true;
				break;
			case 4:
				// group open
				result = true;
				break;
			case 5:
				// group close
				skipText = 0;
				result = true;
				break;
			case 139:
				fontNumber = token.getValue();
				result = true;
				break;
			case 140:
				fontFamily = "roman";
				result = true;
				break;
			case 141:
			case 237:
				// A charset overwrites the code page. So a code page token that comes before the
				// charset is lost, and one that comes after the charset wins.
				fontCharset = token.getValue();
				fontCodePage = codePageForCharset(fontCharset);
				result = true;
				break;
			case 142:
				fontPitch = token.getValue();
				result = true;
				break;
			case 287:
			case 755:
			case 756:
				fontFamily = "nil";
				result = true;
				break;
			case 288:
				fontFamily = "swiss";
				result = true;
				break;
			case 289:
				fontFamily = "modern";
				result = true;
				break;
			case 290:
				fontFamily = "script";
				result = true;
				break;
			case 291:
				fontFamily = "decor";
				result = true;
				break;
			case 292:
				fontFamily = "tech";
				result = true;
				break;
			case 293:
				fontFamily = "bidi";
				result = true;
				break;
			case 294:
				fontBias = token.getValue();
				result = true;
				break;
			case 295:
				fontCodePage = token.getValue();
				result = true;
				break;
		}

		return result;
	}

	/**
	 * Returns the base font name, for example "Arial" for "Arial Cyr".
	 * Only works if the font name ends with a well-known suffix such as
	 * " CE", " Baltic" etc.; otherwise, null is returned.
	 */
	private static final String FAMILY_SUFFIXES[] = { " Cyr", " (Hebrew)", " (Vietnamese)", " Greek", " (Arabic)", " CE", " Baltic" };

	/**
	 * Strips at most one suffix, the first match in array order, and returns null when none
	 * matches. Example: "Times New Roman CE" gives "Times New Roman".
	 */
	public String getBaseName()
	{
		String fn = getDisplayName();
		for (int i = 0; i < FAMILY_SUFFIXES.length; i++)
		{
			if (fn.endsWith(FAMILY_SUFFIXES[i]))
				return fn.substring(0, fn.length() - FAMILY_SUFFIXES[i].length());
		}
		return null;
	}

	/**
	 * Resolves a virtual font: if this font is virtual and has a base font,
	 * returns the base font instead.
	 */
	public FontTableEntry resolveVirtual()
	{
		// Resolves one level only. A base that is itself virtual is returned as it is, and a
		// virtual font with no base returns itself.
		if (virtualFont && (virtualBase != null))
			return virtualBase;
		else
			return this;
	}

	public int getFontPitch()
	{
		return fontPitch;
	}

	public int getPitch()
	{
		return getFontPitch();
	}

	public String getName()
	{
		return getDisplayName();
	}

	public String getFamily()
	{
		return fontFamily;
	}

	/**
	 * The font that carries the name and family: the base font of a virtual font, else this one.
	 */
	public FontTableEntry getFontEntry()
	{
		return resolveVirtual();
	}

	@Override
	public String toString()
	{
		// realfont shows the display name of the resolved entry, not of this one.
		return "{fontNumber=" + fontNumber + ";" + "fontFamily=" + fontFamily + ";" + "fontCharset=" + fontCharset + ";" + "fontPitch=" + fontPitch + ";" + "fontName=\"" + fontName + "\"" + ";" + "fontNameAlternate=\"" + fontNameAlternate + "\"" + ";" + "realfont=\""
				+ resolveVirtual().getDisplayName() + "\"" + ";" + "fontBias=" + fontBias + ";" + "fontCodePage=" + fontCodePage + ";" + "virtualFont=" + virtualFont + ";" + "virtualbase="
				+ (virtualBase == null ? "(n/a)" : "\"" + virtualBase.getDisplayName() + "\"") + "}";

	}

	public void setVirtualFont(boolean v)
	{
		virtualFont = v;
	}

	public void setVirtualBase(FontTableEntry b)
	{
		virtualBase = b;
	}
}

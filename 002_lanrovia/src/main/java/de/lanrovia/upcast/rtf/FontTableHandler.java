package de.lanrovia.upcast.rtf;

import de.lanrovia.util.UpcastException;
import de.lanrovia.upcast.modules.context.RtfImporter;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Contains information about all fonts declared by an RTF document.
 *
 */
public class FontTableHandler extends RtfDestination {

	/**
	 * Table of all fonts appearing in the rtf document, keyed by font number.
	 */
	private HashMap<Integer, FontTableEntry> fonts = new HashMap<>();
	/**
	 * Font that is currently being built.
	 */
	protected FontTableEntry currentFont = null;
	/**
	 * Flag indicating whether a font was just completed.
	 */
	protected boolean fontPending = false;

	/**
	 * Adds a default "Times" font to the table.
	 */
	public FontTableHandler addDefaultFont() {
		// createFont stores any font still in progress first. The default font is keyed by its own
		// font number.
		currentFont = createFont();
		currentFont.setFontName("Times");
		fonts.put(new Integer(currentFont.getFontNumber()), currentFont);
		currentFont = null;
		return this;
	}

	/**
	 * Default font size (half points) of the styles, as the style table sets it.
	 */
	protected int defaultFontSize = 24;

	public void setDefaultFontSize(int defaultFontSize) {
		this.defaultFontSize = defaultFontSize;
	}

	/** the font a style without a font of its own gets: the document's default font */
	public int getCurrentFontIndex() {
		return getImporter().getRootDestination().getDefaultFontId();
	}

	public FontTableHandler(RtfImporter module) {
		super(module);
	}

	@Override
	public boolean processToken(RtfToken token) throws UpcastException {
		switch (token.getId()) {
			case 4 :
				level++;
				break;

			case 5 :
				level--;
				// The unfinished last font must be stored before resolving, because both passes
				// see only fonts already in the map.
				if (level == 0) {
					if (currentFont != null) {
						// store the font still being built
						fonts.put(new Integer(currentFont.getFontNumber()), currentFont);
						currentFont = null;
					}
					resolveFontFamilies();
					if (getLogger().isDebugEnabled())
						getLogger().verbose("final font table:" + toString());
					return false;
				}
				// A font completed by ";" is stored only when the next level closes, not at the
				// semicolon itself.
				if (fontPending) {
					fontPending = false;
					fonts.put(new Integer(currentFont.getFontNumber()), currentFont);
					currentFont = null;
				}
				break;

			case 6 :
				// a ";" character completes the current font descriptor
				if ((char) token.getParam() == ';')
					fontPending = true;
				if (currentFont != null)
					currentFont.handleToken(token);
				break;

			case 101 :
				level = 1;
				// Opening the table starts a new map, dropping any font added earlier by
				// addDefaultFont.
				fonts = new HashMap<>();
				break;

			case 139 :
				// createFont has already stored the previous font, so any pending store is
				// cleared.
				fontPending = false;
				currentFont = createFont();
				// pass the font number token on to the new font
				currentFont.handleToken(token);
				break;

			case 286 :
				// skip this destination
				UnknownDestination sub = new UnknownDestination(getImporter());
				// The destination is skipped with a throwaway UnknownDestination, never set as
				// child.
				sub.skipToken(token);
				break;

			default :
				// Processing does not stop after delegating. The same token also reaches the
				// current font.
				if (token.isDestination()) {
					setChild(new UnknownDestination(getImporter()));
					delegateToken(token);
				}
				if (currentFont != null)
					currentFont.handleToken(token);
				break;
		}
		return true;
	}

	private FontTableEntry createFont() {
		if (currentFont != null) {
			// A font with the same number replaces the earlier entry.
			fonts.put(new Integer(currentFont.getFontNumber()), currentFont);
			currentFont = null;
		}
		return new FontTableEntry(getImporter());
	}

	public FontTableEntry getFont(int idx) {
		return (FontTableEntry) fonts.get(new Integer(idx));
	}

	public FontTableEntry findFont(int idx) {
		return getFont(idx);
	}

	public FontTableEntry getEntry(int idx) {
		return getFont(idx);
	}

	/**
	 * The number of the font with the given name, added to the table if it is not there.
	 */
	public int indexOf(String fname) {
		return findOrAddFont(fname);
	}

	private void resolveFontFamilies() {
		Iterator it = fonts.keySet().iterator();
		while (it.hasNext()) {
			Integer i = (Integer) it.next();
			FontTableEntry fte = getFont(i.intValue());

			// first see if font is defined; if not, try alternate name
			int fontIndex = -1;
			// Lookup tries the display name first, then the alternate name. Fonts with no mapping
			// index, or whose code page is -1, are left unchanged.
			if (fte.getDisplayName().length() > 0) {
				fontIndex = getEnvironment().getFontConfig().lookupStandardFont(fte.getDisplayName());
			}
			if (fontIndex < 0 && fte.getFontNameAlternate().length() > 0) {
				fontIndex = getEnvironment().getFontConfig().lookupStandardFont(fte.getFontNameAlternate());
			}
			if (fontIndex < 0 || getEnvironment().getFontConfig().getStandardFontCodepage(fontIndex) == -1)
				// family could not be resolved; skip
				continue;

			// resolve font family...
			// store codepage...
			fte.setCodePage(getEnvironment().getFontConfig().getStandardFontCodepage(fontIndex));
			fte.setBaseFontIndex(getEnvironment().getFontConfig().getStandardFontUnicodeOffset(fontIndex));

			String fam = getEnvironment().getFontConfig().getStandardFontType(fontIndex);
			if (fam.equals("roman")) {
				fte.setFontFamily("roman");
			} else if (fam.equals("swiss")) {
				fte.setFontFamily("swiss");
			} else if (fam.equals("symbol")) {
				// "symbol" maps to "tech". A family name not listed here leaves the font family
				// untouched.
				fte.setFontFamily("tech");
			} else if (fam.equals("modern")) {
				fte.setFontFamily("modern");
			} else if (fam.equals("script")) {
				fte.setFontFamily("script");
			} else if (fam.equals("decor")) {
				fte.setFontFamily("decor");
			} else if (fam.equals("tech")) {
				fte.setFontFamily("tech");
			} else if (fam.equals("bidi")) {
				fte.setFontFamily("bidi");
			} else if (fam.equals("nil")) {
				fte.setFontFamily("nil");
			}
		}
		// pass 2: handle virtual (composite) fonts
		it = fonts.keySet().iterator();
		while (it.hasNext()) {
			Integer i = (Integer) it.next();
			FontTableEntry fte = getFont(i.intValue());
			String ref;
			if ((ref = fte.getBaseName()) != null) {
				// the font is based on another font
				FontTableEntry base = findFont(ref);
				if (base != null) {
					fte.setVirtualFont(true);
					fte.setVirtualBase(base);
				}
			}
		}
	}

	public int findOrAddFont(String fname) {
		Integer retval = null;

		// look for a font with the desired display name
		for (Iterator it = fonts.keySet().iterator(); it.hasNext();) {
			FontTableEntry fte = (FontTableEntry) fonts.get(retval = (Integer) it.next());
			if (fte.getDisplayName().equals(fname))
				return retval.intValue();
		}

		// look for a font with the desired alternate name
		for (Iterator it = fonts.keySet().iterator(); it.hasNext();) {
			FontTableEntry fte = (FontTableEntry) fonts.get(retval = (Integer) it.next());
			if (fte.getFontNameAlternate().equals(fname))
				return retval.intValue();
		}

		// the font does not already exist in the table;
		// add a new one

		FontTableEntry newFont = new FontTableEntry(getImporter());
		// set up codepage, base font index, font family and name

		int codePage;
		// The code page is set only when the mapping gives a value other than -1.
		if ((codePage = getEnvironment().getFontConfig().getStandardFontCodepage(getEnvironment().getFontConfig().lookupStandardFont(fname))) != -1) {
			newFont.setCodePage(codePage);
		}
		newFont.setBaseFontIndex(getEnvironment().getFontConfig().getStandardFontUnicodeOffset(getEnvironment().getFontConfig().lookupStandardFont(fname)));
		newFont.setFontFamily("nil");
		newFont.setFontName(fname);

		int size;
		// The new font is numbered by the first free number from the current map size. With fonts
		// 0, 1 and 2, the new one becomes 3.
		size = fonts.size();
		while (fonts.containsKey(new Integer(size)))
			size++;
		fonts.put(new Integer(size), newFont);
		return size;
	}

	/**
	 * Finds a declared font by its display name or, failing that,
	 * by its alternate name.
	 *
	 * @param fname the font name to look for.
	 * @return a <code>FontTableEntry</code> object describing the
	 * 	font found, or <code>null</code> in case no font matches.
	 */
	public FontTableEntry findFont(String fname) {
		Integer retval = null;

		// look for a font with the desired display name
		for (Iterator it = fonts.keySet().iterator(); it.hasNext();) {
			FontTableEntry fte = (FontTableEntry) fonts.get(retval = (Integer) it.next());
			if (fte.getDisplayName().equals(fname))
				return fte;
		}

		// look for a font with the desired alternate name
		for (Iterator it = fonts.keySet().iterator(); it.hasNext();) {
			FontTableEntry fte = (FontTableEntry) fonts.get(retval = (Integer) it.next());
			if (fte.getFontNameAlternate().equals(fname))
				return fte;
		}

		return null;
	}

	@Override
	public String toString() {
		return fonts.toString();
	}
}

package de.lanrovia.util.enc;

import de.lanrovia.util.IntegerFactory;
import de.lanrovia.util.Pair;
import de.lanrovia.util.Utility;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.log.StaticLogger;
import de.lanrovia.util.style.CSS2Parser;
import de.lanrovia.util.style.CSSProperties;
import de.lanrovia.util.style.val.CSSIntValue;
import de.lanrovia.util.style.val.CSSValue;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Stack;
import java.util.StringTokenizer;

/**
 * standard fonts: the list of font definitions read from the default font
 * definitions followed by the user overrides. Each font can have its own
 * codepage, unicode offset, render hints and RTF type; these are given
 * as a CSS2 property list per font.
 */

public class StandardFonts extends ArrayList implements FallbackFont {
	private static LogSource logger = StaticLogger.getLogger();
	private String defaultFontsSystemID = "";
	
	private static final int kSupplement = 0;
	private static final int kOverride = 1;
	private static final int kReplace = 2;

	/** the user override source, as read in the constructor.
	 */
	private StringBuffer userOverrideSourcecode = new StringBuffer(6000);

	private static final String kOptionFontSearchList = "@font-search-list";
	private static final String kOptionMode = "@mode";

	/*****************************************/
	private class StandardFont extends FontProxyImpl {
		public StandardFont(String fontName, int codepage, int unicodeOffset, int renderhints, String rtfType) {
			super(fontName, codepage, unicodeOffset, renderhints, rtfType);
		}

		//---------------------------[ doesMatch ]--------------------
		/** if caseSensitive is true, text has to match exactly. Otherwise,
		 *  the text has to match the font's name, case-insensitive. 
		 *  if partial = true, then a partial match (based on string name)
		 *  is good enough. If caseSensitive is false, this match is 
		 *  case-insensitive too. Partial matches are not weighed
		 *  in any way but will just normally be last in an ordered
		 *  list.
		 */
		public String doesMatch(String text, boolean caseSensitive, boolean partial) {
			// Partial matching means the stored name occurs inside text, not the reverse: entry
			// "Arial" matches "Arial Narrow", but entry "Arial Narrow" does not match "Arial". The
			// stored name is returned, not text.
			if (caseSensitive) {	
				if (text.equals(getFontName())) return getFontName();
				else if (partial) {
					if (text.startsWith(getFontName())) return getFontName();
					else if (text.indexOf(getFontName())>=0) return getFontName();
				}
			} else {
				// Both sides are folded with the default locale's toLowerCase.
				if (text.toLowerCase().equals(getFontName().toLowerCase())) return getFontName();
				else if (partial) {
					if (text.toLowerCase().startsWith(getFontName().toLowerCase())) return getFontName();
					else if (text.toLowerCase().indexOf(getFontName().toLowerCase())>=0) return getFontName();
				}
			}
			return null;
		}
	}
	//--------------------------------------
	private ArrayList secondaryFonts = null;
	/**
	 * Holds the combined source only until initialize() has parsed it.
	 */
	String fontDefs = null;
	//---------------------------------
	private int defaultCodepage = 1252;

	/** initialize from the default definitions and the user overrides;
	 *  read errors are ignored.
	 */
	public StandardFonts(InputProxy inputUserOverrides, InputProxy inputDefs) {
		// Read failures, including a null proxy, leave that part empty instead of failing the
		// constructor.
		StringBuffer definitions = new StringBuffer(6000);
		int i;
		try {
			Reader reader = inputDefs.getCharacterStream();
			try {
				while ((i=reader.read())>=0) definitions.append((char) i);
			} finally {
				try { reader.close(); } catch (Exception e3) {}
			}
			// Only set when the defaults were read fully. Otherwise getDefaultLocation() returns
			// "".
			this.defaultFontsSystemID = inputDefs.toString();
		} catch (Exception e2) {}
		try {
			Reader reader = inputUserOverrides.getCharacterStream();
			try {
				while ((i=reader.read())>=0) this.userOverrideSourcecode.append((char) i);
			} finally {
				try { reader.close(); } catch (Exception e3) {}
			}
		} catch (Exception e2) {} 
		finally {
			// Added even if reading the user overrides fails. It resets the insert position to 0,
			// so user entries go to the front of the list and win lookups over default entries of
			// the same name.
			definitions.append("@mode override\n");
		}
		definitions.append(this.userOverrideSourcecode);
		fontDefs = definitions.toString();
		initialize();
	}

	//---------------------------------[ initialize ]-----------
	private void initialize() {
		parseFontDefinitionString(this.fontDefs);
		this.fontDefs = null;
		logger.verbose("Standard font definitions: \n{0}", this);
	}

	//------------------------[ parseFontDefinitionString ]--------
	/** line-based parser for the font definition source. Lines shorter
	 *  than 3 characters and lines starting with "//" or "#" are skipped;
	 *  lines starting with '@' are options (@font-search-list, @mode);
	 *  all other lines have the form "names=properties", where the
	 *  properties are parsed as a CSS2 property list.
	 */
	private void parseFontDefinitionString(final String fontDefs) {
		String srcLine;
		// The list starts empty and the insert position advances with each entry, so the defaults
		// land in source order.
		int mode = kOverride;
		LineNumberReader reader = new LineNumberReader(new InputStreamReader(new ByteArrayInputStream(fontDefs.getBytes())));
		int lineNumber = 0;
		int substituteCounter = 0;
		try { 
			// Lines are counted over the combined text, so errors in user overrides report numbers
			// that include the default lines and the inserted @mode line.
			while ((srcLine = reader.readLine())!=null) {
				lineNumber++;

				// skip short lines and comments:
				if (srcLine.length()<3) {
					continue;
				}
				if (srcLine.startsWith("//") || srcLine.startsWith("#")) {
					continue;
				}

				// lines starting with '@' are options:
				if (srcLine.startsWith("@")) {
					if (srcLine.startsWith(kOptionFontSearchList)) {
						// the list is replaced, except in supplement mode when a list already exists
						String substrack = srcLine.substring(kOptionFontSearchList.length());
						StringTokenizer tkr = new StringTokenizer(substrack, ",", false);
						// A repeated search list replaces the previous one, except in supplement
						// mode, where an existing list stays. Example: the defaults set "A,B" and
						// a supplement section sets "C", so the list stays A,B.
						boolean execFontSearchList = (mode==kSupplement && secondaryFonts!=null)?false:true;
						if (execFontSearchList) {
							secondaryFonts = new ArrayList();
							String fontName;
							try {
								while (tkr.hasMoreTokens()) {
									fontName = tkr.nextToken().trim();
									fontName = Utility.resolveNumericalEntities(fontName);
									fontName = Utility.parseCSS2Identifier(fontName);
									secondaryFonts.add(fontName);
								}
							} catch (Exception e2) {
								logger.error("Error in font configuration (line "+lineNumber+"): error in "+kOptionFontSearchList+" statement ["+e2.toString()+"]");
							}
						}
					} else if (srcLine.startsWith(kOptionMode)) {
						String substrack = srcLine.substring(kOptionMode.length());
						StringTokenizer tkr = new StringTokenizer(substrack, ",", false);
						try { 
							while (tkr.hasMoreTokens()) {
								String mdSymbol = tkr.nextToken().trim();
								if (mdSymbol.equals("replace")) {
									logger.debug("clearing standard fonts due to @mode replace");
									mode = kReplace;
									// Clears the defaults too. Later entries are appended, since
									// replace falls to the default branch below.
									this.clear();
								} else if (mdSymbol.equals("override")) {
									mode = kOverride;
									// Later override entries go to the front again, ahead of
									// everything added so far.
									substituteCounter = 0;
								} else if (mdSymbol.equals("supplement")) {
									mode = kSupplement;
								} else {
									// An unknown symbol leaves the current mode unchanged.
									logger.error("Error in font configuration (line "+lineNumber+"): error in "+kOptionMode+" statement: unknown option '"+mdSymbol+"', using default 'override'");
								}
							}
						} catch (Exception e3) {
							logger.error("Error in font configuration (line "+lineNumber+"): error in "+kOptionMode+" statement ["+e3.toString()+"]");
						}
					} else {
						logger.warn("Error in font configuration (line "+lineNumber+"), unknown option: "+srcLine);
					}

				} else {
					if (srcLine.indexOf("=")<0) {
						logger.error("Error in font configuration (line "+lineNumber+"): missing '=' in definition: "+srcLine);
						continue;
					}
					// split the source line into the font name list and the actual definition:
					String fontAliases = srcLine.substring(0,srcLine.indexOf("="));
					String fontProperties = srcLine.substring(srcLine.indexOf("=")+1);
					// fonts may have several font-name aliases, all of which
					// will match this font record:
					ArrayList currentFontNames = new ArrayList();
					StringTokenizer tokenizer = new StringTokenizer(fontAliases, ",", false);
					String currentFontName;
					while (tokenizer.hasMoreTokens()) {
						currentFontName = tokenizer.nextToken().trim();
						currentFontName = Utility.resolveNumericalEntities(currentFontName);
						currentFontName = Utility.parseCSS2Identifier(currentFontName);
						currentFontNames.add(currentFontName);
					}
					// set defaults for this font:
					int codepage = 1252;
					int offset = 0x00;
					int renderhints = 0;
					String staticType = "nil";

					// and handle CSS2 definition for this font:
					try {
						CSS2Parser p = new CSS2Parser();
						ArrayList nodes = null;
						Stack properties;

						properties = p.parsePropertyList(fontProperties);
						Pair currentProperty;
						String propertyName;
						for (int i=0; i<properties.size(); i++) {
							currentProperty = (Pair) properties.elementAt(i);
							propertyName = currentProperty.first().toString();
							// The prefix is optional: "-ilx-charset" and "charset" map to the same
							// property.
							if (propertyName.startsWith("-ilx-")) { 
								propertyName = propertyName.substring("-ilx-".length());
							}
							switch (CSSProperties.translateToId(propertyName)) {
								case 227: // RTF type
									staticType = ((CSSValue) (currentProperty.second())).getAsString();
									break;
								case 228: // unicode offset
									String val = ((CSSValue) (currentProperty.second())).getAsString();
									// Any other value leaves the offset unchanged. Example:
									// "U-F000" gives 0xf000, the same as "private".
									if (val.equals("normal")) {
										offset = 0x00;
									} else if (val.equals("private")) {
										offset = 0xf000;
									} else if (val.startsWith("U-") || val.startsWith("u-")) {
										try {
											offset = Integer.parseInt(val.substring(2), 16);
										} catch (Exception e) {
											// On a bad hex number the offset keeps its previous
											// value.
											logger.error("Error while processing the standard font configuration, line #"+lineNumber+", property "+currentProperty.first().toString()+": "+e.getMessage());
										}
									}
									break;
								case 254: // charset
									// A non-integer value throws here. The catch below then skips
									// the remaining properties, but the font is still added with
									// the values set so far.
									codepage = ((CSSIntValue) currentProperty.second()).getAsInteger();
									break;
								case 274: // size adjust
									String adjustString = ((CSSValue) (currentProperty.second())).getAsString();
									if (adjustString.equals("auto")) {
										// Bit 0 comes from size adjust, and any value but "always"
										// clears it.
										renderhints &= ~1;
									} else if (adjustString.equals("always")) {
										renderhints |= 1;
									} else {
										renderhints &= ~1;
									}
									break;
								case 275: // rendering
									String rendering = ((CSSValue) (currentProperty.second())).getAsString();
									if (rendering.equals("auto")) {
										// Bits 1 and 2 come from rendering. "font" and "field"
										// only set their own bit, so giving both in turn yields 6,
										// until "auto" or an unknown value clears both.
										renderhints &= ~6;
									} else if (rendering.equals("field")) {
										renderhints |= 4; 
									} else if (rendering.equals("font")) {
										renderhints |= 2;
									} else {
										renderhints &= ~6;
									}
									break;
								default:
									break;
							}
						}
					} catch (Exception e3) {
						e3.printStackTrace();
						System.out.println(e3);
						logger.error("Error while processing the standard font configuration, line #"+lineNumber+": "+e3.getMessage());
					}
					// add this standard font entry:
					for (int ii=0; ii<currentFontNames.size(); ii++) {
						StandardFont newEntry = new StandardFont((String) currentFontNames.get(ii), codepage, offset, renderhints, staticType);
						switch (mode) {
							case kSupplement:
								add(newEntry);
								break;
							case kOverride:
								// Example: defaults A,B followed by override entries C,D give the
								// order C,D,A,B.
								add(substituteCounter++, newEntry);
								break;
							default:
								add(newEntry);
								break;
						}
					}
				}
			}
		} catch (Exception e) {}
		/* now resolve substitute fonts list: 
		 */
		ArrayList newSecondaryFonts = new ArrayList();
		if (secondaryFonts==null) {
			secondaryFonts = new ArrayList();
		}
		// Names are resolved with partial matching. Names without a match are dropped, and the
		// list then holds the font entries themselves.
		for (int i=0; i<secondaryFonts.size(); i++) {
			int pos = lookupStandardFont((String) secondaryFonts.get(i));
			if (pos>-1) {
				newSecondaryFonts.add(this.get(pos));
			}
		}
		this.secondaryFonts = newSecondaryFonts;
	}

	/**
	 * @return the font name used as a key in the user-specific font overrides repository;
	 *         we'll search for an exact equal match, but if that fails, well do case-insensitive
	 *         matching, and if that fails too, we'll search for a font name that matches
	 *         as a substring. The repository font name has to be *contained* in the
	 *         user-specified name, not the other way around.
	 */
	public String lookupStandardFontMatchingName(String name) {
		// Three full passes, so an exact match anywhere beats a case-insensitive or partial match
		// earlier in the list. Example: with entries "arial" and "Arial", "Arial" returns the
		// second.
		int pos;
		String empty = null;
		String result;
		logger.debug("looking up font name ''{0}'' in fonttable of size {1}", name, IntegerFactory.get(size()));
		// first, try if that font used *exactly* this name:
		for (pos=0; pos<size(); pos++) if ((result=((StandardFont) get(pos)).doesMatch(name, true, false))!=null) return result;
		// next, allow a case-insensitive match:
		for (pos=0; pos<size(); pos++) if ((result=((StandardFont) get(pos)).doesMatch(name, false, false))!=null) return result;
		// and finally: do partial matches. This may mess up the order.
		for (pos=0; pos<size(); pos++) if ((result=((StandardFont) get(pos)).doesMatch(name, false, true))!=null) return result;
		return null;
	}

	/**
	 * @return the font definition index matching the specified font name.  Search rules are the same
   *         as for lookupStandardFontMatchingName, except we're returning the index into the current
   *         internal ArrayList, or -1.
	 */
	public int lookupStandardFont(String name) {
		// Same pass order as above, so the earliest exact match wins before any looser one.
		int pos;
		logger.debug("looking up font name ''{0}'' in fonttable of size {1}", name, IntegerFactory.get(size()));
		// first, try if that font used *exactly* this name:
		for (pos=0; pos<size(); pos++) if (((StandardFont) get(pos)).doesMatch(name, true, false)!=null) return pos;
		// next, allow a case-insensitive match:
		for (pos=0; pos<size(); pos++) if (((StandardFont) get(pos)).doesMatch(name, false, false)!=null) return pos;
		// and finally: do partial matches. This may mess up the order.
		for (pos=0; pos<size(); pos++) if (((StandardFont) get(pos)).doesMatch(name, false, true)!=null) return pos;
		return -1;
	}

	/**
	 * @return the font definition index matching the specified font name.  Search rules are the same
	 *         as for lookupStandardFont, except partial matches are NOT allowed; returns the index
	 *         into the current internal ArrayList, or -1.
	 */
	 public int lookupStandardFontExact(String name) {
		 // Without the partial pass, "Arial Narrow" does not find entry "Arial".
		 int pos;
		 logger.debug("looking up font name ''{0}'' in fonttable of size {1}", name, IntegerFactory.get(size()));
		 // first, try if that font used *exactly* this name:
		 for (pos=0; pos<size(); pos++) if (((StandardFont) get(pos)).doesMatch(name, true, false)!=null) return pos;
		 // next, allow a case-insensitive match:
		 for (pos=0; pos<size(); pos++) if (((StandardFont) get(pos)).doesMatch(name, false, false)!=null) return pos;
		 return -1;
	 }

	/** @return the codepage to use for standard font, or -1 if that's a not-found condition.
	 */
	public int getStandardFontCodepage(int font) {
		// An index out of range, including the -1 the lookups return, gives -1. Only non-negative
		// indexes are logged.
		try {
			StandardFont fa = ((StandardFont) get(font));
			return fa.getCodepage();
		} catch (Exception e) {
			if (font>=0) logger.error("while trying to retrieve codepage of standard font #"+font+": "+e.getMessage());
			return -1;
		}
	}

	/** @return the type used for the current standard font, based on RTF tags.
	 */
	public String getStandardFontType(int font) {
		// A failed lookup returns "nil", the parser's default type.
		try {
			return ((StandardFont) get(font)).getFontType();
		} catch (Exception e) {
			if (font>=0) logger.error("while trying to retrieve RTF type of standard font #"+font+": "+e.getMessage());
			return "nil";
		}
	}

	/** @return the unicode offset to use for this font
	 */
	public int getStandardFontUnicodeOffset(int font) {
		// A failed lookup returns 0, the parser's default offset.
		try {
			StandardFont fa = ((StandardFont) get(font));
			return fa.getUnicodeOffset();
		} catch (Exception e) {
			if (font>=0) logger.error("while trying to retrieve Unicode Offset of standard font #"+font+": "+e.getMessage());
			return 0;
		}
	}

	/** @return the rendering hints to use for this font
	 */
	public int getStandardFontRenderhints(int font) {
		// A failed lookup returns 0, meaning no hint bits set.
		try {
			StandardFont fa = ((StandardFont) get(font));
			return fa.getRenderhints();
		} catch (Exception e) {
			if (font>=0) logger.error("while trying to retrieve rendering hints of standard font #"+font+": "+e.getMessage());
			return 0;
		}
	}

	public String getDefaultLocation() {
		return defaultFontsSystemID; 
	}

	/** return the fonts of the configured font search list, resolved to font entries
	 *
	 */
	public ArrayList getSecondaryFontList() {
		// Never null after construction, but may be empty.
		return this.secondaryFonts;
	}

	public FontProxy makeFontProxyExact(String theName) {
		// Returns the stored entry itself, so setting its fontconfig flag changes the table.
		int fontId = lookupStandardFontExact(theName);
		if (fontId != -1) {
			return (FontProxy) this.get(fontId);
		} else {
			logger.error("cannot create FontProxy for requested font "+theName);
			return null;
		}
	}

	public FontProxy makeFontProxy(String theName) {
		int fontId = lookupStandardFont(theName);
		if (fontId != -1) {
			return (FontProxy) this.get(fontId);
		} else {
			logger.error("cannot create FontProxy for requested or similarly named font "+theName);
			return null;
		}
	}

	public final String getUserOverrideSourcecode() { 
		// Only the user overrides, without the defaults or the inserted @mode line.
		return Utility.convertLineEndings(this.userOverrideSourcecode.toString(), "\n");
	}
}

/*
 * Converts characters between legacy code pages and Unicode, and turns Unicode codepoints into
 * output text. A static table maps code page numbers to encoding objects. loadEncodings or
 * ensureEncodingsLoaded fills it, custom .encoding files extend it, and it must be filled before
 * an instance is built, because the constructor resolves the default encoding from it. Each
 * instance decodes input chars through a font's code page, carrying two-byte state between
 * decodeChar calls, and finds a font that can encode a given char. It also renders codepoints
 * through an output map parsed from a file, a resource or a string into charRefs and entityNames.
 * Call reset between text blocks so that a pending lead byte cannot join the first char of the
 * next block.
 */
package de.lanrovia.util.enc;

import static de.lanrovia.util.IntegerCache.valueOf;

import de.lanrovia.dialog.ProgressMonitor;
import de.lanrovia.util.Pair;
import de.lanrovia.util.enc.encodings.EncodingBase;
import de.lanrovia.util.enc.encodings.EncodingCP1250;
import de.lanrovia.util.enc.encodings.EncodingCP1251;
import de.lanrovia.util.enc.encodings.EncodingCP1252;
import de.lanrovia.util.enc.encodings.EncodingCP1253;
import de.lanrovia.util.enc.encodings.EncodingCP1254;
import de.lanrovia.util.enc.encodings.EncodingCP1255;
import de.lanrovia.util.enc.encodings.EncodingCP1256;
import de.lanrovia.util.enc.encodings.EncodingCP1257;
import de.lanrovia.util.enc.encodings.EncodingCP1258;
import de.lanrovia.util.enc.encodings.EncodingCP437;
import de.lanrovia.util.enc.encodings.EncodingCP737;
import de.lanrovia.util.enc.encodings.EncodingCP775;
import de.lanrovia.util.enc.encodings.EncodingCP850;
import de.lanrovia.util.enc.encodings.EncodingCP852;
import de.lanrovia.util.enc.encodings.EncodingCP855;
import de.lanrovia.util.enc.encodings.EncodingCP857;
import de.lanrovia.util.enc.encodings.EncodingCP860;
import de.lanrovia.util.enc.encodings.EncodingCP861;
import de.lanrovia.util.enc.encodings.EncodingCP862;
import de.lanrovia.util.enc.encodings.EncodingCP863;
import de.lanrovia.util.enc.encodings.EncodingCP864;
import de.lanrovia.util.enc.encodings.EncodingCP865;
import de.lanrovia.util.enc.encodings.EncodingCP866;
import de.lanrovia.util.enc.encodings.EncodingCP869;
import de.lanrovia.util.enc.encodings.EncodingCP874;
import de.lanrovia.util.enc.encodings.EncodingCP932;
import de.lanrovia.util.enc.encodings.EncodingCP936;
import de.lanrovia.util.enc.encodings.EncodingCP949;
import de.lanrovia.util.enc.encodings.EncodingCP950;
import de.lanrovia.util.enc.encodings.EncodingCustom;
import de.lanrovia.util.enc.encodings.EncodingJohab;
import de.lanrovia.util.enc.encodings.EncodingMacRoman;
import de.lanrovia.util.enc.encodings.EncodingNotFound;
import de.lanrovia.util.enc.encodings.EncodingPUA;
import de.lanrovia.util.enc.encodings.EncodingSymbol;
import de.lanrovia.util.enc.encodings.EncodingUnicode;
import de.lanrovia.util.enc.encodings.EncodingWingdings;
import de.lanrovia.util.enc.encodings.EncodingZapfDingbats;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.log.StaticLogger;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.filechooser.FileFilter;

public class UnicodeEncodingConverter {

	/**
	 * Shared by all instances and the static loaders; any constructor given a non-null log
	 * replaces it, so the most recently supplied log receives messages from every instance.
	 */
	private static LogSource logger = StaticLogger.getLogger();

	/**
	 * Picks custom encoding files by suffix, both for a directory listing (FilenameFilter) and for
	 * a Swing file chooser (FileFilter).
	 */
	public static class EncodingFileFilter extends FileFilter implements FilenameFilter {

		/* (non-Javadoc)
		 * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
		 */
		public boolean accept(File file, String name) {
			// The suffix test is case-sensitive, so "greek.ENCODING" is rejected.
			if (name.endsWith(".encoding"))
				return true;
			return false;
		}

		/* (non-Javadoc)
		 * @see javax.swing.filechooser.FileFilter#accept(java.io.File)
		 */
		public boolean accept(File f) {
			// Tests the whole absolute path, so a directory whose name ends in ".encoding" also
			// passes.
			if (f.getAbsolutePath().endsWith(".encoding"))
				return true;
			return false;
		}

		/* (non-Javadoc)
		 * @see javax.swing.filechooser.FileFilter#getDescription()
		 */
		public String getDescription() {
			return "Custom Encodings (*.encoding)";
		}
		
	}
	
	/**
	 * Shared code page table: Integer keys (made with valueOf) map to EncodingBase values.
	 * Negative keys hold symbol-font and special mappers, for example -1001 for Symbol.
	 * loadEncodings replaces the whole table, and loadCustomEncoding adds to it or overwrites
	 * entries.
	 */
	public static Hashtable encodings = new Hashtable();
	
	/**
	 * Output map from codepoint to output text; stays null until a map is loaded, and getCharRef
	 * then emits the char itself.
	 */
	private Map<Integer, String> charRefs = null;
	/**
	 * Reverse index from entity-style output strings (starting with '&' and ending with ';') to
	 * their codepoints; replaced by a new map on every map load.
	 */
	private Map<String, Integer> entityNames = new HashMap<String, Integer>();
	/**
	 * Code page of the char seen by the previous decodeChar call; a two-byte sequence is only
	 * completed when the second byte comes from the same code page.
	 */
	private int pendingCodepage = 0;
	/**
	 * Previous char handed to decodeChar, used as the lead byte when the next call completes a
	 * two-byte sequence.
	 */
	private char pendingChar = 0;
	

	/**
	 * True after a lead byte has been seen and its trail byte is still due.
	 */
	private boolean inTwoByteSequence = false;
	
	
	private EncodingBase defaultEncoding = null;	// (ANSI) default/ fall back encoding for 'weak' characters. [cp1252]
	
	private Properties entityProperties;
	/**
	 * The static encodings table must already be loaded, since setDefaultCodepage looks the
	 * default up in it.
	 */
	public UnicodeEncodingConverter(LogSource log, int defaultEncoding) {
		if (log != null)
			logger = log;
		setDefaultCodepage(defaultEncoding);
		
		entityProperties = new Properties();
		try {
			// A read failure is only logged, leaving the properties empty, so "named" @charref
			// ranges then store nothing.
			entityProperties.loadFromXML(getClass().getResourceAsStream("/de/lanrovia/upcast/resources/entities/w3c-named-entities.map"));
		} catch (IOException e) {
			logger.message(-15, e);
		}
	}
	
	/**
	 * An unknown code page falls back to 1252. If 1252 is missing as well, for example because the
	 * table was never loaded, defaultEncoding ends up null.
	 */
	public void setDefaultCodepage(int codepage) {
		defaultEncoding = (EncodingBase) encodings.get(valueOf(codepage));
		if (defaultEncoding == null) {
			logger.verbose("could net set default encoding to codepage {0} - using ANSI (CP1252) instead", valueOf(codepage)); 
			defaultEncoding = (EncodingBase) encodings.get(valueOf(1252));
		}
	}
	
	
	/** Sets the default code page (see setDefaultCodepage). */
	public void setCodepage(int codepage) {
		setDefaultCodepage(codepage);
	}
	
	/** The output text of a char (see getCharRef). */
	public String translate(int ucs, boolean attrVal) {
		return getCharRef(ucs, attrVal);
	}
	
	/** Loads the Unicode output map from its text (see loadUnicodeMapFromString). */
	public void loadMap(String mapData) throws Exception {
		loadUnicodeMapFromString(mapData);
	}
	
	/** Decodes a plaintext character. */
	public char decodeChar(FontDescriptor font, char c) {
		// 0xFFFE is the placeholder returned while a lead byte waits for its trail byte; callers
		// must treat it as "no char yet".
		char result = 0xFFFE;
		EncodingBase encoding = null;
		
		// try to map font to a (supported) codepage
		try {
			// An unmapped code page gives null here, so isTwoByteEncoding throws and the catch
			// switches to the default encoding with a synthetic font.
			encoding = (EncodingBase) encodings.get(valueOf(font.getCodepage()));
			// Any single-byte encoding clears the pending-sequence flag, so a waiting lead byte is
			// dropped as soon as a char of a one-byte font arrives.
			if (!encoding.isTwoByteEncoding())
				inTwoByteSequence = false;
		} catch (Exception e) {					// (illegal font / encoding mapping) 
			encoding = defaultEncoding;
			font = new DefaultFontDescriptor("char2unicode", encoding.getCodepage(), 0, 0);
		}
		// Three cases: the char starts a new two-byte sequence, it completes a pending one, or it
		// is decoded alone. In the first case nothing is emitted yet, and the char is stored as
		// pendingChar further down.
		if (!inTwoByteSequence && encoding.isStartOfTwoByteSequence(c)) {
			// starting two-byte sequence
			inTwoByteSequence = true;
			result = 0xFFFE;		// reserve a slot for the 'pending' char
		} else if (inTwoByteSequence) {
			inTwoByteSequence = false;
			// finishing two-byte sequence
			if (font.getCodepage() != pendingCodepage) {
				// The flag was cleared just above, so the recursive call decodes c as a fresh char
				// and the old lead byte is discarded.
				logger.message(-202, Integer.valueOf(pendingCodepage), font, valueOf(pendingChar), valueOf(c)); 
				return decodeChar(font, c);
			}
			try {
				// If the font's encoding cannot combine the pair, the default encoding is tried
				// next, but only when it also treats pendingChar as a lead byte; otherwise the
				// result is 0xFFFD (the replacement char).
				result = encoding.char2unicodeTwoByte(pendingChar, c);
			} catch (Exception e) {
				if (defaultEncoding.isTwoByteEncoding() && 
						defaultEncoding.isStartOfTwoByteSequence(pendingChar)) {
					try {
						result = defaultEncoding.char2unicodeTwoByte(pendingChar, c);
					} catch (Exception e2) {
						result = 0xFFFD;
						logger.message(-201, font, valueOf(pendingChar), valueOf(c), valueOf(0xFFFD));
					}
				} else {
					result = 0xFFFD;
					logger.message(-201, font, valueOf(pendingChar), valueOf(c), valueOf(0xFFFD));
				}
			}
		} else {
			// Single-char decode. A 0xFFFD result triggers two more attempts below: first as a
			// lead byte of the default (DBCS) encoding, then as a plain char of the default
			// encoding.
			result = encoding.char2unicode(font, c);
			if (result == 0xFFFD) {
				// A char that is supposed to belong to a one-byte encoding
				// can actually be the first byte of a two-byte (DBCS)
				// sequence of the default encoding - handle it as such.
				if (defaultEncoding.isStartOfTwoByteSequence(c)) {
					// Returns directly, so the pending fields are set here and the common update
					// after the branches is skipped.
					inTwoByteSequence = true;
					pendingCodepage = font.getCodepage();
					pendingChar = c;
					if (logger.isDebugEnabled())
						;
					return 0xFFFE;
				} else {
					// last chance: look with the default encoding!
					if (defaultEncoding.char2unicode(font, c) != 0xFFFD) {
						// The default encoding is asked twice, once to test and once to assign, so
						// it must give the same answer for the same char.
						result = defaultEncoding.char2unicode(font, c);
					}
				}
			}
			inTwoByteSequence = false;
		}
		// Every path that reaches this line records the current char as a possible lead byte,
		// including the path that just completed a pair, although the cleared flag keeps the
		// completed pair from being reused.
		pendingCodepage = font.getCodepage();
		pendingChar = c;

		// Last fallback for any branch still at 0xFFFD; a 0xFFFE placeholder is passed through
		// untouched.
		if (result == 0xFFFD) {
			result = defaultEncoding.char2unicode(font, c);
			if (result == 0xFFFD) {
				logger.message(-203, new Character(c), valueOf(c), encoding.getEncodingName(), valueOf(0xfffd));
			}
		}
		if (logger.isDebugEnabled())
			;
		return result;
	}

	/** Resets the pending two-byte sequence state 
	  * (two-byte sequences must not cross text block boundaries).
	  */
	public void reset() {
		// Also sets pendingCodepage to -1, so a stale lead byte cannot match any font's code page
		// afterwards.
		inTwoByteSequence = false;
		pendingCodepage = -1;
	}
	
	/** Decodes a RTF encoded character. */
	public char decodeRtfChar(FontDescriptor font, char c) {
		char result = 0x0000;
		EncodingBase encoding = null;
		// Charset 0 returns the char unchanged, with no table lookup.
		if (font.getCharset() == 0)
			return c;	
		try {
			// try to map font to a (supported) codepage
			encoding = (EncodingBase) encodings.get(valueOf(font.getCodepage()));
			// A missing table entry is turned into an exception so that the same catch path
			// selects the default encoding.
			if (encoding == null)
				throw new IllegalArgumentException("unsupported codepage");
		} catch (Exception e) {					// (illegal font / encoding mapping) 
			encoding = defaultEncoding;
			font = new DefaultFontDescriptor("char2unicode", encoding.getCodepage(), 0, 0);
		}
		// Unlike decodeChar, this keeps no state between calls.
		return encoding.unicodeRTF2unicode(font, c);
	}
	
	/**
	 * Returns the code page text for ch; an empty or null result means the font's encoding cannot
	 * represent it, which is how findDefiningFont decides.
	 */
	private String encodeChar(FontDescriptor font, char ch) {
		String result = "";
		EncodingBase encoding = null;
		
		// try to map font to a (supported) codepage
		try {
			encoding = (EncodingBase) encodings.get(valueOf(font.getCodepage()));
			// Dereferences the looked-up encoding, so an unmapped code page (null) throws and the
			// catch selects the default encoding.
			if (encoding.isTwoByteEncoding()) ;
		} catch (Exception e) {					// (illegal font / encoding mapping) 
			encoding = defaultEncoding;
		}
		result = encoding.unicode2char(font, ch);
		return result;
	}
	
	
	
	/** For a given FontDescriptor and char, tries to find a defining font.
	 *  <p>
	 *  This is a function implementing a heuristic, so it may return null
	 *  for chars that don't appear in the current font.
	 *  
	 * @param fontDescriptor The preferred font.
	 * @param secondaryChoices List The fonts to look through, in order, if the preferred font does not define the char.
	 * @param ch
	 * @return Pair of the mapped char and its defining font. Returns null if none found.
	 */
	public Pair findDefiningFont(FontDescriptor fontDescriptor, ArrayList secondaryChoices, FallbackFont fallback, char ch) {
		FontDescriptor definingFont = null;
		try {
			// stage 1: check if char is defined in font
			String mappedChar = encodeChar(fontDescriptor, ch);
			if (mappedChar == null || mappedChar.length() == 0) {
				if (logger.isDebugEnabled())
					logger.detail("no mapping of unicode char {0} found in current, preferred font (codepage) {1}", valueOf(ch), fontDescriptor); 
				// stage 2+: try secondary font choices in order
				for (int i = 0; i < secondaryChoices.size(); i++) {
					FontDescriptor secondaryChoice = (FontDescriptor) secondaryChoices.get(i);
					int codepage = secondaryChoice.getCodepage();
					// A secondary font without a code page (-1) is tried with the default
					// encoding's code page.
					if (codepage == -1)
						codepage = defaultEncoding.getCodepage();
					if (logger.isDebugEnabled())
						logger.detail("looking for unicode char {0} in secondary choice (font) \"{1}\" with encoding {2}", valueOf(ch), secondaryChoice.getFontName(), valueOf(codepage)); 
						// This call runs on every pass of the loop, not only when debug logging is
						// on; its indentation merely follows the debug if above.
						mappedChar = encodeChar(
								new DefaultFontDescriptor(secondaryChoice.getFontName(), codepage, secondaryChoice.getCharset(), secondaryChoice.getFontFamily()), ch);
					// The first secondary font in list order that yields text wins, and the result
					// carries the original descriptor, not the copy built with the substituted
					// code page.
					if (mappedChar != null && mappedChar.length() > 0) {
						definingFont = secondaryChoice;
						break;
					}
				}
			} else {
				definingFont = fontDescriptor;
			}
			// If no font matched, mappedChar holds the last empty attempt and control falls
			// through to return null; any exception during the search also ends in null.
			if (mappedChar != null && mappedChar.length() > 0) {
				Pair result = new Pair(mappedChar, definingFont);
				if (logger.isDebugEnabled())
					logger.detail("unicode char {0} found, result is: {1}", valueOf(ch), result); 
				return result;
			}
		} catch (Exception e) {
			// if exception occurred, get out of here
			logger.detail("exception trying to resolve unicode char #{0}", valueOf(ch), e); 
		}
		if (logger.isDebugEnabled())
			;
		logger.detail("no defining font found containing unicode char #{0} - giving up", valueOf(ch)); 
		return null;
	}
	
	
	/** Retrieve a char ref or content from the internal Unicode map. */
	public String getCharRef(int ucs, boolean attrVal) {
		String result;
		// An entry in the output map wins; otherwise the codepoint itself is emitted, for example
		// 0x41 gives "A". Character.toChars throws for a value outside the Unicode range.
		if (charRefs != null && charRefs.containsKey(ucs)) {
			result = (String) charRefs.get(ucs);
		} else {
		  	result = new String(Character.toChars(ucs));
		}
		// Results of length 0 (explicit empty mappings) and of length 2 or more go to the else
		// branch, where an empty string passes unchanged.
		if (result.length() == 1) {
			char ch = result.charAt(0);
			// U+FFFC is always dropped; it is checked after the map lookup, so even a mapping of
			// U+FFFC to itself returns empty.
			if (ch == '\ufffc')
				return "";
			else if (ch < 0x0020 && ch != '\t' && ch != '\n' && ch != '\r') {
				logger.message(-204, valueOf((int) ch));
				return "";
			}
		} else {
			// Inside attribute values, a multi-char mapping containing '<' or '"' (markup-like
			// output) is replaced by the literal char. For example, "&amp;" passes, but a mapping
			// such as "<b>x</b>" yields the bare char.
			if (attrVal)
				if (result.indexOf("<") != -1 || result.indexOf("\"") != -1) {
					logger.message(-134, valueOf(ucs), result);
					return new String(Character.toChars(ucs));
				}
		}
		return result;
	}
	
	/** Loads built-in codepages and initialises the encodings table. */
	public static void loadEncodings(ProgressMonitor monitor) {
		String encodingPackage = "de.lanrovia.util.enc.encodings.";		
		// The progress monitor is sized for these built-in steps; each put below advances it once.
		monitor.setTitle("Loading Encodings...");
		monitor.setSubMax(35);
		logger.info("(Re-) loading encodings...");
		// Replaces the table object outright, so custom encodings loaded earlier are discarded and
		// must be loaded again.
		encodings = new Hashtable();
		
		try {
			// Each built-in encoding has its own try: a construction failure stores an
			// EncodingNotFound placeholder under the same code page, so lookups still find an
			// entry.
			encodings.put(valueOf(1252), new EncodingCP1252());
		} catch (Exception e) {
			encodings.put(valueOf(1252), new EncodingNotFound("CP-1252"));
		}
		monitor.setSubProgress(1);
		try {
			encodings.put(valueOf(10000), new EncodingMacRoman());
		} catch (Exception e) {
			encodings.put(valueOf(10000), new EncodingNotFound("Mac Roman"));
		}
		monitor.setSubProgress(2);
		try {
			encodings.put(valueOf(437), new EncodingCP437());
		} catch (Exception e) {
			encodings.put(valueOf(437), new EncodingNotFound("CP-437"));
		}
		monitor.setSubProgress(3);
		try {
			encodings.put(valueOf(850), new EncodingCP850());
		} catch (Exception e) {
			encodings.put(valueOf(850), new EncodingNotFound("CP-850"));
		}
		monitor.setSubProgress(4);
		try {
			// Negative keys are pseudo code pages for symbol fonts and special mappers; fonts must
			// report these numbers to reach them.
			encodings.put(valueOf(-1001), new EncodingSymbol());
		} catch (Exception e) {
			encodings.put(valueOf(-1001), new EncodingNotFound("Symbol"));
		}
		monitor.setSubProgress(5);
		try {
			encodings.put(valueOf(-1002), new EncodingWingdings());
	} catch (Exception e) {
			encodings.put(valueOf(-1002), new EncodingNotFound("Wingdings"));
		}
		monitor.setSubProgress(6);
	
		try {
				// Webdings is always registered as a placeholder; both branches store
				// EncodingNotFound.
				encodings.put(valueOf(-1003), new EncodingNotFound("Webdings"));
		} catch (Exception e) {
				encodings.put(valueOf(-1003), new EncodingNotFound("Webdings"));
	}
		monitor.setSubProgress(7);
	
		try {
			encodings.put(valueOf(-1004), new EncodingZapfDingbats());
		} catch (Exception e) {
			encodings.put(valueOf(-1004), new EncodingNotFound("Zapf Dingbats"));
		}
		monitor.setSubProgress(8);
	
		try {
			encodings.put(valueOf(1250), new EncodingCP1250());
		} catch (Exception e) {
			encodings.put(valueOf(1250), new EncodingNotFound("CP-1250"));
		}
		monitor.setSubProgress(9);
	
		try {
			encodings.put(valueOf(1251), new EncodingCP1251());
		} catch (Exception e) {
			encodings.put(valueOf(1251), new EncodingNotFound("CP-1251"));
		}
		monitor.setSubProgress(10);
	
		try {
			encodings.put(valueOf(1253), new EncodingCP1253());
		} catch (Exception e) {
			encodings.put(valueOf(1253), new EncodingNotFound("CP-1253"));
		}
		monitor.setSubProgress(11);
	
		try {
			encodings.put(valueOf(1254), new EncodingCP1254());
		} catch (Exception e) {
			encodings.put(valueOf(1254), new EncodingNotFound("CP-1254"));
		}
		monitor.setSubProgress(12);
	
		try {
			encodings.put(valueOf(1255), new EncodingCP1255());
		} catch (Exception e) {
			encodings.put(valueOf(1255), new EncodingNotFound("CP-1255"));
		}
		monitor.setSubProgress(13);
	
		try {
			encodings.put(valueOf(1256), new EncodingCP1256());
		} catch (Exception e) {
			encodings.put(valueOf(1256), new EncodingNotFound("CP-1256"));
		}
		monitor.setSubProgress(14);
	
		try {
			encodings.put(valueOf(1257), new EncodingCP1257());
		} catch (Exception e) {
			encodings.put(valueOf(1257), new EncodingNotFound("CP-1257"));
		}
		monitor.setSubProgress(15);
	
		try {
			encodings.put(valueOf(1258), new EncodingCP1258());
		} catch (Exception e) {
			encodings.put(valueOf(1258), new EncodingNotFound("CP-1258"));
		}
		monitor.setSubProgress(16);
	
		try {
			encodings.put(valueOf(874), new EncodingCP874());
		} catch (Exception e) {
			encodings.put(valueOf(874), new EncodingNotFound("CP-874"));
		}
		monitor.setSubProgress(17);
	
		try {
			encodings.put(valueOf(932), new EncodingCP932());
		} catch (Exception e) {
			encodings.put(valueOf(932), new EncodingNotFound("CP-932"));
		}
		monitor.setSubProgress(18);
	
		try {
			encodings.put(valueOf(936), new EncodingCP936());
		} catch (Exception e) {
			encodings.put(valueOf(936), new EncodingNotFound("CP-936"));
		}
		monitor.setSubProgress(19);
	
		try {
			encodings.put(valueOf(949), new EncodingCP949());
		} catch (Exception e) {
			encodings.put(valueOf(949), new EncodingNotFound("CP-949"));
		}
		monitor.setSubProgress(20);
	
		try {
			encodings.put(valueOf(950), new EncodingCP950());
		} catch (Exception e) {
			encodings.put(valueOf(950), new EncodingNotFound("CP-950"));
		}
		monitor.setSubProgress(21);
	
		try {
			encodings.put(valueOf(737), new EncodingCP737());
		} catch (Exception e) {
			encodings.put(valueOf(737), new EncodingNotFound("CP-737"));
		}
		monitor.setSubProgress(22);
	
		try {
			encodings.put(valueOf(775), new EncodingCP775());
		} catch (Exception e) {
			encodings.put(valueOf(775), new EncodingNotFound("CP-775"));
		}
		monitor.setSubProgress(23);
	
		try {
			encodings.put(valueOf(852), new EncodingCP852());
		} catch (Exception e) {
			encodings.put(valueOf(852), new EncodingNotFound("CP-852"));
		}
		monitor.setSubProgress(24);
	
		try {
			encodings.put(valueOf(855), new EncodingCP855());
		} catch (Exception e) {
			encodings.put(valueOf(855), new EncodingNotFound("CP-855"));
		}
		monitor.setSubProgress(25);
	
		try {
			encodings.put(valueOf(857), new EncodingCP857());
		} catch (Exception e) {
			encodings.put(valueOf(857), new EncodingNotFound("CP-857"));
		}
		monitor.setSubProgress(26);
	
		try {
			encodings.put(valueOf(860), new EncodingCP860());
		} catch (Exception e) {
			encodings.put(valueOf(860), new EncodingNotFound("CP-860"));
		}
		monitor.setSubProgress(27);
	
		try {
			encodings.put(valueOf(861), new EncodingCP861());
		} catch (Exception e) {
			encodings.put(valueOf(861), new EncodingNotFound("CP-861"));
		}
		monitor.setSubProgress(28);
	
		try {
			encodings.put(valueOf(862), new EncodingCP862());
		} catch (Exception e) {
			encodings.put(valueOf(862), new EncodingNotFound("CP-862"));
		}
		monitor.setSubProgress(29);
	
		try {
			encodings.put(valueOf(863), new EncodingCP863());
		} catch (Exception e) {
			encodings.put(valueOf(863), new EncodingNotFound("CP-863"));
		}
		monitor.setSubProgress(30);
	
		try {
			encodings.put(valueOf(864), new EncodingCP864());
		} catch (Exception e) {
			encodings.put(valueOf(864), new EncodingNotFound("CP-864"));
		}
		monitor.setSubProgress(31);
	
		try {
			encodings.put(valueOf(865), new EncodingCP865());
		} catch (Exception e) {
			encodings.put(valueOf(865), new EncodingNotFound("CP-865"));
		}
		monitor.setSubProgress(32);
	
		try {
			encodings.put(valueOf(866), new EncodingCP866());
		} catch (Exception e) {
			encodings.put(valueOf(866), new EncodingNotFound("CP-866"));
		}
		monitor.setSubProgress(33);
	
		try {
			encodings.put(valueOf(869), new EncodingCP869());
		} catch (Exception e) {
			encodings.put(valueOf(869), new EncodingNotFound("CP-869"));
		}
		monitor.setSubProgress(34);
	
		try {
			encodings.put(valueOf(1361), new EncodingJohab());
		} catch (Exception e) {
			encodings.put(valueOf(1361), new EncodingNotFound("Johab"));
		}
		monitor.setSubProgress(35);
	
		try {
			// -1000 registers the private-use-area mapper and -1005 a one-to-one Unicode mapping.
			encodings.put(valueOf(-1000), new EncodingPUA());
		} catch (Exception e) {
			encodings.put(valueOf(-1000), new EncodingNotFound("PUA Mapper"));
		}
		monitor.setSubProgress(35);
		
		try {
			encodings.put(valueOf(-1005), new EncodingUnicode());
		} catch (Exception e) {
			encodings.put(valueOf(-1005), new EncodingNotFound("Unicode (1:1) Mapping"));
		}
		
		monitor.setSubProgress(36);
		logger.info("encodings loaded");
		// Moves the monitor on to its next step once the table is complete.
		monitor.nextStep();
	}
	
	
	public static void loadDefaultEncodings() {
		// Loads with a fresh ProgressMonitor that nothing else observes.
		loadEncodings(new ProgressMonitor());		
		
	}
	
	/** Loads the encodings unless they are loaded already. */
	public static synchronized void ensureEncodingsLoaded(ProgressMonitor monitor) {
		// Synchronized on the class and guarded by isEmpty, so concurrent callers load at most
		// once, unless loadEncodings is also called directly.
		if (encodings.isEmpty())
			loadEncodings(monitor);
	}
	
	
	/**
	 * Each list entry is converted with toString. A folder contributes every *.encoding file
	 * inside it; any other entry is loaded as a single encoding file.
	 */
	public static void loadCustomEncodingsFromList(ArrayList files) {
		for (int filenum = 0; filenum < files.size(); filenum++) {
			DiskFile diskFile = new DiskFile(files.get(filenum).toString());
			if (diskFile.isFolder()) {
				logger.debug("loading custom encodings from directory {0}", diskFile.toLocalPathStringNoTrailingSeparator());
				// The folder path is turned into a directory string, and file names are appended
				// to it directly, so it must end with a separator.
				String directory = DiskFile.makePathString(diskFile.getPathOnly().toLocalPathString());
				File f = new File(directory);
				// File.list returns null when the directory cannot be read, which the check below
				// turns into "load nothing".
				String[] encodingFiles = f.list(new EncodingFileFilter()); 
				if (encodingFiles != null)
					for (int i = 0; i < encodingFiles.length; i++)
						try {
							// A failing file is logged and skipped, so one bad file does not stop
							// the rest of the folder.
							loadCustomEncoding(new InputProxy(new DiskFile(directory + encodingFiles[i])));
						} catch (Exception e) {
							logger.warn("could not create InputProxy for or read custom encoding '" + directory + encodingFiles[i] + "': " + e.getMessage());
						}
			} else {
				logger.debug("loading custom encoding {0}", diskFile.toLocalPathStringNoTrailingSeparator());
				try {
					// loadCustomEncoding has already logged the failure before rethrowing, so the
					// empty catch only keeps the loop going.
					loadCustomEncoding(new InputProxy(diskFile));
				} catch (Exception e) {
				}
			}
		}
	}
	
	/** Loads a custom, user-defined encoding. */
	public static synchronized void loadCustomEncoding(InputProxy source) throws Exception {
		try {
			EncodingCustom enc = new EncodingCustom(source);
			// Registered under the code page the file declares; a custom file with a built-in's
			// number overrides that built-in until loadEncodings runs again.
			encodings.put(valueOf(enc.getCodepage()), enc);
			logger.info("added custom encoding '" + enc.getEncodingName() + "' for codepage " + enc.getCodepage() + " [" + enc.getSource() + "]");
		} catch (Exception e) {
			logger.warn("could not read custom encoding '" + source.toString() + "': " + e.getMessage());
			throw e;
		}
	}
	
	
	/**
	 * Cache key of the loaded output map: its system id, and for disk files the modification time
	 * seen at load. loadUnicodeMap compares these to skip needless reparsing.
	 */
	private String unicodeMapId = null;
	private long unicodeMapModified = 0;
	public void loadUnicodeMap(InputProxy source) throws Exception {
		// With no source, the maps are rebuilt holding only the three fallback entries, and the
		// cache key is cleared.
		if (source == null) {
			logger.verbose("No Unicode output map specified, using built-in default mapping.");
			charRefs = new HashMap<Integer, String>();
			entityNames = new HashMap<String, Integer>();
			loadFallbackMappings();
			unicodeMapId = null;
			unicodeMapModified = 0;
			return;
		} else {
			// if the same map is re-loaded, check the timestamp first!
			if (! (source.getSystemId().equals(unicodeMapId) && 
						(source.getSystemId().startsWith("/de/lanrovia/") ||	// resource is never modified
								(new DiskFile(source.getSystemId()).getFile().lastModified() <= unicodeMapModified)) ) ) {			// the file has *not* been modified
				
				// Reached when the id differs from the cached one, or when a disk file has a newer
				// modification time. Resources under "/de/lanrovia/" with the same id never
				// reload. Fallback mappings are not added on this path.
				charRefs = new HashMap<Integer, String>();
				entityNames = new HashMap<String, Integer>();
				unicodeMapId = source.getSystemId();
				// Resource ids have no file behind them, so unicodeMapModified keeps its previous
				// value for them.
				if (! source.getSystemId().startsWith("/de/lanrovia/") )	// only files carry a timestamp
					unicodeMapModified = new DiskFile(source.getSystemId()).getFile().lastModified();
				logger.verbose("loading new Unicode map {0}", unicodeMapId);				
		
				Reader reader;
				try {
					reader = source.getCharacterStream();
					if (reader == null)
						throw new Exception("(specified resource not found)");
				} catch (Exception e) {
					throw new Exception("cannot read Unicode Translation Map '" + source.getSystemId() + "': " + e.getMessage());
				}
				// Parse errors are logged inside parseUnicodeMap and never thrown, so close is
				// always reached once a reader was obtained.
				parseUnicodeMap(reader);
				source.close();
			} else {
				logger.verbose("using cached Unicode map {0}", unicodeMapId);
				source.close();
			}
		}
	}

	
	public void loadUnicodeMapFromString(String mapData) throws Exception {
		// Clears the cache key so that a later loadUnicodeMap of the same file reparses it instead
		// of keeping this string's map.
		unicodeMapId = null;
		unicodeMapModified = 0;
		// A null or blank string gives the built-in fallback map, the same as loadUnicodeMap with
		// a null source.
		if (mapData == null || mapData.trim().length() ==0) {
			logger.verbose("Unicode Translation Map is empty, using built-in default mapping.");
			charRefs = new HashMap<Integer, String>();
			entityNames = new HashMap<String, Integer>();
			loadFallbackMappings();	
			return;
		}
		charRefs = new HashMap<Integer, String>();
		entityNames = new HashMap<String, Integer>();
		// Only the first 40 chars are logged, with "..." appended when the text is longer.
		logger.verbose("loading new Unicode Translation Map from string: {0}", mapData.substring(0, Math.min(40, mapData.length())) + (mapData.length() > 40 ? "..." : ""));
		parseUnicodeMap(new StringReader(mapData));
	}
	

	
	/**
	 * Line-oriented map parser filling charRefs and entityNames in place. Later lines overwrite
	 * earlier entries for the same codepoint, and every bad line is logged and skipped.
	 */
	public void parseUnicodeMap(Reader reader) {
		try {
			LineNumberReader lnr = new LineNumberReader(reader);
			while (true) {
				// At end of input readLine returns null and trim throws; the outer catch ends
				// parsing there, which is the only way out of the loop.
				String line = lnr.readLine().trim();
				// Lines shorter than three chars after trimming are skipped, since the shortest
				// entry, such as "9=9", needs three.
				if (line.length() < 3)
					continue;
				switch (line.charAt(0)) {
					case ';':		// comment
					case '/':
					case '#':
					case ' ':		// whitespace
					case '*':
						continue;
					case '@':		// admin command (@charref, @option-default-mapping, @fill)
						// "@option-default-mapping" and "@charref" take the same arguments: start,
						// end (both decimal) and an option, separated by spaces.
						if (line.startsWith("@option-default-mapping") || line.startsWith("@charref")) {
							StringTokenizer st = new StringTokenizer(
									line.startsWith("@option-default-mapping") ? 
								line.substring("@option-default-mapping".length()) : line.substring("@charref".length()), " ", false);
							try {
								String struc = st.nextToken();
								String rang = st.nextToken();
								String opt = st.nextToken();
								int start = Integer.parseInt(struc, 10);
								int end = Integer.parseInt(rang, 10);
								
								// check for activation of default options
								int execute = 0;
								if (opt.equalsIgnoreCase("decimalNumericalEntities") || opt.equalsIgnoreCase("dec"))
									execute = 1;
								else if (opt.equalsIgnoreCase("hexadecimalNumericalEntities") || opt.equalsIgnoreCase("hex"))
									execute = 2;
								else if (opt.equalsIgnoreCase("namedEntities") || opt.equalsIgnoreCase("named"))
									execute = 3;
								else logger.error("Error in Unicode output mapping table (" + unicodeMapId + ", line " + lnr.getLineNumber() + "): option '" + opt + "' not supported for " + "@charref");
								
								// For 65 the options give "&#65;" (dec) or "&#x41;" (hex). An
								// unknown option still loops over the range but stores nothing.
								for (int i = start; i <= end; i++) {
									switch (execute) {
										case 1 :
											charRefs.put(i, "&#" + Integer.toString(i, 10).toUpperCase() + ";");
											break;
										case 2 :
											charRefs.put(i, "&#x" + Integer.toString(i, 16).toUpperCase() + ";");
											break;
										case 3 :
											// "named" looks each codepoint up by its decimal
											// string; the value must itself be a quoted literal or
											// a number, since it goes through parseMappingValue.
											String entity = (String) entityProperties.get(Integer.toString(i));
											if (entity != null)
												charRefs.put(i, parseMappingValue(lnr.getLineNumber(), entity));
											break;
										default :
											break;
									}
								}
							} catch (Exception e) {
								logger.error("Error in Unicode output mapping table (" + unicodeMapId + ", line " + lnr.getLineNumber() + "): error in " + "@charref" + " statement [" + e.getMessage() + "]");
							}
						} else if (line.startsWith("@fill")) {
							// "@fill start end value" maps every codepoint in the decimal range to
							// one value. The value is a single space-delimited token, so a quoted
							// literal containing a space fails: "\"a b\"" yields the token "\"a"
							// and a missing-quote error.
							StringTokenizer st = new StringTokenizer(line.substring("@fill".length()), " ", false);
							String ucsRangeStart = null;
							String ucsRangeEnd = null;
							String value = null;
							try {
								ucsRangeStart = st.nextToken();
								ucsRangeEnd = st.nextToken();
								// Parsing the value before the range means a bad value skips the
								// line without touching charRefs.
								value = parseMappingValue(lnr.getLineNumber(), st.nextToken());
							} catch (Exception e) {
								logger.error("Error in Unicode output mapping table (" + unicodeMapId + ", line " + lnr.getLineNumber() + "): error in " + "@fill" + " statement [" + e.getMessage() + "]");
								continue;
							}
							try {
								int start = Integer.parseInt(ucsRangeStart);
								int end = Integer.parseInt(ucsRangeEnd);
								for (int cp = start; cp <= end; cp++)
									charRefs.put(cp, value);
							} catch (Exception e) {
								logger.error("Error in Unicode output mapping table (" + unicodeMapId + ", line " + lnr.getLineNumber() + "): error in " + "@fill" + " statement [" + e.getMessage() + "]");								
							}
	
						}
						// Any other "@" line is ignored without a message.
						continue;
					default :	// no command, this is a char entry
						// Char entry "codepoint=value", such as "0x00A0=\"&nbsp;\"".
						int separatorPos = line.indexOf('=');
						long ucs = -1;
						if (separatorPos == -1) {
							logger.error("Error in Unicode output mapping table (" + unicodeMapId + ", line " + lnr.getLineNumber() + "): missing value separator '" + '=' + "'");
						} else {
							try {
								// The key is not trimmed, so a space before '=' makes it
								// unparseable and the line is logged and skipped; for example, "65
								// =x" fails.
								ucs = parseCodepoint(lnr.getLineNumber(), line.substring(0, separatorPos));
							} catch (IllegalArgumentException e) {
								logger.error(e.getMessage());
								continue;
							}
						}
						// Also skips lines without '=' and keys that parse as negative numbers,
						// such as "-5=x".
						if (ucs < 0)
							continue;
						String value = null;
						try {
							value = parseMappingValue(lnr.getLineNumber(), line.substring(separatorPos+1));
							charRefs.put((int) ucs, value);
							// Values shaped like entities are indexed in reverse too; for example,
							// "&nbsp;" maps back to 0xA0.
							if (value.startsWith("&") && value.endsWith(";")) {
								entityNames.put(value, valueOf((int) ucs));			// add to entity name list, if the mapping is a named entity
							}
						} catch (IllegalArgumentException e) {
							logger.error(e.getMessage());
						}

				};
			}
		} catch (Exception e) {	// end reached
			
		}
	}
	
	
	/** Adds/ replaces a single entry in the output map. */
	void putMapping(int codepoint, String mapping) {
		// Keeps entityNames consistent with charRefs by applying the same entity-shape rule as the
		// parser; charRefs must already exist.
		charRefs.put(codepoint, mapping);
		if (mapping.startsWith("&") && mapping.endsWith(";"))
			entityNames.put(mapping, valueOf(codepoint));			// add to entity name list, if the mapping is a named entity
	}
	/**
	 * Used only when no map is given; an actual map file must carry these entries itself.
	 */
	void loadFallbackMappings() {
		// add fallback mappings
		putMapping(0x000c, "");			// form feed -> removed
		putMapping(0xE002, "");			// PUA char -> ignored
		putMapping(0xE003, "\u00AD");	// PUA char -> soft hyphen
	}
	
	/** Maps entity names to codepoints (e.g. &amp; = 0x0026). */
	public Map<String, Integer> getEntityNames() {
		// Returns the live map; a reload installs a new map, so a reference kept from before shows
		// the old entries.
		return entityNames;
	}
	
	


	/**
	 * Accepts "0x"/"0X" or "$" hex and plain decimal; for example, "0x41", "$41" and "65" all give
	 * 65. Failures become IllegalArgumentException with the map id and line.
	 */
	private long parseCodepoint(int lineNo, String s) throws IllegalArgumentException {
		long result = -1;
		if (s.startsWith("0x") || s.startsWith("0X")) {
			try {
				result = Long.parseLong(s.substring(2), 16);
			} catch (Exception e) {
				throw new IllegalArgumentException("Error in Unicode output mapping table (" + unicodeMapId + ", line " + lineNo + "): invalid hex number");
			}
		} else if (s.startsWith("$")) {
			try {
				result = Long.parseLong(s.substring(1), 16);
			} catch (Exception e) {
				throw new IllegalArgumentException("Error in Unicode output mapping table (" + unicodeMapId + ", line " + lineNo + "): invalid hex number");
			}
		} else {
			try {
				// A leading sign is accepted here, so "-5" returns -5, which the caller then
				// skips.
				result = Long.parseLong(s.substring(0), 10);
			} catch (Exception e) {
				throw new IllegalArgumentException("Error in Unicode output mapping table (" + unicodeMapId + ", line " + lineNo + "): invalid decimal number");
			}
		}
		return result;
	}


	/**
	 * Turns a value into output text: a double-quoted literal is taken as-is, and a number in the
	 * same notations as parseCodepoint becomes that single char, so "0x41" gives "A".
	 */
	private String parseMappingValue(int lineNo, String s) throws IllegalArgumentException {
		s = s.trim();
		if (s.startsWith("\"")) {
			// The literal runs to the last quote on the line, so anything after it is dropped. If
			// the only quote is the opening one, endPos is 0 and the line is rejected.
			int endPos = s.lastIndexOf("\"");
			if (endPos == 0) {
				throw new IllegalArgumentException("Error in Unicode output mapping table (" + unicodeMapId + ", line " + lineNo + "): missing end qotes in literal");				
			}
			return s.substring(1, endPos).intern();
		} else if (s.startsWith("0x") || s.startsWith("0X")) {
			try {
				// Character.toChars rejects values outside the Unicode range, and that is reported
				// as an invalid assignment.
				return new String(Character.toChars((int) Long.parseLong(s.substring(2), 16)));
			} catch (Exception e) {
				throw new IllegalArgumentException("Error in Unicode output mapping table (" + unicodeMapId + ", line " + lineNo + "): invalid hex number assignment");
			}
		} else if (s.startsWith("$")) {
			try {
				return new String(Character.toChars((int) Long.parseLong(s.substring(1), 16)));
			} catch (Exception e) {
				throw new IllegalArgumentException("Error in Unicode output mapping table (" + unicodeMapId + ", line " + lineNo + "): invalid hex number assignment");
			}
		} else {	// assume decimal number
			try {
				return new String(Character.toChars((int) Long.parseLong(s, 10)));
			} catch (Exception e) {
				throw new IllegalArgumentException("Error in Unicode output mapping table (" + unicodeMapId + ", line " + lineNo + "): invalid decimal number assignment");
			}
		}
	}
	
	
	
}

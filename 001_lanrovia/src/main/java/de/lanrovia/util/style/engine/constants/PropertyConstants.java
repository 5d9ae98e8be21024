/*
 * Maps numeric CSS property ids to property names and back, and keeps traits and default values
 * per property id, all built once by the static initializer when the class loads. That initializer
 * first fills propertyMap by id, then derives inversePropertyMap from it, then fills the two
 * shared Hashtables propertyTraits and defaultValues, each keyed by Integer id. translateToId and
 * translateToName read the two name maps, and getPropertyTraits, getPropertyDefaultValue and
 * getDefaultPropertySettings read the other two tables. Alongside this, two escaping helpers turn
 * arbitrary strings into a CSS2 identifier or a CSS2 property value using backslash and hex
 * escapes.
 */
package de.lanrovia.util.style.engine.constants;

import de.lanrovia.util.Units;
import de.lanrovia.util.Utility;
import de.lanrovia.util.style.PropertyTraits;
import de.lanrovia.util.style.val.CSSValue;

import java.util.Hashtable;
import java.util.Stack;

/**
 * This is utility class for CSS properties.
 * It allows you to obtain the defaults.
 */
public class PropertyConstants {
  
  /**
   * Prefix for custom property names. Many entries in the static initializer build their names
   * from it, but others spell "-ilx-" out as a literal, so changing this value would rename only
   * the former.
   */
  public static final String kCustomCSSPrefix = "-ilx-";
  public static final String kCustomCSSPrefixForAttribute = "ilx-";
  /**
   * Value names entered into propertyMap, such as "ilx-outline", are written as literals with this
   * same unprefixed form, which sets them apart from the "-ilx-" property names in that map.
   */
  public static final String kCustomCSSValPrefix = "ilx-";

  /**
   * Characters allowed at the first position of an identifier, read by isInArray as inclusive
   * {from, to} rows or single-character rows. Digits and '-' are not in this table, so
   * makeValidCSS2Identifier escapes them when they come first.
   */
  private static final char[][] charRangeValidCSSFirst = { { 'A', 'Z' },
                                                           { '_' },
                                                           { 'a', 'z' }
  };

  /**
   * Characters allowed at every position after the first: the first-position set plus '-' and the
   * digits. No non-ASCII character is in either table, so such characters are always hex-escaped.
   */
  private static final char[][] charRangeValidCSS = { { '-' },
                                                      { '0', '9' },
                                                      { 'A', 'Z' },
                                                      { '_' },
                                                      { 'a', 'z' }
  };

  /**
   * Traits per property id, keyed by Integer and written by setPropertyTraits. Java runs static
   * initializers in source order, and both tables are created here, before the static block. If
   * these declarations were moved below that block, they would still be null when it calls the
   * setters, and class initialization would fail.
   */
  protected static Hashtable propertyTraits = new Hashtable();
  /**
   * Default CSSValue per property id, keyed by Integer and written by setDefault. Putting the same
   * id again replaces the earlier value, as with any Hashtable put.
   */
  protected static Hashtable defaultValues = new Hashtable();

  /**
   * Tests ch against a table whose rows are either {lo, hi}, matched inclusively, or {c}, matched
   * exactly. For example, '5' against charRangeValidCSS fails the '-' row, matches {'0','9'} and
   * returns true. Against charRangeValidCSSFirst no row matches, so it returns false. A row with
   * more than two entries is read only by its first two.
   */
  private static boolean isInArray(char ch, char[][] ranges) {
    for (int i = 0; i < ranges.length; i++) {
      char[] range = ranges[i];
      if (range.length > 1) {
        if ((ch >= range[0]) && (ch <= range[1])) {
          return true;
        }
      } else {
        if (ch == range[0]) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Make a String valid to be used as a CSS2 identifier (see Appendix G.2 of the CSS 2 spec) by
   * introducing character sequences suitable to be escaped in the CSS2 way as needed.
   * The maximum number of hex digits to use for this escaping is 6.
   *
   * @param  s     a String to be used as a CSS2 identifier, possibly with illegal characters
   * @return a valid CSS2 identifier
   */
  public static String makeValidCSS2Identifier(String s) {
    // The extra capacity leaves room for a few escapes; the builder grows on its own if the input
    // needs more.
    StringBuilder builder = new StringBuilder(s.length() + 10);
    boolean first;
    // Each UTF-16 char is handled on its own, so a character outside the basic plane is escaped as
    // two separate char values.
    for (int i = 0, l = s.length(); i < l; i++) {
      char ch = s.charAt(i);
      first = (i == 0);
      // Spaces and tabs become a no-break space before any check. That char is in neither range
      // table, so it is then hex-escaped instead of kept, and no plain whitespace reaches the
      // identifier.
      if (ch == ' ' || ch == '\t') {
        ch = '\u00A0';
      }
      // The first position has the stricter rule: a digit, or any char outside
      // charRangeValidCSSFirst, cannot start an identifier and is escaped here.
      if (first) {
        if (isInArray(ch, charRangeValidCSSFirst)) {
          builder.append(ch);
        } else if (ch == '-') {
          builder.append("\\-");
        } else {
          // Any other leading char, such as the '1' in "1a", is written as a backslash followed by
          // the hex code that Utility.toHexString returns.
          builder.append('\\');
          String hex = Utility.toHexString((char) ch, -6, true);
          builder.append(hex);
          // In CSS a hex escape ends after six digits or at one whitespace char. A shorter escape
          // is therefore closed with a space; without it, the 'a' in "1a" would be read as one
          // more hex digit of the code.
          if (hex.length() < 6) builder.append(' ');
        }
      } else {
        // After the first position, digits and '-' are kept as they are.
        if (isInArray(ch, charRangeValidCSS)) {
          builder.append(ch);
        } else if (ch == ':' || ch == '-' || ch == '\\') {
          // ':' and '\' get a plain backslash escape, e.g. "a:b" becomes "a\:b" and "a\b" becomes
          // "a\\b".
          builder.append('\\');
          builder.append(ch);
        } else {
          // Every other char after the first position, including non-ASCII chars and the no-break
          // space from the whitespace step, is hex-escaped with the same space-closing rule.
          builder.append('\\');
          String hex = Utility.toHexString((char) ch, -6, true);
          builder.append(hex);
          if (hex.length() < 6) builder.append(' ');
        }
      }
    }
    String result = builder.toString();
    // Every input char appends at least one char, so only an empty input leaves the builder empty.
    // That case is replaced by a fixed name so callers never get an empty identifier. A null input
    // fails earlier, at s.length().
    if (result.length() == 0) {
      result = "upCast-unknown-css-class-selector";
    }
    return result;
  }

  /**
   * Make a String valid to be used as a CSS2 property value (see Appendix
   * G.2 of the CSS 2 spec) by
   * introducing character sequences suitable to be escaped in the CSS2 way as
   * needed.
   * The maximum number of hex digits to use for this escaping is 6.
   *
   * @param s a String to be used as a CSS2 property value, possibly with
   * illegal characters
   * @return a valid CSS2 property value
   */
  public static String makeValidCSS2PropertyValue(String s) {
    // Unlike makeValidCSS2Identifier, there is no first-position rule and no fallback: an empty
    // input returns an empty string, and spaces are kept as they are.
    StringBuilder builder = new StringBuilder(s.length());
    for (int i = 0, l = s.length(); i < l; i++) {
      char ch = s.charAt(i);
      // Chars from 0x20 through 0x7F go to the switch and are kept unless one of its cases picks
      // them. Control chars below 0x20 and everything from 0x80 up take the hex branch below.
      if ((ch >= 0x20) && (ch < 0x80)) {
        switch (ch) {
          // These ASCII chars are hex-escaped instead of being written literally. As a result, a
          // quote in the value never appears as a bare quote, and a backslash in the input never
          // starts an escape of its own.
          case '\'':
          case '"':
          case '&':
          case '<':
          case '>':
          case '\\':
            builder.append('\\');
            String hex = Utility.toHexString((char) ch, -6, true);
            builder.append(hex);
            // The space closes an escape shorter than six digits, so that a following hex-digit
            // char is not read as part of it.
            if (hex.length() < 6) builder.append(" ");
            break;
          default:
            builder.append(ch);
        }
      } else {
        // Non-printable and non-ASCII chars, e.g. a tab (0x09) or an accented letter, become a
        // backslash plus their hex code, again closed by a space when shorter than six digits.
        builder.append('\\');
        String hex = Utility.toHexString((char) ch, -6, true);
        builder.append(hex);
        if (hex.length() < 6) builder.append(" ");
      }
    }
    return builder.toString();
  }

  /**
   * Looks the name up in inversePropertyMap, with an exact, case-sensitive match because Hashtable
   * compares String keys with equals. For an unknown name, get returns null and calling intValue
   * on it throws. For a null name, Hashtable.get itself throws. Both are caught and mapped to
   * kCSS_UNKNOWN_PROPERTY. For example, "margin-left" yields 36 and "Margin-Left" yields 0.
   */
  public static int translateToId(String propName) {
    try {
      return ((Integer) inversePropertyMap.get(propName)).intValue();
    } catch (Exception e) {
      return kCSS_UNKNOWN_PROPERTY;
    }
  }

  /**
   * Indexes propertyMap directly. An id from 0 to kMaxProperties returns the stored name, or null
   * with a message on System.err. Any id outside that range throws ArrayIndexOutOfBoundsException,
   * which is not caught here. Value ids such as kCSSVal_Outline also resolve, because the static
   * block names them in the same array.
   */
  public static String translateToName(int id) {
    String n = propertyMap[id];
    // Null means the id was declared but never named, like kCSS_ListNumberBefore, or is no
    // declared id at all. Either way the null still goes back to the caller after the message.
    if (n == null) {
      System.err.println("property name lookup failed for id=" + id);
    }
    return n;
  }

  /**
   * Each id is used as an index into propertyMap, so it must lie between 0 and kMaxProperties and
   * must be unique: two constants sharing an id would let the later assignment in the static block
   * overwrite the earlier name. The ids are not contiguous and are not listed in numeric order. Id
   * 0 is also what translateToId returns for any name it cannot find.
   */
  public static final int kCSS_UNKNOWN_PROPERTY = 0;
  public static final int kCSS_FontFamily = 1;
  public static final int kCSS_FontSize = 2;
  public static final int kCSS_Color = 3;
  public static final int kCSS_Additive = 4;
  public static final int kCSS_PCDATA = 5;

  public static final int kCSS_CharacterStyle = 6;
  public static final int kCSS_ParagraphStyle = 7;

  public static final int kCSS_BorderTopWidth = 8;
  public static final int kCSS_BorderRightWidth = 9;
  public static final int kCSS_BorderBottomWidth = 10;
  public static final int kCSS_BorderLeftWidth = 11;
  public static final int kCSS_BorderTopColor = 12;
  public static final int kCSS_BorderRightColor = 13;
  public static final int kCSS_BorderBottomColor = 14;
  public static final int kCSS_BorderLeftColor = 15;
  public static final int kCSS_BorderTopStyle = 16;
  public static final int kCSS_BorderRightStyle = 17;
  public static final int kCSS_BorderBottomStyle = 18;
  public static final int kCSS_BorderLeftStyle = 19;

  public static final int kCSS_BorderHorizontalInsideStyle = 20;
  public static final int kCSS_BorderVerticalInsideStyle = 21;
  public static final int kCSS_BorderHorizontalInsideColor = 22;
  public static final int kCSS_BorderVerticalInsideColor = 23;
  public static final int kCSS_BorderHorizontalInsideWidth = 24;
  public static final int kCSS_BorderVerticalInsideWidth = 25;

  public static final int kCSS_TextAlign = 26;
  public static final int kCSS_TextIndent = 27;
  public static final int kCSS_InternalListItemDescription = 28;
  public static final int kCSS_ListStyleType = 29;
  public static final int kCSS_ListStylePosition = 30;

  /**
   * These two ids get no name in the static block, so translateToName returns null for them and
   * translateToId never yields them.
   */
  public static final int kCSS_ListNumberBefore = 32;
  public static final int kCSS_ListNumberAfter = 33;
  public static final int kCSS_Width = 34;
  public static final int kCSS_Height = 35;
  public static final int kCSS_MarginLeft = 36;
  public static final int kCSS_MarginRight = 37;
  public static final int kCSS_MarginTop = 38;
  public static final int kCSS_MarginBottom = 39;
  public static final int kCSS_PaddingLeft = 40;
  public static final int kCSS_PaddingRight = 41;
  public static final int kCSS_PaddingTop = 42;
  public static final int kCSS_PaddingBottom = 43;
  public static final int kCSS_TextDecoration = 44;
  public static final int kCSS_FontVariant = 45;
  public static final int kCSS_FontWeight = 46;
  public static final int kCSS_TextTransform = 47;
  public static final int kCSS_VerticalAlign = 48;
  public static final int kCSS_FontStyle = 49;

  public static final int kCSS_BackgroundColor = 50;

  public static final int kCSS_Widows = 51;
  public static final int kCSS_Orphans = 52;

  public static final int kCSS_PageBreakBefore = 53;
  public static final int kCSS_PageBreakInside = 54;
  public static final int kCSS_PageBreakAfter = 55;

  public static final int kCSS_Display = 56;
  public static final int kCSS_LineHeight = 57;
  public static final int kCSS_Float = 58;
  public static final int kCSS_Clear = 59;

  public static final int kCSS_TextUnderlineStyle = 60;
  public static final int kCSS_TextUnderlineMode = 61;

  public static final int kCSS_Page = 62;

  public static final int kCSS_BorderSpacing = 63;
  public static final int kCSS_WordBreakInside = 64;
  public static final int kCSS_Direction = 65;
  public static final int kCSS_EmptyCells = 66;
  public static final int kCSS_FontStretch = 67;
  public static final int kCSS_FontSizeAdjust = 68;
  public static final int kCSS_LetterSpacing = 69;
  public static final int kCSS_ListStyleImage = 70;
  public static final int kCSS_Quotes = 71;
  public static final int kCSS_WhiteSpace = 72;
  public static final int kCSS_WordSpacing = 73;
// non-static position support
  public static final int kCSS_Position = 74;

  public static final int kCSS_Top = 75;
  public static final int kCSS_Right = 76;
  public static final int kCSS_Bottom = 77;
  public static final int kCSS_Left = 78;

  public static final int kCSS_ZIndex = 79;

  /**
   * Unlike the per-side border ids, these three receive no setDefault call, so
   * getPropertyDefaultValue returns null for them.
   */
  public static final int kCSS_BorderColor = 80;
  public static final int kCSS_BorderStyle = 81;
  public static final int kCSS_BorderWidth = 82;

  public static final int kCSS_TextUnderlineColor = 83;
  public static final int kCSS_TextLineThroughStyle = 84;

  public static final int kCSS_WrapDistanceHorizontal = 97;
  public static final int kCSS_WrapDistanceVertical = 98;
  public static final int kCSS_ListLevel = 99;

  /**
   * This id lies inside the block of legacy ids declared below it. Its default is an empty list
   * from CSSValue.createList.
   */
  public static final int kCSS_TabStops = 215;

  // ILX legacy properties
  public static final int kCSS_FontFamilyGeneric = 207;
  public static final int kCSS_TextVisibility = 208;
  public static final int kCSS_BorderSpacingHorizontal = 209;
  public static final int kCSS_BorderSpacingVertical = 210;
  public static final int kCSS_ListNumberingAbsolute = 211;
  public static final int kCSS_BorderHorizontalInside = 212;
  public static final int kCSS_BorderVerticalInside = 213;
  public static final int kCSS_ImageSource = 214;
  public static final int kCSS_XmlLang = 216;
  public static final int kCSS_ListGroup = 217;
  public static final int kCSS_ListMarkerTemplate = 218;
  public static final int kCSS_ListMarkerAlign = 219;
  public static final int kCSS_ListMarkerFollow = 220;
  public static final int kCSS_ListMarkerOffset = 221;
  public static final int kCSS_Gutter = 222;
  public static final int kCSS_FacingPages = 223;
  public static final int kCSS_MirrorMargins = 224;
  public static final int kCSS_HeaderOffset = 225;
  public static final int kCSS_FooterOffset = 226;
  public static final int kCSS_RTFFontFamily = 227;
  public static final int kCSS_UnicodeOffset = 228;
  public static final int kCSS_UnicodeRenderingHint = 274;
  public static final int kCSS_FontswitchRenderingHint = 275;
  /**
   * The legacy outline-level id (229) and kCSS_OutlineLevel (288) are separate ids with separate
   * names, so looking up one never yields the other.
   */
  public static final int kCSS_ParagraphOutlineLevel_LEGACY = 229;
  public static final int kCSS_OutlineLevel = 288;
  public static final int kCSS_ReferencePresentationType = 230;
  public static final int kCSS_FontFamilyDefault = 231;
  public static final int kCSS_FootnoteStyleType = 232;
  public static final int kCSS_FootnoteNumberingPolicy = 233;
  public static final int kCSS_FootnotePosition = 234;
  public static final int kCSS_CellBorderTop = 235;
  public static final int kCSS_CellBorderRight = 236;
  public static final int kCSS_CellBorderBottom = 237;
  public static final int kCSS_CellBorderLeft = 238;
  public static final int kCSS_TableRowGroup = 239;
  public static final int kCSS_BorderTop = 240;
  public static final int kCSS_BorderRight = 241;
  public static final int kCSS_BorderBottom = 242;
  public static final int kCSS_BorderLeft = 243;
  public static final int kCSS_BorderCharacter = 244;
  public static final int kCSS_RowBorderTop = 245;
  public static final int kCSS_RowBorderRight = 246;
  public static final int kCSS_RowBorderBottom = 247;
  public static final int kCSS_RowBorderLeft = 248;
  public static final int kCSS_RowBorderV = 249;
  public static final int kCSS_RowBorderH = 250;
  public static final int kCSS_BorderTopStyleChar = 251;
  public static final int kCSS_LeftIndent = 252;
  public static final int kCSS_TableNesting = 253;
  public static final int kCSS_Codepage = 254;
  public static final int kCSS_UnicodeSkipCount = 255;
  public static final int kCSS_EndnoteStyleType = 256;
  public static final int kCSS_EndnoteNumberingPolicy = 257;
  public static final int kCSS_EndnotePosition = 258;
  public static final int kCSS_FollowingStyle = 259;
  public static final int kCSS_AllSpaceTreatment = 260;
  public static final int kCSS_WrapOption = 261;
  public static final int kCSS_LinefeedTreatment = 262;
  public static final int kCSS_WhiteSpaceTreatment = 263;
  public static final int kCSS_ID = 264;
  // MinWidth, maxWidth, minHeight, maxHeight
  public static final int kCSS_MinWidth = 265;
  public static final int kCSS_MaxWidth = 266;
  public static final int kCSS_MinHeight = 267;
  public static final int kCSS_MaxHeight = 268;
  public static final int kCSS_Overflow = 269;
  public static final int kCSS_TableLayout = 270;
  public static final int kCSS_PageBreakBeforeSymbol = 271;
  public static final int kCSS_ListMarkerFontFamily = 272;
  public static final int kCSS_ListMarkerFontSize = 273;
  public static final int kCSS_NoteMarker = 95;
  public static final int kCSS_AnnotationMarker = 280;
  public static final int kCSS_EditingRights = 206;
  public static final int kCSS_BlockBorderMode = 96;
  public static final int kCSS_PaperOrientation = 281;
  public static final int kCSS_LineStackingStrategy = 282;
  public static final int kCSS_BorderCollapse = 283;
  public static final int kCSS_FootnoteNumberingStart = 284;
  public static final int kCSS_EndnoteNumberingStart = 285;
  public static final int kCSS_StyleUpdate = 276;
  public static final int kCSS_PagePaddingCalculationRef = 286;
  public static final int kCSS_StyleDisplay = 287;
  public static final int kCSS_ListNumberingRestart = 289;
  public static final int kCSS_LineNumberingDistance = 292;
  public static final int kCSS_LineNumberingInterval = 293;
  public static final int kCSS_LineNumberingMode = 291;
  public static final int kCSS_LineNumberingStart = 290;
  public static final int kCSS_LineNumberingState = 294;
  public static final int kCSS_PageNumberingMode = 278;
  public static final int kCSS_PageNumberingStart = 277;
  public static final int kCSS_PageNumberingStyle = 279;
  public static final int kCSS_ParagraphClass = 295;
  public static final int kCSS_InlineClass = 296;
  public static final int kCSS_PageSizeWidth = 297;
  public static final int kCSS_PageSizeHeight = 298;
  public static final int kCSS_ContentRotation = 299;
  public static final int kCSS_PositionReferenceHorizontal = 300;
  public static final int kCSS_PositionReferenceVertical = 301;
  public static final int kCSS_VerticalAlignment = 302;
  public static final int kCSS_HorizontalAlignment = 303;
  /**
   * kCSSVal_ constants name values, not properties, yet they share the property id space. The
   * static block enters their names into propertyMap, so translateToId maps "ilx-outline" to 89. A
   * new property id must not take any of these numbers.
   */
  public static final int kCSSVal_Emboss = 87;
  public static final int kCSSVal_Engrave = 86;
  public static final int kCSSVal_Outline = 89;
  public static final int kCSSVal_Shadow = 88;
  public static final int kCSS_PictAltText = 90;
  public static final int kCSS_ColumnCount = 91;
  public static final int kCSS_ColumnWidth = 92;
  public static final int kCSS_ColumnGap = 93;
  public static final int kCSS_ColumnRule = 94;
  public static final int kCSSVal_DisplayBlockLogicalUnit = 100;
  public static final int kCSSVal_DisplayBlockPhysicalUnit = 101;
  public static final int kCSSVal_DisplayBlockFootnote = 102;
  public static final int kCSSVal_DisplayBlockAnnotation = 103;
  public static final int kCSSVal_DisplayBlockList = 104;
  // ids the converters use beyond the CSS 2 set: lists, sections, style sheet settings, paragraph
  // borders between paragraphs and at the bar, picture cropping
  public static final int kCSS_ListStyleClass = 304;
  public static final int kCSS_DefaultTabWidth = 305;
  public static final int kCSS_ListMarkerColor = 306;
  public static final int kCSS_SectionVerticalAlign = 307;
  public static final int kCSS_ListNumberingType = 308;
  public static final int kCSS_BasedOn = 309;
  public static final int kCSS_SectionId = 310;
  public static final int kCSS_BorderBetween = 313;
  public static final int kCSS_BorderBar = 314;
  public static final int kCSS_BorderBetweenWidth = 315;
  public static final int kCSS_BorderBetweenColor = 316;
  public static final int kCSS_BorderBetweenStyle = 317;
  public static final int kCSS_BorderBarWidth = 318;
  public static final int kCSS_BorderBarColor = 319;
  public static final int kCSS_BorderBarStyle = 320;
  public static final int kCSS_CropTop = 321;
  public static final int kCSS_CropBottom = 322;
  public static final int kCSS_CropLeft = 323;
  public static final int kCSS_CropRight = 324;
  public static final int kCSS_StyleQuickFormat = 325;
  public static final int kCSS_StylePriority = 326;
  public static final int kCSS_StyleSortMethod = 327;
  public static final int kCSS_StyleFilter = 328;
  public static final int kCSS_TableStyle = 329;
  public static final int kCSS_TitlePage = 330;
  public static final int kCSS_ListMarkerFontWeight = 331;
  /**
   * The highest id in use is 331. Raising this limit also enlarges propertyMap and moves the bound
   * of the reverse-map loop.
   */
  public static final int kMaxProperties = 332;

  /**
   * Name per id, read by translateToName. Slots for ids that are never assigned in the static
   * block stay null.
   */
  private static String[] propertyMap;
  /**
   * Reverse of propertyMap, from name String to Integer id, read only by translateToId. If two ids
   * were given the same name, the loop that fills this map runs upward, so the larger id would
   * win.
   */
  private static Hashtable inversePropertyMap;

  static {

    // One slot more than kMaxProperties, so ids 0 through kMaxProperties can be indexed. Every name has to be
    // assigned before the loop below, which builds the reverse map from this array.
    propertyMap = new String[kMaxProperties + 1];
    inversePropertyMap = new Hashtable();

    // Slot 0 gets a real name so the unknown id can also be turned back into a string;
    // translateToId of that name yields 0.
    propertyMap[kCSS_UNKNOWN_PROPERTY] = kCustomCSSPrefix + "UNKNOWN-PROPERTY";
    propertyMap[kCSS_AllSpaceTreatment] = kCustomCSSPrefix + "all-space-treatment";
    propertyMap[kCSS_WrapOption] = kCustomCSSPrefix + "wrap-option";
    propertyMap[kCSS_LinefeedTreatment] = kCustomCSSPrefix + "linefeed-treatment";
    propertyMap[kCSS_WhiteSpaceTreatment] = kCustomCSSPrefix + "white-space-treatment";

    propertyMap[kCSS_FontFamily] = "font-family";
    propertyMap[kCSS_FontSize] = "font-size";
    propertyMap[kCSS_Color] = "color";
    propertyMap[kCSS_Additive] = kCustomCSSPrefix + "additive";
    // "#PCDATA" is entered like any property name, so it passes through both maps:
    // translateToId("#PCDATA") yields 5.
    propertyMap[kCSS_PCDATA] = "#PCDATA";

    propertyMap[kCSS_CharacterStyle] = kCustomCSSPrefix + "character-style";
    propertyMap[kCSS_ParagraphStyle] = kCustomCSSPrefix + "paragraph-style";

    propertyMap[kCSS_BorderTopWidth] = "border-top-width";
    propertyMap[kCSS_BorderBottomWidth] = "border-bottom-width";
    propertyMap[kCSS_BorderLeftWidth] = "border-left-width";
    propertyMap[kCSS_BorderRightWidth] = "border-right-width";
    propertyMap[kCSS_BorderTopColor] = "border-top-color";
    propertyMap[kCSS_BorderBottomColor] = "border-bottom-color";
    propertyMap[kCSS_BorderLeftColor] = "border-left-color";
    propertyMap[kCSS_BorderRightColor] = "border-right-color";
    propertyMap[kCSS_BorderTopStyle] = "border-top-style";
    propertyMap[kCSS_BorderBottomStyle] = "border-bottom-style";
    propertyMap[kCSS_BorderLeftStyle] = "border-left-style";
    propertyMap[kCSS_BorderRightStyle] = "border-right-style";

    // The inside-border ids come from two separate ranges (212 and 213, and 20 to 25). The array
    // only needs each id to be below its length; their order does not matter.
    propertyMap[kCSS_BorderHorizontalInside] = kCustomCSSPrefix + "border-horizontal-inside";
    propertyMap[kCSS_BorderHorizontalInsideStyle] = kCustomCSSPrefix + "border-horizontal-inside-style";
    propertyMap[kCSS_BorderVerticalInside] = kCustomCSSPrefix + "border-vertical-inside";
    propertyMap[kCSS_BorderVerticalInsideStyle] = kCustomCSSPrefix + "border-vertical-inside-style";
    propertyMap[kCSS_BorderHorizontalInsideColor] = kCustomCSSPrefix + "border-horizontal-inside-color";
    propertyMap[kCSS_BorderVerticalInsideColor] = kCustomCSSPrefix + "border-vertical-inside-color";
    propertyMap[kCSS_BorderHorizontalInsideWidth] = kCustomCSSPrefix + "border-horizontal-inside-width";
    propertyMap[kCSS_BorderVerticalInsideWidth] = kCustomCSSPrefix + "border-vertical-inside-width";

    propertyMap[kCSS_TextAlign] = "text-align";
    propertyMap[kCSS_TextIndent] = "text-indent";
    propertyMap[kCSS_InternalListItemDescription] = kCustomCSSPrefix + "internal-list-item-descr";

    propertyMap[kCSS_ListStyleType] = "list-style-type";

    propertyMap[kCSS_ListStylePosition] = "list-style-position";

    propertyMap[kCSS_Width] = "width";
    propertyMap[kCSS_Height] = "height";

    propertyMap[kCSS_MarginLeft] = "margin-left";
    propertyMap[kCSS_MarginRight] = "margin-right";
    propertyMap[kCSS_MarginTop] = "margin-top";
    propertyMap[kCSS_MarginBottom] = "margin-bottom";

    propertyMap[kCSS_PaddingLeft] = "padding-left";
    propertyMap[kCSS_PaddingRight] = "padding-right";
    propertyMap[kCSS_PaddingTop] = "padding-top";
    propertyMap[kCSS_PaddingBottom] = "padding-bottom";

    propertyMap[kCSS_TextDecoration] = "text-decoration";
    propertyMap[kCSS_FontVariant] = "font-variant";
    propertyMap[kCSS_FontWeight] = "font-weight";
    propertyMap[kCSS_TextTransform] = "text-transform";
    propertyMap[kCSS_VerticalAlign] = "vertical-align";
    propertyMap[kCSS_FontStyle] = "font-style";
    propertyMap[kCSS_BackgroundColor] = "background-color";

    propertyMap[kCSS_Widows] = "widows";
    propertyMap[kCSS_Orphans] = "orphans";

    propertyMap[kCSS_PageBreakBefore] = "page-break-before";
    propertyMap[kCSS_PageBreakInside] = "page-break-inside";
    propertyMap[kCSS_PageBreakAfter] = "page-break-after";

    propertyMap[kCSS_Display] = "display";
    propertyMap[kCSS_LineHeight] = "line-height";
    propertyMap[kCSS_Float] = "float";
    propertyMap[kCSS_Clear] = "clear";

    propertyMap[kCSS_TextUnderlineStyle] = "text-underline-style";
    propertyMap[kCSS_TextUnderlineMode] = "text-underline-mode";
    propertyMap[kCSS_TextUnderlineColor] = "text-underline-color";

    // page name
    propertyMap[kCSS_Page] = "page";
    propertyMap[kCSS_BorderSpacing] = "border-spacing";
    propertyMap[kCSS_WordBreakInside] = "word-break-inside";

    // CSS2
    propertyMap[kCSS_Direction] = "direction";
    propertyMap[kCSS_EmptyCells] = "empty-cells";
    propertyMap[kCSS_FontStretch] = "font-stretch";
    propertyMap[kCSS_FontSizeAdjust] = "font-size-adjust";
    propertyMap[kCSS_LetterSpacing] = "letter-spacing";
    propertyMap[kCSS_ListStyleImage] = "list-style-image";
    propertyMap[kCSS_Quotes] = "quotes";
    propertyMap[kCSS_WhiteSpace] = "white-space";
    propertyMap[kCSS_WordSpacing] = "word-spacing";

    // non-static position
    propertyMap[kCSS_Position] = "position";
    propertyMap[kCSS_Top] = "top";
    propertyMap[kCSS_Right] = "right";
    propertyMap[kCSS_Bottom] = "bottom";
    propertyMap[kCSS_Left] = "left";
    propertyMap[kCSS_ZIndex] = "z-index";

    // borders
    propertyMap[kCSS_BorderColor] = "border-color";
    propertyMap[kCSS_BorderStyle] = "border-style";
    propertyMap[kCSS_BorderWidth] = "border-width";
    propertyMap[kCSS_TextLineThroughStyle] = "text-line-through-style";
    propertyMap[kCSS_WrapDistanceHorizontal] = "-ilx-wrap-distance-horizontal";
    propertyMap[kCSS_WrapDistanceVertical] = "-ilx-wrap-distance-vertical";
    propertyMap[kCSS_TabStops] = "-ilx-tab-stops";
    propertyMap[kCSS_FontFamilyGeneric] = "-ilx-font-family-generic";
    propertyMap[kCSS_TextVisibility] = "-ilx-text-visibility";
    propertyMap[kCSS_BorderSpacingVertical] = "-ilx-border-spacing-v";
    propertyMap[kCSS_BorderSpacingHorizontal] = "-ilx-border-spacing-h";
    propertyMap[kCSS_ImageSource] = "-ilx-image-source";
    propertyMap[kCSS_XmlLang] = "-ilx-xml-lang";
    propertyMap[kCSS_ListGroup] = "-ilx-list-group";
    propertyMap[kCSS_ListMarkerTemplate] = "-ilx-marker-format";
    propertyMap[kCSS_ListMarkerAlign] = "-ilx-marker-align";
    propertyMap[kCSS_ListMarkerFollow] = "-ilx-marker-follow";
    propertyMap[kCSS_ListMarkerOffset] = "-ilx-marker-offset";
    propertyMap[kCSS_ListNumberingAbsolute] = "-ilx-list-numbering-absolute";
    propertyMap[kCSS_ListLevel] = "-ilx-list-level";
    propertyMap[kCSS_ListMarkerFontFamily] = "-ilx-marker-font-family";
    propertyMap[kCSS_ListMarkerFontSize] = "-ilx-marker-font-size";
    propertyMap[kCSS_Gutter] = "-ilx-gutter";
    propertyMap[kCSS_FacingPages] = "-ilx-facing-pages";
    propertyMap[kCSS_MirrorMargins] = "-ilx-mirror-margins";
    propertyMap[kCSS_HeaderOffset] = "-ilx-header-offset";
    propertyMap[kCSS_FooterOffset] = "-ilx-footer-offset";
    // These names, like "codepage" further down, carry no custom prefix at all, unlike most of the
    // non-CSS names around them.
    propertyMap[kCSS_RTFFontFamily] = "rtf-font-family";
    propertyMap[kCSS_UnicodeOffset] = "unicode-offset";
    propertyMap[kCSS_UnicodeRenderingHint] = "renderhint-unicode";
    propertyMap[kCSS_FontswitchRenderingHint] = "renderhint-fontswitch";
    propertyMap[kCSS_ParagraphOutlineLevel_LEGACY] = kCustomCSSPrefix + "paragraph-outline-level";
    propertyMap[kCSS_OutlineLevel] = kCustomCSSPrefix + "outline-level";
    propertyMap[kCSS_ReferencePresentationType] = kCustomCSSPrefix + "reference-presentation-type";
    propertyMap[kCSS_FontFamilyDefault] = kCustomCSSPrefix + "font-family-default";
    propertyMap[kCSS_FootnoteStyleType] = kCustomCSSPrefix + "footnote-style-type";
    propertyMap[kCSS_FootnoteNumberingPolicy] = kCustomCSSPrefix + "footnote-numbering-policy";
    propertyMap[kCSS_FootnotePosition] = kCustomCSSPrefix + "footnote-position";
    propertyMap[kCSS_EndnoteStyleType] = kCustomCSSPrefix + "endnote-style-type";
    propertyMap[kCSS_EndnoteNumberingPolicy] = kCustomCSSPrefix + "endnote-numbering-policy";
    propertyMap[kCSS_EndnotePosition] = kCustomCSSPrefix + "endnote-position";
    propertyMap[kCSS_TableRowGroup] = kCustomCSSPrefix + "table-row-group";
    propertyMap[kCSS_BorderTop] = kCustomCSSPrefix + "border-top";
    propertyMap[kCSS_BorderRight] = kCustomCSSPrefix + "border-right";
    propertyMap[kCSS_BorderBottom] = kCustomCSSPrefix + "border-bottom";
    propertyMap[kCSS_BorderLeft] = kCustomCSSPrefix + "border-left";
    propertyMap[kCSS_BorderCharacter] = kCustomCSSPrefix + "border-character";
    propertyMap[kCSS_RowBorderTop] = kCustomCSSPrefix + "row-border-top";
    propertyMap[kCSS_RowBorderRight] = kCustomCSSPrefix + "row-border-right";
    propertyMap[kCSS_RowBorderBottom] = kCustomCSSPrefix + "row-border-bottom";
    propertyMap[kCSS_RowBorderLeft] = kCustomCSSPrefix + "row-border-left";
    propertyMap[kCSS_RowBorderV] = kCustomCSSPrefix + "row-border-v";
    propertyMap[kCSS_RowBorderH] = kCustomCSSPrefix + "row-border-h";
    propertyMap[kCSS_CellBorderTop] = kCustomCSSPrefix + "cell-border-top";
    propertyMap[kCSS_CellBorderRight] = kCustomCSSPrefix + "cell-border-right";
    propertyMap[kCSS_CellBorderBottom] = kCustomCSSPrefix + "cell-border-bottom";
    propertyMap[kCSS_CellBorderLeft] = kCustomCSSPrefix + "cell-border-left";
    propertyMap[kCSS_LeftIndent] = kCustomCSSPrefix + "rtfleftdelta";
    propertyMap[kCSS_TableNesting] = kCustomCSSPrefix + "table-nesting";
    propertyMap[kCSS_Codepage] = "codepage";
    propertyMap[kCSS_UnicodeSkipCount] = "-ilx-unicode-skip-count";
    propertyMap[kCSS_EditingRights] = "-ilx-editing-rights";
    propertyMap[kCSS_BlockBorderMode] = "-ilx-block-border-mode";
    propertyMap[kCSS_NoteMarker] = "-ilx-note-marker";
    propertyMap[kCSS_AnnotationMarker] = "-ilx-annotation-marker";
    propertyMap[kCSS_PictAltText] = "-ilx-pict-alt-text";
    propertyMap[kCSSVal_DisplayBlockLogicalUnit] = "ilx-block-logical-unit";
    propertyMap[kCSSVal_DisplayBlockPhysicalUnit] = "ilx-block-physical-unit";
    propertyMap[kCSSVal_DisplayBlockFootnote] = "ilx-block-footnote";
    propertyMap[kCSSVal_DisplayBlockAnnotation] = "ilx-block-annotation";
    propertyMap[kCSSVal_DisplayBlockList] = "ilx-block-list";
    propertyMap[kCSSVal_Outline] = "ilx-outline";
    propertyMap[kCSSVal_Shadow] = "ilx-shadow";
    propertyMap[kCSSVal_Emboss] = "ilx-emboss";
    propertyMap[kCSSVal_Engrave] = "ilx-engrave";
    propertyMap[kCSS_ColumnCount] = "-ilx-column-count";
    propertyMap[kCSS_ColumnWidth] = "-ilx-column-width";
    propertyMap[kCSS_ColumnGap] = "-ilx-column-gap";
    propertyMap[kCSS_ColumnRule] = "-ilx-column-rule";
    propertyMap[kCSS_FollowingStyle] = "-ilx-following-style";
    propertyMap[kCSS_ID] = "-ilx-bookmark-id";
    propertyMap[kCSS_MinWidth] = "min-width";
    propertyMap[kCSS_MaxWidth] = "max-width";
    propertyMap[kCSS_MinHeight] = "min-height";
    propertyMap[kCSS_MaxHeight] = "max-height";
    propertyMap[kCSS_Overflow] = "overflow";
    propertyMap[kCSS_TableLayout] = "table-layout";
    propertyMap[kCSS_PageBreakBeforeSymbol] = "-ilx-page-break-before-symbol";
    propertyMap[kCSS_StyleUpdate] = "-ilx-style-update";
    propertyMap[kCSS_PageNumberingStart] = "-ilx-page-numbering-start";
    propertyMap[kCSS_PageNumberingMode] = "-ilx-page-numbering-mode";
    propertyMap[kCSS_PageNumberingStyle] = "-ilx-page-numbering-style";
    propertyMap[kCSS_PaperOrientation] = "-ilx-paper-orientation";
    propertyMap[kCSS_LineStackingStrategy] = "line-stacking-strategy";
    propertyMap[kCSS_BorderCollapse] = "border-collapse";
    propertyMap[kCSS_EndnoteNumberingStart] = "-ilx-endnote-numbering-start";
    propertyMap[kCSS_FootnoteNumberingStart] = kCustomCSSPrefix + "footnote-numbering-start";
    propertyMap[kCSS_PagePaddingCalculationRef] = "-ilx-page-padding-calculation-ref";
    propertyMap[kCSS_StyleDisplay] = "-ilx-style-display";
    propertyMap[kCSS_ListNumberingRestart] = "-ilx-list-numbering-restart";
    propertyMap[kCSS_LineNumberingDistance] = "-ilx-line-numbering-distance";
    propertyMap[kCSS_LineNumberingInterval] = "-ilx-line-numbering-interval";
    propertyMap[kCSS_LineNumberingMode] = "-ilx-line-numbering-mode";
    propertyMap[kCSS_LineNumberingStart] = "-ilx-line-numbering-start";
    propertyMap[kCSS_LineNumberingState] = "-ilx-line-numbering-state";
    propertyMap[kCSS_ParagraphClass] = "-ilx-paragraph-class";
    propertyMap[kCSS_InlineClass] = "-ilx-inline-class";
    propertyMap[kCSS_PageSizeWidth] = "-ilx-size-width";
    propertyMap[kCSS_PageSizeHeight] = "-ilx-size-height";
    propertyMap[kCSS_ContentRotation] = "-ilx-content-rotation";
    propertyMap[kCSS_PositionReferenceHorizontal] = "-ilx-position-reference-horizontal";
    propertyMap[kCSS_PositionReferenceVertical] = "-ilx-position-reference-vertical";
    propertyMap[kCSS_VerticalAlignment] = "-ilx-vertical-alignment";
    propertyMap[kCSS_HorizontalAlignment] = "-ilx-horizontal-alignment";
    propertyMap[kCSS_ListStyleClass] = kCustomCSSPrefix + "list-style-class";
    propertyMap[kCSS_DefaultTabWidth] = kCustomCSSPrefix + "default-tab-width";
    propertyMap[kCSS_ListMarkerColor] = kCustomCSSPrefix + "marker-color";
    propertyMap[kCSS_SectionVerticalAlign] = kCustomCSSPrefix + "section-vertical-align";
    propertyMap[kCSS_ListNumberingType] = kCustomCSSPrefix + "list-numbering-type";
    propertyMap[kCSS_BasedOn] = kCustomCSSPrefix + "based-on";
    propertyMap[kCSS_SectionId] = kCustomCSSPrefix + "section-id";
    propertyMap[kCSS_BorderBetween] = kCustomCSSPrefix + "border-between";
    propertyMap[kCSS_BorderBar] = kCustomCSSPrefix + "border-bar";
    propertyMap[kCSS_BorderBetweenWidth] = kCustomCSSPrefix + "border-between-width";
    propertyMap[kCSS_BorderBetweenColor] = kCustomCSSPrefix + "border-between-color";
    propertyMap[kCSS_BorderBetweenStyle] = kCustomCSSPrefix + "border-between-style";
    propertyMap[kCSS_BorderBarWidth] = kCustomCSSPrefix + "border-bar-width";
    propertyMap[kCSS_BorderBarColor] = kCustomCSSPrefix + "border-bar-color";
    propertyMap[kCSS_BorderBarStyle] = kCustomCSSPrefix + "border-bar-style";
    propertyMap[kCSS_CropTop] = kCustomCSSPrefix + "crop-top";
    propertyMap[kCSS_CropBottom] = kCustomCSSPrefix + "crop-bottom";
    propertyMap[kCSS_CropLeft] = kCustomCSSPrefix + "crop-left";
    propertyMap[kCSS_CropRight] = kCustomCSSPrefix + "crop-right";
    propertyMap[kCSS_StyleQuickFormat] = kCustomCSSPrefix + "style-quick-format";
    propertyMap[kCSS_StylePriority] = kCustomCSSPrefix + "style-priority";
    propertyMap[kCSS_StyleSortMethod] = kCustomCSSPrefix + "style-sort-method";
    propertyMap[kCSS_StyleFilter] = kCustomCSSPrefix + "style-filter";
    propertyMap[kCSS_TableStyle] = kCustomCSSPrefix + "table-style";
    propertyMap[kCSS_TitlePage] = kCustomCSSPrefix + "title-page";
    propertyMap[kCSS_ListMarkerFontWeight] = kCustomCSSPrefix + "marker-font-weight";

    // Walks the ids below kMaxProperties and maps each non-null name back to its id. Unnamed
    // slots, such as 31 or kCSS_ListNumberAfter (33), are skipped, so translateToId can never
    // produce them.
    for (int i = 0; i < kMaxProperties; ++i) {
      if (propertyMap[i] != null) {
        inversePropertyMap.put(propertyMap[i], new Integer(i));
      }
    }

    // Traits are registered only for the ids listed here; getPropertyTraits returns null for any
    // other id. The integer arguments are passed to PropertyTraits unchanged.
    setPropertyTraits(kCSS_BorderSpacing, new PropertyTraits(1));
    setPropertyTraits(kCSS_Color, new PropertyTraits(2));
    setPropertyTraits(kCSS_Direction, new PropertyTraits(2));
    setPropertyTraits(kCSS_EmptyCells, new PropertyTraits(2));
    setPropertyTraits(kCSS_FontFamily, new PropertyTraits(2));
    setPropertyTraits(kCSS_FontSize, new PropertyTraits(1));
    setPropertyTraits(kCSS_FontStretch, new PropertyTraits(1));
    setPropertyTraits(kCSS_FontSizeAdjust, new PropertyTraits(2));
    setPropertyTraits(kCSS_FontStyle, new PropertyTraits(2));
    setPropertyTraits(kCSS_FontVariant, new PropertyTraits(2));
    setPropertyTraits(kCSS_FontWeight, new PropertyTraits(2));
    setPropertyTraits(kCSS_LetterSpacing, new PropertyTraits(2));
    setPropertyTraits(kCSS_LineHeight, new PropertyTraits(2, false, 2));
    setPropertyTraits(kCSS_ListStyleImage, new PropertyTraits(2));
    setPropertyTraits(kCSS_ListStylePosition, new PropertyTraits(2));
    setPropertyTraits(kCSS_ListStyleType, new PropertyTraits(2));
    setPropertyTraits(kCSS_Orphans, new PropertyTraits(2));
    setPropertyTraits(kCSS_Page, new PropertyTraits(2));
    setPropertyTraits(kCSS_PageBreakInside, new PropertyTraits(2));
    setPropertyTraits(kCSS_Quotes, new PropertyTraits(2));
    setPropertyTraits(kCSS_TextAlign, new PropertyTraits(2));
    setPropertyTraits(kCSS_TextIndent, new PropertyTraits(2));
    setPropertyTraits(kCSS_TextTransform, new PropertyTraits(2));
    setPropertyTraits(kCSS_WhiteSpace, new PropertyTraits(2));
    setPropertyTraits(kCSS_Widows, new PropertyTraits(2));
    setPropertyTraits(kCSS_WordSpacing, new PropertyTraits(2));
    // For the margin and min/max size entries, the third argument is a property id: horizontal
    // ones pass kCSS_Width and vertical ones pass kCSS_Height. Registering an id again just
    // replaces its earlier traits in the Hashtable.
    setPropertyTraits(kCSS_MarginBottom, new PropertyTraits(1, true, kCSS_Height));
    setPropertyTraits(kCSS_MarginTop, new PropertyTraits(1, true, kCSS_Height));
    setPropertyTraits(kCSS_MarginLeft, new PropertyTraits(1, true, kCSS_Width));
    setPropertyTraits(kCSS_MarginRight, new PropertyTraits(1, true, kCSS_Width));
    setPropertyTraits(kCSS_MarginBottom, new PropertyTraits(1, true, kCSS_Height));
    setPropertyTraits(kCSS_MarginTop, new PropertyTraits(1, true, kCSS_Height));
    setPropertyTraits(kCSS_MarginLeft, new PropertyTraits(1, true, kCSS_Width));
    setPropertyTraits(kCSS_MarginRight, new PropertyTraits(1, true, kCSS_Width));
    setPropertyTraits(kCSS_MinWidth, new PropertyTraits(1, true, kCSS_Width));
    setPropertyTraits(kCSS_MaxWidth, new PropertyTraits(1, true, kCSS_Width));
    setPropertyTraits(kCSS_MinHeight, new PropertyTraits(1, true, kCSS_Height));
    setPropertyTraits(kCSS_MaxHeight, new PropertyTraits(1, true, kCSS_Height));
    setPropertyTraits(kCSS_WordBreakInside, new PropertyTraits(2));
    setPropertyTraits(kCSS_WrapOption, new PropertyTraits(2));
    setPropertyTraits(kCSS_LinefeedTreatment, new PropertyTraits(2));
    setPropertyTraits(kCSS_WhiteSpaceTreatment, new PropertyTraits(2));
    setPropertyTraits(kCSS_AllSpaceTreatment, new PropertyTraits(2));
    setPropertyTraits(kCSS_LineStackingStrategy, new PropertyTraits(2));
    setPropertyTraits(kCSS_BorderSpacingHorizontal, new PropertyTraits(1));
    setPropertyTraits(kCSS_BorderSpacingVertical, new PropertyTraits(1));
    setPropertyTraits(kCSS_BlockBorderMode, new PropertyTraits(2));
    setPropertyTraits(kCSS_TextVisibility, new PropertyTraits(2));
    setPropertyTraits(kCSS_ContentRotation, new PropertyTraits(1));

    // define the default values
    setDefault(kCSS_FontSize, CSSValue.createLength(12.0, Units.PT));
    setDefault(kCSS_Color, CSSValue.createColor("#000000"));
    setDefault(kCSS_FontFamily, CSSValue.createString("Times"));
    setDefault(kCSS_Additive, CSSValue.createIdent("true"));

    setDefault(kCSS_CharacterStyle, CSSValue.createString("Default\u00A0Paragraph\u00A0Font"));
    setDefault(kCSS_ParagraphStyle, CSSValue.createString("Normal"));

    setDefault(kCSS_BorderTopWidth, CSSValue.createLength(0.0, Units.TW));
    setDefault(kCSS_BorderBottomWidth, CSSValue.createLength(0.0, Units.TW));
    setDefault(kCSS_BorderLeftWidth, CSSValue.createLength(0.0, Units.TW));
    setDefault(kCSS_BorderRightWidth, CSSValue.createLength(0.0, Units.TW));
    // The border colors are created with CSSValue.createAlias on the kCSS_Color id, not as a fixed
    // color like the one kCSS_Color itself gets.
    setDefault(kCSS_BorderTopColor, CSSValue.createAlias(kCSS_Color));
    setDefault(kCSS_BorderBottomColor, CSSValue.createAlias(kCSS_Color));
    setDefault(kCSS_BorderLeftColor, CSSValue.createAlias(kCSS_Color));
    setDefault(kCSS_BorderRightColor, CSSValue.createAlias(kCSS_Color));
    setDefault(kCSS_BorderTopStyle, CSSValue.createIdent("none"));
    setDefault(kCSS_BorderBottomStyle, CSSValue.createIdent("none"));
    setDefault(kCSS_BorderLeftStyle, CSSValue.createIdent("none"));
    setDefault(kCSS_BorderRightStyle, CSSValue.createIdent("none"));
    setDefault(kCSS_BorderHorizontalInsideStyle, CSSValue.createIdent("none"));
    setDefault(kCSS_BorderVerticalInsideStyle, CSSValue.createIdent("none"));
    setDefault(kCSS_BorderHorizontalInsideColor, CSSValue.createAlias(kCSS_Color));
    setDefault(kCSS_BorderVerticalInsideColor, CSSValue.createAlias(kCSS_Color));
    setDefault(kCSS_BorderHorizontalInsideWidth, CSSValue.createLength(0.0, Units.TW));
    setDefault(kCSS_BorderVerticalInsideWidth, CSSValue.createLength(0.0, Units.TW));

    setDefault(kCSS_TextAlign, CSSValue.createIdent("left"));
    setDefault(kCSS_TextIndent, CSSValue.createLength(0.0, Units.MM));
    // The entry exists even though it is built from null. Hashtable.put rejects a null value, so
    // createObject must return an object here for class loading to succeed.
    setDefault(kCSS_InternalListItemDescription, CSSValue.createObject(null));

    setDefault(kCSS_ListStyleType, CSSValue.createIdent("disc"));
    setDefault(kCSS_ListStylePosition, CSSValue.createIdent("outside"));

    // Width and height defaults use different units (16 CM and 11 IN); each value keeps its own
    // unit as given.
    setDefault(kCSS_Width, CSSValue.createLength(16.0, Units.CM));
    setDefault(kCSS_Height, CSSValue.createLength(11.0, Units.IN));
    setDefault(kCSS_MarginLeft, CSSValue.createLength(0.0, Units.TW));
    setDefault(kCSS_MarginRight, CSSValue.createLength(0.0, Units.TW));
    setDefault(kCSS_MarginTop, CSSValue.createLength(0.0, Units.TW));
    setDefault(kCSS_MarginBottom, CSSValue.createLength(0.0, Units.TW));
    setDefault(kCSS_PaddingLeft, CSSValue.createLength(0.0, Units.TW));
    setDefault(kCSS_PaddingRight, CSSValue.createLength(0.0, Units.TW));
    setDefault(kCSS_PaddingTop, CSSValue.createLength(0.0, Units.TW));
    setDefault(kCSS_PaddingBottom, CSSValue.createLength(0.0, Units.TW));

    setDefault(kCSS_TextDecoration, CSSValue.createIdent("none"));
    setDefault(kCSS_FontVariant, CSSValue.createIdent("normal"));
    setDefault(kCSS_FontWeight, CSSValue.createIdent("normal"));
    setDefault(kCSS_TextTransform, CSSValue.createIdent("none"));
    setDefault(kCSS_VerticalAlign, CSSValue.createIdent("top"));
    setDefault(kCSS_FontStyle, CSSValue.createIdent("normal"));
    // The background default passes the word "transparent" to createColor, unlike the hex form
    // used for kCSS_Color.
    setDefault(kCSS_BackgroundColor, CSSValue.createColor("transparent"));
    setDefault(kCSS_Widows, CSSValue.createInt(2));
    setDefault(kCSS_Orphans, CSSValue.createInt(2));
    setDefault(kCSS_PageBreakBefore, CSSValue.createAuto());
    setDefault(kCSS_PageBreakInside, CSSValue.createAuto());
    setDefault(kCSS_PageBreakAfter, CSSValue.createAuto());
    setDefault(kCSS_Display, CSSValue.createIdent("inline"));
    setDefault(kCSS_LineHeight, CSSValue.createIdent("normal"));
    setDefault(kCSS_Float, CSSValue.createIdent("none"));
    setDefault(kCSS_Clear, CSSValue.createIdent("none"));
    setDefault(kCSS_TextUnderlineMode, CSSValue.createIdent("continuous"));

    // no default underline
    setDefault(kCSS_TextUnderlineStyle, CSSValue.createIdent("none"));
    setDefault(kCSS_TextUnderlineColor, CSSValue.createAlias(kCSS_Color));

    setDefault(kCSS_BorderSpacing, CSSValue.createLength(0.0, Units.TW));
    setDefault(kCSS_WordBreakInside, CSSValue.createIdent("normal"));
    setDefault(kCSS_Page, CSSValue.createIdent("-ilx-defaultPageStyle"));
    setDefault(kCSS_TextUnderlineStyle, CSSValue.createIdent("none"));
    setDefault(kCSS_Direction, CSSValue.createIdent("ltr"));
    setDefault(kCSS_EmptyCells, CSSValue.createIdent("show"));
    setDefault(kCSS_LetterSpacing, CSSValue.createIdent("normal"));
    setDefault(kCSS_ListStyleImage, CSSValue.createIdent("none"));
    setDefault(kCSS_Quotes, CSSValue.createIdent("none"));
    setDefault(kCSS_WhiteSpace, CSSValue.createIdent("normal"));
    setDefault(kCSS_WordSpacing, CSSValue.createIdent("normal"));
    setDefault(kCSS_WrapOption, CSSValue.createIdent("wrap"));
    setDefault(kCSS_LinefeedTreatment, CSSValue.createAuto());
    setDefault(kCSS_AllSpaceTreatment, CSSValue.createIdent("collapse"));
    setDefault(kCSS_WhiteSpaceTreatment, CSSValue.createIdent("ignore-if-surrounding-linefeed"));
    setDefault(kCSS_FontFamilyGeneric, CSSValue.createIdent("serif"));
    setDefault(kCSS_TextVisibility, CSSValue.createIdent("full"));
    setDefault(kCSS_BorderSpacingHorizontal, CSSValue.createLength(0.0, Units.TW));
    setDefault(kCSS_BorderSpacingVertical, CSSValue.createLength(0.0, Units.TW));
    setDefault(kCSS_ListNumberingAbsolute, CSSValue.createInt(1));
    setDefault(kCSS_ImageSource, CSSValue.createIdent("embed"));
    // Tab stops default to an empty list, so a reader finds an entry with no items instead of
    // null.
    setDefault(kCSS_TabStops, CSSValue.createList());
    setDefault(kCSS_XmlLang, CSSValue.createIdent("en"));
    setDefault(kCSS_ListGroup, CSSValue.createInt(0));

    setDefault(kCSS_ListMarkerTemplate, CSSValue.createString("\\2022"));
    setDefault(kCSS_ListMarkerFontFamily, CSSValue.createString("Arial"));
    setDefault(kCSS_ListMarkerFontSize, CSSValue.createLength(12.0, Units.PT));
    setDefault(kCSS_ListMarkerAlign, CSSValue.createIdent("right"));
    setDefault(kCSS_ListMarkerFollow, CSSValue.createIdent("tab"));
    // The marker offset is negative, -360 in TW units, the only negative number among these
    // defaults.
    setDefault(kCSS_ListMarkerOffset, CSSValue.createLength(-360.0, Units.TW));
    setDefault(kCSS_ListLevel, CSSValue.createInt(0));
    setDefault(kCSS_Gutter, CSSValue.createLength(0.0, Units.TW));
    setDefault(kCSS_FacingPages, CSSValue.createIdent("false"));
    setDefault(kCSS_MirrorMargins, CSSValue.createIdent("false"));
    setDefault(kCSS_HeaderOffset, CSSValue.createLength(1.0, Units.IN));
    setDefault(kCSS_FooterOffset, CSSValue.createLength(1.0, Units.IN));
    setDefault(kCSS_RTFFontFamily, CSSValue.createIdent("roman"));
    setDefault(kCSS_ReferencePresentationType, CSSValue.createIdent("pagenumber"));
    setDefault(kCSS_FontFamilyDefault, CSSValue.createString("Times"));
    setDefault(kCSS_FootnoteStyleType, CSSValue.createIdent("decimal"));
    setDefault(kCSS_FootnoteNumberingPolicy, CSSValue.createIdent("restartsection"));
    setDefault(kCSS_FootnotePosition, CSSValue.createIdent("pagebottom"));
    setDefault(kCSS_TableRowGroup, CSSValue.createIdent("false"));
    setDefault(kCSS_LeftIndent, CSSValue.createLength(0.0, Units.TW));
    setDefault(kCSS_TableNesting, CSSValue.createInt(0));
    setDefault(kCSS_UnicodeSkipCount, CSSValue.createInt(1));
    setDefault(kCSS_BlockBorderMode, CSSValue.createIdent("separate"));
    setDefault(kCSS_NoteMarker, CSSValue.createAuto());
    setDefault(kCSS_AnnotationMarker, CSSValue.createAuto());
    setDefault(kCSS_StyleUpdate, CSSValue.createIdent("none"));
    setDefault(kCSS_PageNumberingMode, CSSValue.createIdent("continue"));
    setDefault(kCSS_PageNumberingStart, CSSValue.createInt(1));
    setDefault(kCSS_LineStackingStrategy, CSSValue.createIdent("inline-line-height"));
    setDefault(kCSS_BorderCollapse, CSSValue.createIdent("collapse"));
    setDefault(kCSS_FootnoteNumberingStart, CSSValue.createInt(1));
    setDefault(kCSS_EndnoteNumberingStart, CSSValue.createInt(1));
    setDefault(kCSS_Top, CSSValue.createAuto());
    setDefault(kCSS_Right, CSSValue.createAuto());
    setDefault(kCSS_Bottom, CSSValue.createAuto());
    setDefault(kCSS_Left, CSSValue.createAuto());
    setDefault(kCSS_StyleDisplay, CSSValue.createIdent("show"));
    setDefault(kCSS_ListNumberingRestart, CSSValue.createIdent("on-parent-increment"));
    setDefault(kCSS_LineNumberingMode, CSSValue.createIdent("off"));
    setDefault(kCSS_LineNumberingDistance, CSSValue.createAuto());
    setDefault(kCSS_LineNumberingInterval, CSSValue.createInt(1));
    setDefault(kCSS_LineNumberingStart, CSSValue.createInt(1));
    setDefault(kCSS_LineNumberingState, CSSValue.createIdent("suppress"));
    // Content rotation is the only angle default, zero in degrees.
    setDefault(kCSS_ContentRotation, CSSValue.createAngle(0.0, Units.DEG));
    setDefault(kCSS_PositionReferenceHorizontal, CSSValue.createIdent("column"));
    setDefault(kCSS_PositionReferenceVertical, CSSValue.createIdent("margin"));
    setDefault(kCSS_VerticalAlignment, CSSValue.createIdent("top"));
  }

  /**
   * Boxes the id into an Integer key. new Integer makes a fresh object on each call, but Hashtable
   * matches keys by equals and hashCode, so a lookup with any Integer of the same value still
   * finds the entry.
   */
  private static void setPropertyTraits(int property, PropertyTraits t) {
    propertyTraits.put(new Integer(property), t);
  }

  /**
   * Same Integer keying as setPropertyTraits. Putting an id that already has a default replaces
   * the stored value.
   */
  private static void setDefault(int property, CSSValue v) {
    defaultValues.put(new Integer(property), v);
  }

  /**
   * Passes the whole defaults table to Utility.convertHashtableToStack. Hashtable iteration
   * follows no id order, so callers should not rely on the entries coming out in any particular
   * sequence.
   */
  public static Stack getDefaultPropertySettings() {
    return Utility.convertHashtableToStack(defaultValues);
  }

  /**
   * Returns null for ids that were never registered, e.g. kCSS_Width (34), which has a default but
   * no traits.
   */
  public static PropertyTraits getPropertyTraits(int property) {
    return (PropertyTraits) propertyTraits.get(new Integer(property));
  }

  /**
   * Returns null for ids without a default, e.g. kCSS_BorderColor (80) or kCSS_ListNumberBefore
   * (32). The Integer key is built the same way as in setDefault, so any int id finds its entry.
   */
  public static CSSValue getPropertyDefaultValue(int property) {
    return (CSSValue) defaultValues.get(new Integer(property));
  }
}

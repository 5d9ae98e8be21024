/*
 * Integer codes for CSS token kinds. The 58 codes run from 0 to 57 with no gaps or repeats, so
 * each kind can be told apart by its number alone.
 */
package de.lanrovia.util.css;

public class CssSymbol
{
  public static final int EOF             = 0;

  public static final int error           = 1;

  public static final int IDENT           = 2;

  public static final int STRING          = 3;

  public static final int HASH            = 4;

  public static final int LENGTH          = 5;

  public static final int NUMBER          = 6;

  public static final int RGB             = 7;

  public static final int PERCENTAGE      = 8;

  /**
   * FUNCTION and UNKNOWN are declared out of numeric order; the sequence is still complete, so a
   * new kind needs a code above 57 to stay unique.
   */
  public static final int FUNCTION        = 10;

  public static final int UNKNOWN         = 9;

  public static final int UNICODERANGE    = 11;

  public static final int URI             = 12;

  public static final int FREQ            = 13;

  public static final int TIME            = 14;

  public static final int EMS             = 15;

  public static final int EXS             = 16;

  public static final int TWIPS           = 17;

  public static final int HPS             = 18;

  public static final int ANGLE           = 19;

  /**
   * Codes 20 to 37 are the punctuation and operator kinds, from COMMA to EQUALS.
   */
  public static final int COMMA           = 20;

  public static final int SEMICOLON       = 21;

  public static final int LCBRACE         = 22;

  public static final int RCBRACE         = 23;

  public static final int COLON           = 24;

  public static final int STAR            = 25;

  public static final int DOT             = 26;

  public static final int OR              = 27;

  public static final int TILDE           = 28;

  public static final int NOT             = 29;

  public static final int LSBRACKET       = 30;

  public static final int RSBRACKET       = 31;

  public static final int RBRACKET        = 32;

  public static final int PLUS            = 33;

  public static final int GREATER         = 34;

  public static final int MINUS           = 35;

  public static final int SLASH           = 36;

  public static final int EQUALS          = 37;

  public static final int DEFAULT         = 38;

  public static final int S_1toN          = 39;

  public static final int CDO             = 40;

  public static final int CDC             = 41;

  /**
   * The attribute match operators take codes 42 to 46 in the order INCLUDES, DASHMATCH,
   * PREFIXMATCH, SUFFIXMATCH, SUBSTRINGMATCH, which differs from the order of AttributeSelector's
   * condition codes, so converting between them needs an explicit mapping rather than an offset.
   */
  public static final int INCLUDES        = 42;

  public static final int DASHMATCH       = 43;

  public static final int PREFIXMATCH     = 44;

  public static final int SUFFIXMATCH     = 45;

  public static final int SUBSTRINGMATCH  = 46;

  /**
   * Codes 47 to 53 are the at-rule keyword kinds, ending with the generic ATKEYWORD.
   */
  public static final int IMPORT_SYM      = 47;

  public static final int PAGE_SYM        = 48;

  public static final int MEDIA_SYM       = 49;

  public static final int FONT_FACE_SYM   = 50;

  public static final int CHARSET_SYM     = 51;

  public static final int NAMESPACE_SYM   = 52;

  public static final int ATKEYWORD       = 53;

  public static final int IMPORTANT_SYM   = 54;

  public static final int DIMEN           = 55;

  public static final int COMMENT         = 56;

  public static final int S               = 57;
}

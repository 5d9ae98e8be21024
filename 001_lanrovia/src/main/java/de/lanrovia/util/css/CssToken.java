package de.lanrovia.util.css;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class encapsulates the data for a css token.
 * 
 */

public class CssToken {
  /**
   * Line, column and length stay 0 for tokens made with the two-argument constructor, such as the
   * EOF and IO_ERROR tokens the managers create themselves.
   */
  private int      line   = 0;

  private int      column = 0;

  private int      length = 0;

  private int      kind   = 0;

  /**
   * The meaning of value1 and value2 depends on kind. value2 is set only by the eight-argument
   * constructor and stays null otherwise.
   */
  private Object   value1 = null;

  private Object   value2 = null;

  private boolean  errorFlag = false;

  private String   errorText = null;

  /**
   * Null rather than an empty vector when there are no comments; setCommentsVector and
   * prependComments both turn an empty result back into null.
   */
  private Vector   comments  = null;


  // token kinds

  private static Hashtable tokenNames  = new Hashtable();

  /**
   * Real token kinds use 100 to 154 in alphabetical order. Each needs a matching entry in the
   * static block below, otherwise getName returns null and toString prints the number instead.
   */
  public  static final int ANGLE                =  100;
  public  static final int ATKEYWORD            =  101;
  public  static final int CDC                  =  102;
  public  static final int CDO                  =  103;
  public  static final int CHARSET_SYM          =  104;
  public  static final int COLON                =  105;
  public  static final int COMMA                =  106;
  public  static final int COMMENT              =  107;
  public  static final int DASHMATCH            =  108;
  public  static final int DIMEN                =  109;
  public  static final int DOT                  =  110;
  public  static final int EMS                  =  111;
  public  static final int EOF                  =  112;
  public  static final int EQUALS               =  113;
  public  static final int EXS                  =  114;
  public  static final int FONT_FACE_SYM        =  115;
  public  static final int FREQ                 =  116;
  public  static final int FUNCTION             =  117;
  public  static final int GREATER              =  118;
  public  static final int HASH                 =  119;
  public  static final int HPS                  =  120;
  public  static final int IDENT                =  121;
  public  static final int IMPORT_SYM           =  122;
  public  static final int IMPORTANT_SYM        =  123;
  public  static final int INCLUDES             =  124;
  public  static final int LBRACKET             =  125;
  public  static final int LCBRACE              =  126;
  public  static final int LENGTH               =  127;
  public  static final int LSBRACKET            =  128;
  public  static final int MEDIA_SYM            =  129;
  public  static final int MINUS                =  130;
  public  static final int NAMESPACE_SYM        =  131;
  public  static final int NOT                  =  132;
  public  static final int NUMBER               =  133;
  public  static final int OR                   =  134;
  public  static final int PAGE_SYM             =  135;
  public  static final int PERCENTAGE           =  136;
  public  static final int PLUS                 =  137;
  public  static final int PREFIXMATCH          =  138;
  public  static final int RBRACKET             =  139;
  public  static final int RCBRACE              =  140;
  public  static final int RGB                  =  141;
  public  static final int RSBRACKET            =  142;
  public  static final int SUFFIXMATCH          =  143;
  public  static final int S                    =  144;
  public  static final int SEMICOLON            =  145;
  public  static final int SLASH                =  146;
  public  static final int STAR                 =  147;
  public  static final int STRING               =  148;
  public  static final int SUBSTRINGMATCH       =  149;
  public  static final int TILDE                =  150;
  public  static final int TIME                 =  151;
  public  static final int TWIPS                =  152;
  public  static final int UNICODERANGE         =  153;
  public  static final int URI                  =  154;

  /**
   * ILLEGAL sits apart at 199 and is given no name.
   */
  public  static final int ILLEGAL              =  199;


  // token kinds only for pseudo usage

  public  static final int ANY                  =  300;

  /**
   * The error kinds 400 to 402 are the only pseudo kinds that get names.
   */
  public  static final int PRE_ERROR            =  400;
  public  static final int ERROR                =  401;
  public  static final int POST_ERROR           =  402;

  /**
   * CssTokenManagerA puts an IO_ERROR token into its vector when reading fails, just before the
   * closing EOF.
   */
  public  static final int IO_ERROR             =  450;
  public  static final int AT_RULE_START        =  500;

  public  static final int AT_RULE_END          =  501;
  public  static final int AT_RULE_ERROR        =  502;
  public  static final int RULESET_START        =  510;

  public  static final int RULESET_END          =  511;
  public  static final int RULESET_ERROR        =  512;
  public  static final int EMPTY_STATEMENT      =  520;


  /**
   * Creates a non-error CssToken
   */
  public CssToken(int kind, Object value) {
    // Used for tokens created without input: no position, no second value, no error text.
    this(kind, 0, 0, 0, value, false, null);
  }


  /**
   * Creates a CssToken with a single value
   */
  public CssToken(int kind, int line, int column, int length, Object value1, boolean errorFlag, String errorText) {
    this.kind      = kind;
    this.line      = line;
    this.column    = column;
    this.length    = length;
    this.value1    = value1;
    this.errorFlag = errorFlag;
    this.errorText = errorText;
  }


  public CssToken(int kind, int line, int column, int length, Object value1, Object value2, boolean errorFlag, String errorText) {
    this.kind      = kind;
    this.line      = line;
    this.column    = column;
    this.length    = length;
    this.value1    = value1;
    this.value2    = value2;
    this.errorFlag = errorFlag;
    this.errorText = errorText;
  }


  /**
   * Returns an integer describing the kind of token this is.
   *
   * @return an integer describing the kind of token this is
   */
  public int getKind() {
    return kind;

  }


  /**
   * Returns the line number of the line on which this token appears.
   *
   * @return the line number of the line on which this token appears in the input
   *         file
   */
  public int getLine() {
    return line;

  }


  /**
   * Returns an integer describing the length of this token.
   *
   * @return an integer describing the length of this token
   */
  public int getLength() {
    return length;

  }


  /**
   * Returns the column number in the line at which this token appears.
   *
   * @return an integer describing the column number of the token in the input
   */
  public int getColumn() {
    return column;

  }


  /**
   * Returns the most recently recognized value.
   *
   * @return Object depdending on kind
   */
  public Object getValue1() {
    return value1;

  }


  /**
   * Returns an optional second value; only for segmented tokens
   *
   * @return Object depdending on kind
   */
  public Object getValue2() {
    return value2;

  }


  /**
   * Returns true if this token is an error token, i.e. an invalid token, broken token,...
   * If true the error text is available by calling getErrorText().
   *
   * @return the error flag
   */
  public boolean getErrorFlag() {
    return errorFlag;

  }


  /**
   * Returns an optional error string if this is a error token
   *
   * @return an optional error string if this is a error token
   */
  public String getErrorText() {
    return errorText;

  }


  /**
   * Sets the comments for this token
   *
   * @param comments
   */
  public void setComments(Vector comments) {
    this.comments = comments;

  }


  /**
   * Sets the comments for this token from a vector of vectors of comments,
   * as collected over a run of CssToken.S tokens.
   * The single vectors of this vector are appended
   *
   * @param vector
   */
  public void setCommentsVector(Vector vector) {
    // Each element of vector must itself be a Vector. The inner vectors are joined in order, e.g.
    // [[a],[b,c]] gives [a,b,c]. Any comments set before are replaced.
    comments = new Vector();

    Enumeration enumeration  = vector.elements();

    while (enumeration.hasMoreElements()) {
      Enumeration enumeration2 = ((Vector)enumeration.nextElement()).elements();

      while (enumeration2.hasMoreElements()) {
        comments.add(enumeration2.nextElement());
      }

    }


    // An input with no inner comments leaves null, never an empty vector.
    if (comments.isEmpty()) {
      comments = null;
    }

  }



  /**
   * Prepends the comments to any existing comments for this token
   *
   * @param ownComments
   */
  public void prependComments(Vector ownComments) {
    // A null argument leaves the existing comments untouched.
    if (ownComments == null) {
      return;
    }

    if (comments == null) {
      comments = new Vector();
    }

    int i = 0;

    Enumeration enumeration = ownComments.elements();

    while (enumeration.hasMoreElements()) {
      String comment = (String)enumeration.nextElement();
      // The running index keeps the new comments in their own order ahead of the old ones: [a,b]
      // prepended to [c] gives [a,b,c]. Elements must be Strings.
      comments.insertElementAt(comment, i++);
    }


    // Prepending an empty vector when there were no comments would otherwise leave an empty vector
    // behind.
    if (comments.isEmpty()) {
      comments = null;
    }

  }


  /**
   * Returns the optional comments for this token.
   *
   * @return a Vector or null
   */
  public Vector getComments() {
    return comments;

  }


  /**
   * Returns the optional comments for this token as a string
   *
   * @return the optinal comments
   */
  public String getCommentsString() {
    // Returns "" when there are no comments, otherwise the comments joined by commas inside
    // brackets, e.g. "[a,b]".
    boolean first = true;
    StringBuffer sb = new StringBuffer();

    if (comments != null) {
      sb.append("[");
      Enumeration enumeration = comments.elements();

      while (enumeration.hasMoreElements()) {
        if (!first) {
          sb.append(",");
        }
        sb.append((String)enumeration.nextElement());
        first = false;
      }


      sb.append("]");
    }

    return sb.toString();

  }


  /**
   * Returns a debug string.
   *
   * @return a debug string
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();

    sb.append("line: "+getLine()+" column: "+getColumn());

    if (getName() != null) {
      sb.append(" kind: "+getName());
    } else {
      sb.append(" kind: "+getKind());
    }


    // The error text is shown only for error tokens that have one.
    if (errorFlag && getErrorText() != null) {
      sb.append(" errorText: \""+getErrorText()+"\"");
    }

    sb.append(" "+getCommentsString());

    sb.append(" '"+getValue1()+"'");

    return sb.toString();

  }



  /**
   * Returns the name of this token's kind.
   *
   * @return the name or null
   */
  public String getName() {
    // Hashtable lookup uses equals, so a new Integer finds the key stored in the static block.
    return (String)tokenNames.get(new Integer(kind));

  }


  static {
    tokenNames.put(new Integer(ANGLE),                "ANGLE");
    tokenNames.put(new Integer(ATKEYWORD),            "ATKEYWORD");
    tokenNames.put(new Integer(CDC),                  "CDC");
    tokenNames.put(new Integer(CDO),                  "CDO");
    tokenNames.put(new Integer(CHARSET_SYM),          "CHARSET_SYM");
    tokenNames.put(new Integer(COLON),                "COLON");
    tokenNames.put(new Integer(COMMA),                "COMMA");
    tokenNames.put(new Integer(COMMENT),              "COMMENT");
    tokenNames.put(new Integer(DASHMATCH),            "DASHMATCH");
    tokenNames.put(new Integer(DIMEN),                "DIMEN");
    tokenNames.put(new Integer(DOT),                  "DOT");
    tokenNames.put(new Integer(EMS),                  "EMS");
    tokenNames.put(new Integer(EOF),                  "EOF");
    tokenNames.put(new Integer(EQUALS),               "EQUALS");
    tokenNames.put(new Integer(EXS),                  "EXS");
    tokenNames.put(new Integer(FONT_FACE_SYM),        "FONT_FACE_SYM");
    tokenNames.put(new Integer(FREQ),                 "FREQ");
    tokenNames.put(new Integer(FUNCTION),             "FUNCTION");
    tokenNames.put(new Integer(GREATER),              "GREATER");
    tokenNames.put(new Integer(HASH),                 "HASH");
    tokenNames.put(new Integer(HPS),                  "HPS");
    tokenNames.put(new Integer(IDENT),                "IDENT");
    tokenNames.put(new Integer(IMPORT_SYM),           "IMPORT_SYM");
    tokenNames.put(new Integer(IMPORTANT_SYM),        "IMPORTANT_SYM");
    tokenNames.put(new Integer(INCLUDES),             "INCLUDES");
    tokenNames.put(new Integer(LBRACKET),             "LBRACKET");
    tokenNames.put(new Integer(LCBRACE),              "LCBRACE");
    tokenNames.put(new Integer(LENGTH),               "LENGTH");
    tokenNames.put(new Integer(LSBRACKET),            "LSBRACKET");
    tokenNames.put(new Integer(MEDIA_SYM),            "MEDIA_SYM");
    tokenNames.put(new Integer(MINUS),                "MINUS");
    tokenNames.put(new Integer(NAMESPACE_SYM),        "NAMESPACE_SYM");
    tokenNames.put(new Integer(NOT),                  "NOT");
    tokenNames.put(new Integer(NUMBER),               "NUMBER");
    tokenNames.put(new Integer(OR),                   "OR");
    tokenNames.put(new Integer(PAGE_SYM),             "PAGE_SYM");
    tokenNames.put(new Integer(PERCENTAGE),           "PERCENTAGE");
    tokenNames.put(new Integer(PLUS),                 "PLUS");
    tokenNames.put(new Integer(PREFIXMATCH),          "PREFIXMATCH");
    tokenNames.put(new Integer(RBRACKET),             "RBRACKET");
    tokenNames.put(new Integer(RCBRACE),              "RCBRACE");
    tokenNames.put(new Integer(RGB),                  "RGB");
    tokenNames.put(new Integer(RSBRACKET),            "RSBRACKET");
    tokenNames.put(new Integer(SUFFIXMATCH),          "SUFFIXMATCH");
    tokenNames.put(new Integer(S),                    "S");
    tokenNames.put(new Integer(SEMICOLON),            "SEMICOLON");
    tokenNames.put(new Integer(SLASH),                "SLASH");
    tokenNames.put(new Integer(STAR),                 "STAR");
    tokenNames.put(new Integer(STRING),               "STRING");
    tokenNames.put(new Integer(SUBSTRINGMATCH),       "SUBSTRINGMATCH");
    tokenNames.put(new Integer(TILDE),                "TILDE");
    tokenNames.put(new Integer(TIME),                 "TIME");
    tokenNames.put(new Integer(TWIPS),                "TWIPS");
    tokenNames.put(new Integer(UNICODERANGE),         "UNICODERANGE");
    tokenNames.put(new Integer(URI),                  "URI");

    // no names for ILLEGAL, ANY, IO_ERROR and the AT_RULE_*, RULESET_* and EMPTY_STATEMENT kinds

    tokenNames.put(new Integer(PRE_ERROR),            "PRE_ERROR");
    tokenNames.put(new Integer(ERROR),                "ERROR");
    tokenNames.put(new Integer(POST_ERROR),           "POST_ERROR");
  }


  /**
   * Static form of getName for a kind number with no token; returns null for unnamed kinds.
   */
  public static String getName(int kind) {
    return (String)tokenNames.get(new Integer(kind));

  }


}

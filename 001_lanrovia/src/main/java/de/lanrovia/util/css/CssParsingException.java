/*
 * Parse error carrying a kind code, the offending token, and either the token kinds that were
 * expected or a free text placed relative to the token. toString shapes its message by kind;
 * getText gives the text or a fallback built from the kind.
 */
package de.lanrovia.util.css;

public class CssParsingException extends Exception {

  public static final int k_UNKNOWN_ERROR = 0;
  public static final int k_IO_ERROR = 1;
  public static final int k_UNEXPECTED_EOF = 2;
  public static final int k_NO_CURRENT_TOKEN = 3;
  public static final int k_UNEXPECTED_TOKEN = 4;
  public static final int k_KNOWN_ERROR = 5;

  /**
   * Where the error sits relative to cssSymbol; toString reads it only for k_KNOWN_ERROR, and
   * k_REL_POS_UNKNOWN prints no position word.
   */
  public static final int k_REL_POS_UNKNOWN = 0;
  public static final int k_REL_POS_AT = 1;
  public static final int k_REL_POS_BEFORE = 2;
  public static final int k_REL_POS_AFTER = 3;


  private int errorKind;
  private int relativePosition = k_REL_POS_UNKNOWN;
  private CssToken cssSymbol = null;  
  private int[]  expectedSymbolKind;
  private String text = null;


  /**
   * Only this constructor sets text and relativePosition, which toString prints just for
   * k_KNOWN_ERROR.
   */
  public CssParsingException(int errorKind, CssToken cssSymbol, int relativePosition, String text) {
    this.errorKind = errorKind;
    this.cssSymbol = cssSymbol;
    this.relativePosition = relativePosition;
    this.text = text;
  }

  public CssParsingException(int errorKind, CssToken cssSymbol) {
    this.errorKind = errorKind;
    this.cssSymbol = cssSymbol;
  }

  /**
   * Wraps a single expected kind in a one-element array so toString handles both forms alike.
   */
  public CssParsingException(int errorKind, CssToken cssSymbol, int expectedSymbolKind) {
    this.errorKind = errorKind;
    this.cssSymbol = cssSymbol;
    this.expectedSymbolKind = new int[1];
    this.expectedSymbolKind[0] = expectedSymbolKind;
  }

  public CssParsingException(int errorKind, CssToken cssSymbol, int[] expectedSymbolKind) {
    this.errorKind = errorKind;
    this.cssSymbol = cssSymbol;
    this.expectedSymbolKind = expectedSymbolKind;
  }



  public int getErrorKind() {
    return errorKind;
  }

  public void debug() {
    System.out.println(this.toString());
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    switch (errorKind) {
    case CssParsingException.k_UNEXPECTED_EOF:
      sb.append("CssParsingError UNEXPECTED_EOF");
      // This branch dereferences cssSymbol, so an UNEXPECTED_EOF error needs a non-null token, as
      // does UNEXPECTED_TOKEN below.
      sb.append(" at line "+ cssSymbol.getLine() + " column " + cssSymbol.getColumn());      
      sb.append("");
      break;
    case CssParsingException.k_UNEXPECTED_TOKEN:
      sb.append("CssParsingError UNEXPECTED_TOKEN");
      sb.append(" value='"+ cssSymbol.getValue1()+"'");
      // The token's name is preferred; its numeric kind is printed only when no name exists.
      if ( cssSymbol.getName() == null ) {
        sb.append(" kind " + cssSymbol.getKind());
      } else {
        sb.append(" kind " + cssSymbol.getName());
      }
      sb.append(" at line "+ cssSymbol.getLine() + " column " + cssSymbol.getColumn());
      if ( expectedSymbolKind != null ) {
	for ( int i = 0; i < expectedSymbolKind.length; i++ ) {
	  // Negative entries are skipped, so -1 can pad an expected-kind array without showing up.
	  if ( expectedSymbolKind[i] > -1 ) {
            if ( CssToken.getName(expectedSymbolKind[i]) == null ) {
              sb.append(" (expectedSymbolKind " +expectedSymbolKind[i]+")");
            } else {
	      sb.append(" (expectedSymbolKind " +CssToken.getName(expectedSymbolKind[i])+")");
            }
	  }
	}
      }
      sb.append("");
      break;
    case CssParsingException.k_KNOWN_ERROR:
      sb.append("CssParsingError ");
      // Without a token, the message is only the prefix followed by the quoted text.
      if ( this.cssSymbol != null ) {
	switch ( this.relativePosition ) {
	case k_REL_POS_AT:
	  sb.append(" at");
	  break;
	case k_REL_POS_BEFORE:
	  sb.append(" before");
	  break;
	case k_REL_POS_AFTER:
	  sb.append(" after");
	  break;
	}
	sb.append(" line "+ cssSymbol.getLine() + " column " + cssSymbol.getColumn());
      }
      sb.append(" '"+this.text+"'");
      sb.append("");
      break;
      
    // Other kinds, such as k_IO_ERROR, print the numeric kind, the raw expected-kind numbers and
    // the position when a token exists.
    default:
      sb.append("CssParsingError kind " + errorKind);
      if ( expectedSymbolKind != null ) {
	for ( int i = 0; i < expectedSymbolKind.length; i++ ) {
	  if ( expectedSymbolKind[i] > -1 ) {
	    sb.append(" (expectedSymbolKind " +expectedSymbolKind[i]+")");
	  }
	}
      }
      if ( cssSymbol != null ) {
        sb.append(" line "+ cssSymbol.getLine() + " column " + cssSymbol.getColumn());
      }
      sb.append("");      
    }
    return sb.toString();
  }

  public CssToken getCssSymbol() {
    return cssSymbol;
  }

  /**
   * Never returns null: without text, kind 1 for example gives "errorKind(1)".
   */
  public String getText() {
    if ( text != null ) {
      return text;
    } else {
      return "errorKind("+errorKind+")";
    }
  }

}

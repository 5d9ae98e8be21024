package de.lanrovia.util.css;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class contains data for the declaration of a css StyleRule.
 *
 */

public class Declaration {
  private Vector   tokens            = null;
  private CssParsingException cssParsingException = null;
  private boolean  error             = false;

  private String   propertyName      = null;
  private Expression expression      = null;
  private boolean  important         = false;

  /**
   * Creates a Declaration containing an CssParsingException and the tokens
   * between start and end of this bad declaration
   * @param cssParsingException containing error pointing symbol and error text
   * @param tokens containins tokens between the start and end of tbe bad declaration
   */
  public Declaration(CssParsingException cssParsingException, Vector tokens) {
    // Error declarations keep only the exception and the raw tokens. propertyName and expression
    // stay null, so toString must branch on error.
    error                   = true;
    this.cssParsingException = cssParsingException;
    this.tokens             = tokens;
  }


  /**
   * Creates a good Declaration
   *
   * @param propertyName the property name
   * @param expression the value expression
   * @param important true, if important
   */
  public Declaration(String propertyName, Expression expression, boolean important) {
    this.propertyName = propertyName;
    this.expression   = expression;
    this.important    = important;
  }


  /**
   * defaut string represenation of this declaration
   *
   * @return default string represenation of this declaration
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    
    if (!error) {
      sb.append("\n<Declaration");
      sb.append(" propertyName=\"");
      sb.append(propertyName);
      sb.append("\" important=\"");
      sb.append(important);
      sb.append("\">");
      sb.append(expression.toString());
      sb.append("</Declaration>");
    } else {
      sb.append("\n<Declaration");
      sb.append(" error=\"");
      sb.append(cssParsingException.toString());
      sb.append("\">");
  
      CssToken cssToken = null;
  
      Enumeration enumeration  = tokens.elements();
  
      while (enumeration.hasMoreElements()) {
        cssToken = (CssToken)enumeration.nextElement();
  
        // This is an identity comparison. Only the exact token object held by the exception is
        // wrapped in an Error element, around its value1.
        if (cssParsingException.getCssSymbol() == cssToken) {
          sb.append("<Error kind=\"" + cssParsingException.getText() + "\">");
        }

        // Tokens are written back as their value1 only, joined without separators.
        sb.append(cssToken.getValue1());

        if (cssParsingException.getCssSymbol() == cssToken) {
          sb.append("</Error>");
        }
      }
  
      sb.append("</Declaration>");
    }
    
    return sb.toString();

  }

}

package de.lanrovia.util.css;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Describes one statement in the parsed file (or any other).
 **/
public class Statement {

  protected Vector tokens = null;
  protected CssParsingException cssParsingException = null;
  protected boolean error = false;

  public Statement() {}

  /**
   * Error constructor: sets error and keeps the exception and token list that errorString needs.
   * Both must be non-null.
   */
  public Statement(CssParsingException po, Vector tv) {
    error = true;
    cssParsingException = po;
    tokens = tv;
  }

  /**
   * Return string describing an incorrect element.
   * @param elementName the XML element name.
   * @return string describing an incorrect element.
   **/
  public String errorString(String elementName) {
    StringBuffer sb = new StringBuffer();
    sb.append("\n<" + elementName);
    sb.append(" error=\"");
		sb.append(cssParsingException.toString());
    sb.append("\">");
    Enumeration en = tokens.elements();
    while(en.hasMoreElements()) {
      CssToken t = (CssToken)en.nextElement();
      // Identity match, so only the very token object held by the exception is wrapped in an Error
      // element.
      if(cssParsingException.getCssSymbol() == t) {
        sb.append("<Error kind=\"" + cssParsingException.getText() + "\" text=\"" + t.getErrorText() + "\">");
      }
      sb.append(t.getValue1());
      if(cssParsingException.getCssSymbol() == t) {
        sb.append("</Error>");
      }
    }
    sb.append("</" + elementName + ">");
    return sb.toString();
  }
}

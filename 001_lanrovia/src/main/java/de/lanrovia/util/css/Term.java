package de.lanrovia.util.css;

//    unary_operator? [NUMBER S* | PERCENTAGE S*
//    LENGTH S* | EMS S* | EXS S* | ANGLE S* | TIME S*
//    FREQ S* | function]
//  | STRING S* | IDENT S* | URI S* | hexcolor
//  | '(' S* expression ')'
public class Term {

  public Term() {
    super();
  }

  /**
   * The base output is an empty Term element. Subclasses override it to print their own values.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("<Term>");
    sb.append("</Term>");
    return sb.toString();
	}
}

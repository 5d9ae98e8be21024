/*
 * Wraps a parenthesised sub-expression as a term together with a sign flag, and prints the nested
 * expression's own output inside a SubBracketExpression element.
 */
package de.lanrovia.util.css;

//    '(' S* expression ')'
public class SubBracketExpression extends Term {
	
  private boolean negative = false;
  private Expression parameter = null;
  
  public SubBracketExpression(boolean _negative, Expression _parameter) {
    super();
    negative = _negative;
    parameter = _parameter;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("<SubBracketExpression>");
    sb.append(parameter.toString());
    sb.append("</SubBracketExpression>");
    return sb.toString();
	}
}

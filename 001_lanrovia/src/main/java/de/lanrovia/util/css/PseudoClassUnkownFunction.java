/*
 * Pseudo-class of kind k_UNKNOWN_FUNCTION that stores its function argument unparsed as a string;
 * it counts toward specificity like any pseudo-class and prints only that argument.
 */
package de.lanrovia.util.css;

// ??? ':' FUNCTION S* expression ')' where function not 'nth-child'
public class PseudoClassUnkownFunction extends PseudoClass {
	
  private String parameter = null;
  
  public PseudoClassUnkownFunction(String _name, String _parameter) {
    super(_name, k_UNKNOWN_FUNCTION);
    parameter = _parameter;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("<PseudoClassUnkownFunction");
    sb.append(" parameter=\"");
    sb.append(parameter);
    sb.append("\"/>");
    return sb.toString();
  }
}

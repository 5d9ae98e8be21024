/*
 * Pseudo-class of kind k_STRUCTURAL that stores its function argument unparsed as a string; it
 * counts toward specificity like any pseudo-class and prints only that argument.
 */
package de.lanrovia.util.css;

// ??? ':' FUNCTION S* expression ')' where function 'nth-child'
public class PseudoClassStructural extends PseudoClass {
	
  private String parameter = null;
  
  public PseudoClassStructural(String _name, String _parameter) {
    super(_name, k_STRUCTURAL);
    parameter = _parameter;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("<PseudoClassStructural");
    sb.append(" parameter=\"");
    sb.append(parameter);
    sb.append("\"/>");
    return sb.toString();
  }
}

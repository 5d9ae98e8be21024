/*
 * Pseudo-class of kind k_CONTENT that keeps the text to be contained as a plain string; it
 * inherits the B-count specificity and prints only that text, not the name.
 */
package de.lanrovia.util.css;

// NOT_SYM S* ((':' ('current' | 'past' | 'future')) | simple_selector)  S* ')'
public class PseudoClassContent extends PseudoClass {
	
  private String toBeContained = null;
  
  public PseudoClassContent(String _name, String _toBeContained) {
    super(_name, k_CONTENT);
    toBeContained = _toBeContained;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("<PseudoClassContent");
    sb.append(" toBeContained=\"");
    sb.append(toBeContained);
    sb.append("\"/>");
    return sb.toString();
  }
}

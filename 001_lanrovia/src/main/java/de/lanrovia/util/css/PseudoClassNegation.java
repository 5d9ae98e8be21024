package de.lanrovia.util.css;

// NOT_SYM S* (simple_selector | any)  S* ')'
public class PseudoClassNegation extends PseudoClass {
	
  SimpleSelector simpleSelector = null;
  
  public PseudoClassNegation(String _name, SimpleSelector _simpleSelector) {
    super(_name, k_NEGATION);
    simpleSelector = _simpleSelector;
  }

//  Specification says nothing about this, but from UP it sounds that the
//   specificity of the "negation" is the same as the specificity of the
//   negated "simpleSelector". So far, I go with this.
  public Specificity calculateSpecificity(Specificity sp) {
    // Takes the specificity of the negated selector, so the negation adds nothing itself.
    // simpleSelector must be non-null for this and toString.
    return simpleSelector.calculateSpecificity(sp);
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("<PseudoClassNegation>");
    sb.append(simpleSelector.toString());
    sb.append("</PseudoClassNegation>");
    return sb.toString();
  }
}

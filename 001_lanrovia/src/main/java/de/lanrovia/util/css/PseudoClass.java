/*
 * Represents a pseudo-class selector by its name and a kind code from the constants below;
 * subclasses pass their own kind and add a parameter. Each pseudo-class adds one to the B count of
 * the specificity being built, and toString prints only the name.
 */
package de.lanrovia.util.css;

// ':' [ IDENT | functional_pseudo ]
public class PseudoClass extends SimpleSelector {

  public final static int k_UNKNOWN            = 0;
  public final static int k_UNKNOWN_FUNCTION   = 1;
  public final static int k_DYNAMIC            = 2;
  public final static int k_TARGET             = 3;
  public final static int k_LANGUAGE           = 4;
  public final static int k_UI_ELEMENT_STATES  = 5;
  public final static int k_STRUCTURAL         = 6;
  public final static int k_CONTENT            = 7;
  public final static int k_NEGATION           = 8;

  private String name = null;
  private int kind = k_UNKNOWN;

  public PseudoClass(String _s, int _kind) {
    super();
    name = _s;
    kind = _kind;
  }

  /**
   * Mutates and returns the same Specificity object, so a caller keeps one running tally across
   * calls.
   */
  public Specificity calculateSpecificity(Specificity sp) {
    sp.incrementB();
    return sp;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("<PseudoClass-" + name + " />");
    return sb.toString();
  }
}

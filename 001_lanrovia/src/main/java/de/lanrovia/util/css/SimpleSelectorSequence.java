/*
 * Groups the simple selectors of one compound selector, an optional trailing pseudo-element and a
 * combinator kind, and computes their specificity once in the constructor. Each element's
 * calculateSpecificity is called in list order on one shared Specificity, so type selectors and
 * pseudo-classes accumulate into the same tally. The kind starts as k_UNKOWN and is set later
 * through setKind; toString prints the kind name, the stored specificity and each part.
 */
package de.lanrovia.util.css;

import java.util.Enumeration;
import java.util.Vector;

//  [type_selector | universal]  [ HASH | class | attrib | pseudo | negation ]*
public class SimpleSelectorSequence {

  public static final int k_UNKOWN            = 0;
  public static final int k_BASE              = 1;
  public static final int k_DESCENDANT        = 2;
  public static final int k_CHILD             = 3;
  public static final int k_DIRECT_ADJACENT   = 4;
  public static final int k_INDIRECT_ADJACENT = 5;

  private Vector simpleSelectorSequence = null;
  private PseudoElement pseudoElement = null;  //  The PseudoElement can only be at the very end!!!
  private int kind = k_UNKOWN;
  private Specificity specificity = null;

  public SimpleSelectorSequence(Vector _simpleSelectorSequence, PseudoElement _pseudoelement) {
    super();
    simpleSelectorSequence = _simpleSelectorSequence;
    pseudoElement = _pseudoelement;
    // For example, a TypeSelector followed by one PseudoClass increments C once and B once; the
    // pseudo-element is not visited by this loop, so it adds nothing here.
    specificity = new Specificity();
    Enumeration en = simpleSelectorSequence.elements();
    while(en.hasMoreElements()) {
      Object curObj = en.nextElement();
      specificity = ((SimpleSelector)curObj).calculateSpecificity(specificity);
    }
  }

  public PseudoElement getPseudoelement() {
    return pseudoElement;
  }

  public void setKind(int _kind) {
    kind = _kind;
  }

  public int getKind() {
    return kind;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("<SimpleSelectorSequence kind=\"");
    // k_UNKOWN has no case, so a sequence whose kind was never set prints an empty kind attribute.
    switch(kind) {
      case k_BASE             : sb.append("BASE");             break;
      case k_DESCENDANT       : sb.append("DESCENDANT");       break;
      case k_CHILD            : sb.append("CHILD");            break;
      case k_DIRECT_ADJACENT  : sb.append("DIRECT_ADJACENT");  break;
      case k_INDIRECT_ADJACENT: sb.append("INDIRECT_ADJACENT");break;
    }  // switch
    sb.append("\" specificity=\"");
    sb.append(specificity.toString());
    sb.append("");
    sb.append("\">");
    Enumeration en = simpleSelectorSequence.elements();
    while(en.hasMoreElements()) {
      Object curObj = en.nextElement();
      sb.append(((SimpleSelector)curObj).toString());
    }
    sb.append("</SimpleSelectorSequence>");
    return sb.toString();
  }  // toString

  public Specificity getSpecificity() {
    return specificity;
  }  
}

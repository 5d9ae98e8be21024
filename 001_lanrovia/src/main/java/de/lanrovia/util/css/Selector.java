package de.lanrovia.util.css;

import java.util.Enumeration;
import java.util.Vector;

// simple_selector_sequence [ combinator simple_selector_sequence ]*
public class Selector {
  private Vector sequence = new Vector();
  private Specificity specificity = null;

  /**
   * The vector must be non-null and hold only SimpleSelectorSequence objects. It replaces the
   * initial empty Vector, so a null argument fails at elements().
   */
  public Selector(Vector _sequence) {
    sequence = _sequence;
    //  To calculate the Specificity of a Selector, we have to add up
    //   the specificities of each SimpleSelectorSequence which are located
    //   in the  "sequence" vector, but also take their placement into the
    //   equation.
    //  So far, I think I did not take into account the placement in the
    //   correct way! Since I don't know for what it is used, I go with it.
    specificity = new Specificity();
    Enumeration en = sequence.elements();
    while(en.hasMoreElements()) {
      // The combinator kind of each sequence is not consulted, and every sequence adds its
      // specificity the same way.
      Specificity currentSp = ((SimpleSelectorSequence)en.nextElement()).getSpecificity();
      specificity.add(currentSp);
    }  // while
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("\n<Selector specificity=\"");
    sb.append(specificity.toString());
    sb.append("\">");
    Enumeration en = sequence.elements();
    while(en.hasMoreElements()) {
      SimpleSelectorSequence ss = (SimpleSelectorSequence)en.nextElement();
      sb.append(ss.toString());
    }
    sb.append("</Selector>");
    return sb.toString();
  }  // toString
}

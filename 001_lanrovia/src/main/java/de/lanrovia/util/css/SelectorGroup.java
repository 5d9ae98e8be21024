/*
 * Wraps the comma-separated selectors of one rule and prints each in list order inside a
 * SelectorGroup element.
 */
package de.lanrovia.util.css;

import java.util.Enumeration;
import java.util.Vector;

//  selector [ ',' S* selector ]*
public class SelectorGroup {
  private Vector sequence = new Vector();
  
  public SelectorGroup(Vector _sequence) {
    sequence = _sequence;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("\n<SelectorGroup>");
    Enumeration en = sequence.elements();
    while(en.hasMoreElements()) {
      // Every element must be a Selector; anything else fails this cast with ClassCastException.
      Selector s = (Selector)en.nextElement();
      sb.append(s.toString());
    }  // while
    sb.append("\n</SelectorGroup>");
    return sb.toString();
  }  // toString
}

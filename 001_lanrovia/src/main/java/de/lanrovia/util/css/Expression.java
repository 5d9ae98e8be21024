/*
 * Holds the ordered terms of a value expression and renders each one, in list order, inside an
 * Expression element.
 */
package de.lanrovia.util.css;

import java.util.Enumeration;
import java.util.Vector;

public class Expression {
  private Vector sequence = new Vector();

  public Expression(Vector sequence) {
    this.sequence = sequence;
  }


  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("<Expression>");
    Enumeration enumeration  = sequence.elements();
    while (enumeration.hasMoreElements()) {
      // Elements must be Term instances, or the cast throws.
      sb.append(((Term)enumeration.nextElement()).toString());
    }

    sb.append("</Expression>");
    return sb.toString();
  }


}

/*
 * Wraps an ordered Vector of Declaration objects and renders them, in list order, inside a
 * DeclarationSequence element.
 */
package de.lanrovia.util.css;

import java.util.Enumeration;
import java.util.Vector;

public class DeclarationSequence {
  private Vector sequence = new Vector();

  public DeclarationSequence(Vector sequence) {
    this.sequence = sequence;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("\n<DeclarationSequence>");
    Enumeration enumeration  = sequence.elements();
    while (enumeration.hasMoreElements()) {
      // Each element is cast to Declaration, so any other type in the Vector throws
      // ClassCastException here.
      sb.append(((Declaration)enumeration.nextElement()).toString());
    }

    sb.append("\n</DeclarationSequence>");
    return sb.toString();
  }


}

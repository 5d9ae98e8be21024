/*
 * Term for a comma separating values; it prints as an empty Comma element.
 */
package de.lanrovia.util.css;

public class Comma extends Term {

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("<Comma/>");
    return sb.toString();
  }

}

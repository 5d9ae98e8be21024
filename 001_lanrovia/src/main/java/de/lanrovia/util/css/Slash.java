/*
 * Term for a slash separator, printed as an empty Slash element.
 */
package de.lanrovia.util.css;

public class Slash extends Term {

  public Slash() {
    super();
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("<Slash/>");
    return sb.toString();
	}
}

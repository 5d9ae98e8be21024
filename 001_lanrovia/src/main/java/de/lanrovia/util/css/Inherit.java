/*
 * The inherit keyword as a term, rendered as an empty Inherit element.
 */
package de.lanrovia.util.css;

public class Inherit extends Term {
  public Inherit() {
  
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("<Inherit />");
    return sb.toString();
  }


}

/*
 * Holds one text value as a CSS term, which toString prints as an Ident element.
 */
package de.lanrovia.util.css;

public class Ident extends Term {

  private String value = null;

  public Ident(String value) {
    this.value = value;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("<Ident value=\"");
    sb.append(value);
    sb.append("\"/>");
    return sb.toString();
  }
}

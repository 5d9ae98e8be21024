/*
 * Holds one text value as a CSS term, which toString prints as a Str element.
 */
package de.lanrovia.util.css;

public class Str extends Term {

  private String value = null;

  public Str(String value) {
    this.value = value;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("<Str value=\"");
    sb.append(value);
    sb.append("\"/>");
    return sb.toString();
  }
}

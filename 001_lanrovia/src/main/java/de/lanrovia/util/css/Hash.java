/*
 * Holds one text value as a CSS term, which toString prints as a Hash element.
 */
package de.lanrovia.util.css;

public class Hash extends Term {

  private String value = null;

  public Hash(String value) {
    this.value = value;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("<Hash value=\"");
    sb.append(value);
    sb.append("\"/>");
    return sb.toString();
  }
}

/*
 * Holds one text value as a CSS term, which toString prints as a Uri element.
 */
package de.lanrovia.util.css;

public class Uri extends Term {

  private String value = null;

  public Uri(String value) {
    this.value = value;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("<Uri value=\"");
    sb.append(value);
    sb.append("\"/>");
    return sb.toString();
  }
}

/*
 * Keeps a numeric value and its unit as raw strings, plus a sign flag, and renders them as a
 * self-closing Dimension element without parsing either string.
 */
package de.lanrovia.util.css;

public class Dimension extends Number {
  private boolean negative = false;
  private String  value    = null;
  private String  kind     = null;

  public Dimension(boolean negative, String value, String kind) {
    this.negative = negative;
    this.value    = value;
    this.kind     = kind;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();

    sb.append("<Dimension");

    if (negative) {
      sb.append(" negative=\"\"");
    }

    sb.append(" value=\"");
    sb.append(value);
    sb.append("\" kind=\"");
    sb.append(kind);
    sb.append("\"/>");
    return sb.toString();
  }

}

/*
 * An em length whose markup shows only the inherited doubleValue, with no separate sign or unit
 * attribute.
 */
package de.lanrovia.util.css;

public class Ems extends Number {

  public Ems(boolean negative, String value) {
    super(negative, value);
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("<Ems value=\"");
    sb.append(doubleValue);
    sb.append("\"/>");
    return sb.toString();
  }

}

/*
 * An ex length rendered as an Exs element carrying only the inherited doubleValue.
 */
package de.lanrovia.util.css;

public class Exs extends Number {

  public Exs(boolean negative, String value) {
    super(negative, value);
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("<Exs value=\"");
    sb.append(doubleValue);
    sb.append("\"/>");
    return sb.toString();
  }


}

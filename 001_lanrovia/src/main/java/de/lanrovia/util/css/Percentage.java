/*
 * Keeps the value parsed by Number and changes only the element name printed.
 */
package de.lanrovia.util.css;

public class Percentage extends Number {

  public Percentage(boolean neg, String s) {
    super(neg, s);
  }  

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("<Percentage value=\"");
    sb.append(doubleValue);
    sb.append("\"/>");
    return sb.toString();
	}
}

/*
 * Time term that adds a unit code to the parsed number; the code indexes kinds when printing.
 */
package de.lanrovia.util.css;

public class Time extends Number {

  public final static int k_UNKNOWN  = 0;
  public final static int k_MS       = 1;  // milliseconds
  public final static int k_S        = 2;  // seconds
  private final static String kinds[] = {"?","ms","s"};

  private int kind = k_UNKNOWN;

  public Time(boolean neg, String s, String kindString) {
    super(neg, s);
    // kindString must be the decimal unit code, e.g. "1" gives k_MS and prints ms; values outside
    // 0 to 2 make toString throw ArrayIndexOutOfBoundsException.
    kind = Integer.parseInt(kindString);
  }  

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("<Time");
    sb.append(" value=\"");
    sb.append(doubleValue);
    sb.append("\" kind=\"");
    sb.append(kinds[kind]);
    sb.append("\"/>");
    return sb.toString();
	}
}

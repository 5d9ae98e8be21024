/*
 * Holds a CSS angle: the sign and mantissa go to the Number superclass, and the exponent string,
 * parsed as an integer, becomes the unit code.
 */
package de.lanrovia.util.css;

public class Angle extends Number {

  public static final int k_UNKNOWN = 0;
  public static final int k_DEG = 1;
  public static final int k_RAD = 2;
  public static final int k_GRAD = 3;

  private static final String[] kinds = { "?", "deg", "rad", "grad" };

  private int kind = k_UNKNOWN;

  public Angle(boolean isNegative, String mantisse, String exponent) {
    super(isNegative, mantisse);
    kind = Integer.parseInt(exponent);
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("<Angle value=\"");
    sb.append(doubleValue);
    sb.append("\" kind=\"");
    // kind indexes kinds directly, so only codes 0 to 3 print.
    sb.append(kinds[kind]);
    sb.append("\"/>");
    return sb.toString();
  }
}

/*
 * A frequency value whose unit arrives as a numeric string that indexes the kinds table.
 */
package de.lanrovia.util.css;

public class Freq extends Number {
  public static final int k_UNKNOWN = 0;
  public static final int k_Hz      = 1;
  public static final int k_KHZ     = 2;
  private static final String[] kinds = {"?", "Hz", "kHz"};

  private int     kind   = k_UNKNOWN;

  public Freq(boolean negative, String value, String kindIndex) {
    super(negative, value);
    // For example, kindIndex "2" renders kind="kHz"; a non-numeric string throws
    // NumberFormatException here, and an index outside 0..2 fails later in toString.
    kind     = Integer.parseInt(kindIndex);
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("<Freq value=\"");
    sb.append(doubleValue);
    sb.append("\" kind=\"");
    sb.append(kinds[kind]);
    sb.append("\"/>");
    return sb.toString();
  }


}

/*
 * A length value whose unit comes as a numeric string that indexes the kinds table; the unit is
 * written out as the dimension attribute.
 */
package de.lanrovia.util.css;

public class Length extends Number {
  public static final int k_UNKNOWN = 0;
  public static final int k_PX      = 1;
  public static final int k_CM      = 2;
  public static final int k_MM      = 3;
  public static final int k_IN      = 4;
  public static final int k_PT      = 5;
  public static final int k_PC      = 6;
  private static final String[] kinds = {"?", "px", "cm", "mm", "in", "pt", "pc"};

  private int     kind   = k_UNKNOWN;

  public Length(boolean negative, String value, String kindIndex) {
    super(negative, value);
    // For example, kindIndex "5" gives kinds[5] = "pt"; a non-numeric string throws
    // NumberFormatException here, and an index outside 0..6 throws in toString.
    kind     = Integer.parseInt(kindIndex);
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("<Length value=\"");
    sb.append(doubleValue);
    sb.append("\" dimension=\"");
    sb.append(kinds[kind]);
    sb.append("\"/>");
    return sb.toString();
  }


}

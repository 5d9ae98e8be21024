/*
 * Holds a numeric length in twips together with a power of that unit. Exponent 0 prints as a bare
 * number and exponent 1 as a length. The String constructor converts a unit string to twips
 * through UnitConverter. computeValue yields the negation, and toString picks the unit suffix from
 * the exponent.
 */
package de.lanrovia.xsl;

import de.lanrovia.util.UnitConverter;
import de.lanrovia.util.Units;

public class AbsoluteLength extends CssValue {

  private double length = 0.0;
  private int exponent = 0;

  public AbsoluteLength() {
    this.setLength(0.0);
    this.setExponent(0);
  }

  public AbsoluteLength(double length, int exponent) {
    this.setLength(length);
    this.setExponent(exponent);
  }

  /**
   * The converted value is a length in twips, so the exponent is fixed at 1.
   */
  public AbsoluteLength(String x) {
    // length in twips
    setLength(new UnitConverter().convert(x, Units.TW));
    setExponent(1);
  }

  @Override
  public CssValue computeValue() {
    // Returns a new negated copy, so 5.0tw gives -5.0tw and the receiver is left unchanged.
    AbsoluteLength v = new AbsoluteLength();
    v.setLength(-getLength());
    v.setExponent(getExponent());
    return v;
  }

  public int     getExponent() { return exponent;}
  public double  getLength()   { return length; }

  public void setExponent(int x) { exponent = x; }
  public void setLength(double x)   { length = x; }
  public void setLength(String x) {length = Double.parseDouble(x);}

  @Override
  public String toString() {
    String result = "";
    // For example, 3.0 with exponent 2 prints "3.0tw^2", and any exponent of 0 or below prints
    // just "3.0".
    if(getExponent()==1)
      result += "" + getLength() + "tw";
    else if(getExponent()>1)
      result += "" + getLength() + "tw^" + getExponent();
    else
      result += "" + getLength();
    return result;
  }

}

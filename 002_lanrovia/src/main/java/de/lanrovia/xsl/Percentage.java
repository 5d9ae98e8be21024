/*
 * Holds a percentage as a fraction, so 50% is stored as 0.5. toAbsolute turns it into a length
 * using the parent value of the property currently being evaluated. toString multiplies the
 * fraction back by 100.
 */
package de.lanrovia.xsl;

import de.lanrovia.xsl.parser.ExpressionEvaluator;

public class Percentage extends CssValue {

  private double fraction = 0;

  public Percentage() {
    setFraction(0.0);
  }

  public Percentage(double x) {
    setFraction(x);
  }

  /**
   * The percent sign is optional, so "50%" and "50" both give 0.5.
   */
  public Percentage(String x) {
    if(x.endsWith("%"))
      x = x.substring(0,x.length()-1);
    setFraction(Double.parseDouble(x)/100.0);
  }

  @Override
  public CssValue computeValue() {
    // Returns a negated copy, so 0.5 becomes -0.5.
    Percentage v = new Percentage();
    v.setFraction(-getFraction());
    return v;
  }

  /**
   * The reference comes from the evaluator's current property state. When that state has no parent
   * value, the percentage itself is returned unconverted. Otherwise the result is the fraction
   * times the reference length, with the reference exponent kept; 0.5 of 240tw gives 120tw. A
   * reference that is not an AbsoluteLength throws an error naming its simple class.
   */
  public CssValue toAbsolute() throws XslException {
    CssValue result = null;
    result = new AbsoluteLength();
    CssValue reference = ExpressionEvaluator.getCurrentProperty().getParentValue();
    if(reference==null)
      result = this;
    else {
      AbsoluteLength rl = null;
      try {
	rl = (AbsoluteLength)reference;
      }
      catch(ClassCastException e) {
	String classname = reference.getClass().getName();
	String classnamePartial = classname.substring(classname.lastIndexOf(".")+1);
	throw new XslException("Error while converting the Percentage value \"" + toString() + "\" to an absolute value. The reference value was no \"Numeric\" but a \"" + classnamePartial + "\"");
      }
      catch(Exception e) {
	throw new XslException(e.toString());
      }
      ((AbsoluteLength)result).setLength(getFraction()*rl.getLength());
      ((AbsoluteLength)result).setExponent(rl.getExponent());
    }
    return result;
  }

  public double getFraction() {
    return fraction;
  }

  private void setFraction(double x) {
    fraction = x;
  }

  @Override
  public String toString() {
    String result = "";
    // 0.5 prints as "50.0%".
    result += "" + getFraction()*100 + "%";
    return result;
  }

}

/*
 * Holds an em-relative length as a plain factor. toAbsolute multiplies that factor by the
 * reference value of the property currently being evaluated, giving an AbsoluteLength.
 * computeValue returns the negation, and toString prints the factor with "em".
 */
package de.lanrovia.xsl;

import de.lanrovia.xsl.parser.ExpressionEvaluator;

public class RelativeLength extends CssValue {

  private double em = 0.0;

  public RelativeLength() {
    this.setEm(0.0);
  }

  /**
   * The "em" suffix is optional, so "1.5em" and "1.5" both give 1.5.
   */
  public RelativeLength(String x) {
    if(x.endsWith("em"))
      x = x.substring(0,x.length()-2);
    setEm(Double.parseDouble(x));
  }

  @Override
  public CssValue computeValue() {
    RelativeLength v = new RelativeLength();
    v.setEm(-getEm());
    return v;
  }

  /**
   * Unlike Percentage, a missing reference throws instead of returning the value unconverted. The
   * result is em times the reference length, with the reference exponent kept; 0.5em against 240tw
   * gives 120tw.
   */
  public AbsoluteLength toAbsolute() throws XslException {
    AbsoluteLength result = new AbsoluteLength();
    CssValue reference = ExpressionEvaluator.getCurrentProperty().getValue();
    if(reference==null)
      throw new XslException("The reference value for converting the Relative value \"" + toString() + "\" is not defined."); 
    else {
      AbsoluteLength rl = null;
      try {
	// A reference that is not an AbsoluteLength is reported by its simple class name.
	rl = (AbsoluteLength)reference;
      }
      catch(ClassCastException e) {
	String classname = reference.getClass().getName();
	String classnamePartial = classname.substring(classname.lastIndexOf(".")+1);
	throw new XslException("Error while converting the Relative value \"" + toString() + "\" to an absolute value. The reference value was no \"Numeric\" but a \"" + classnamePartial + "\"");	
      }
      result.setLength(getEm()*rl.getLength());
      result.setExponent(rl.getExponent());
    }
    return result;
  }

  public double getEm() {
    return em;
  }

  private void setEm(double x) {
    em = x;
  }

  @Override
  public String toString() {
    String result = "";
    // 1.5 prints as "1.5em", which is the form that property classes reparse with "+0pt" appended.
    result += "" + getEm() + "em";
    return result;
  }

}

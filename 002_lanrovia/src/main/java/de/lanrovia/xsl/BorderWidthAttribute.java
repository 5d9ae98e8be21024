/*
 * Resolves a border-width value. It builds a property state whose keywords thin, medium and thick
 * map to point lengths and whose current value is the font-size, then evaluates the value text
 * against that state. Inherited and absolute results are kept, relative lengths are turned into
 * points, and any other result becomes null.
 */
package de.lanrovia.xsl;

import de.lanrovia.xsl.parser.ExpressionEvaluator;

public class BorderWidthAttribute extends Property {

  public BorderWidthAttribute(String name, CssValue value, boolean isParentAttribute) {
    super(name, value, isParentAttribute);
  }

  public PropertyState buildBorderWidthProperty(FormattingContext fc, PropertyStack ps) throws XslException {
    PropertyState rslt = null;

    rslt = new PropertyState(this.getName(), fc, ps);

    rslt.setParentValue(null);

    // The current value is the font-size at level 0 of the formatting context, not a border width,
    // and the parent value stays null.
    CssValue fontSizeValue = fc.getProperty("font-size").getValue(0);
    rslt.setValue(fontSizeValue);

    addDefaults(rslt);

    return rslt;
  }

  @Override
  public void addDefaults(PropertyState currentProp) {
    try {
      // The keywords map to fixed lengths: thin is 1pt, medium is 3pt and thick is 5pt. Any
      // failure here ends the whole process with exit code -1.
      currentProp.setProperty("thin", new AbsoluteLength("1pt"));
      currentProp.setProperty("medium", new AbsoluteLength("3pt"));
      currentProp.setProperty("thick", new AbsoluteLength("5pt"));
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println("programming error");
      System.exit(-1);
    }

    return;
  }

  @Override
  public CssValue resolveValue(CssValue aValue, FormattingContext fc, PropertyStack ps) throws XslException {
    CssValue cv = null;
    PropertyState currentProperty = null;

    currentProperty = buildBorderWidthProperty(fc, ps);

    cv = ExpressionEvaluator.evaluate(aValue, currentProperty);
    if (cv == null) {
      cv = null;
    } else if (cv instanceof Inherit) {
      // An inherited value becomes the parent's computed value from level 1 of the stack.
      cv = ps.getComputedValue(1);
    } else if (cv instanceof AbsoluteLength) {
      // already absolute, kept as it is
    } else if (cv instanceof RelativeLength) {
      // re-evaluate as an expression in points
      cv = ExpressionEvaluator.evaluate(new TextValue(cv.toString() + "+0pt"), currentProperty);
    } else {
      if (fc.debug) {
        System.out.println("programming error: unexpected class \"" + cv.getClass().getName() +
                                 "\"  [" + cv.toString() + "] for \"" + this.getClass().getName() + "\"");
      }
      cv = null;
    }
    return cv;
  }
}

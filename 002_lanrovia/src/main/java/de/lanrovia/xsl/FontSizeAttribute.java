/*
 * Resolves a font-size value against a property state whose keywords form a scale of sizes and
 * whose current and parent values are both the parent's font-size. Evaluation turns the value text
 * into a typed result. Inherit takes the parent's computed value, and absolute lengths survive
 * only with unit type 1. Relative lengths and percentages are evaluated again with +0pt appended,
 * so they come out in points.
 */
package de.lanrovia.xsl;

import de.lanrovia.xsl.parser.ExpressionEvaluator;

public class FontSizeAttribute extends Property {

  public FontSizeAttribute(String name, CssValue value, boolean isParentAttribute) {
    super(name, value, isParentAttribute);
  }

  public PropertyState buildFontSizeProperty(FormattingContext fc, PropertyStack ps) throws XslException {
    PropertyState rslt = null;

    rslt = new PropertyState(this.getName(), fc, ps);

    addDefaults(rslt);

    // Level 1 is the parent's font-size, so the evaluator sees the parent's size as both the
    // parent value and the current value.
    CssValue parentFontSize = fc.getProperty("font-size").getValue(1);
    rslt.setParentValue(parentFontSize);
    rslt.setValue(fc.getProperty("font-size").getValue(1));

    return rslt;
  }


  @Override
  public void addDefaults(PropertyState currentProp) {

    // Sizes step by a factor of 1.2 from 10pt: xx-small is about 5.79pt, small about 8.33pt, large
    // 12pt and xx-large about 17.28pt.
    final double NORMAL_FONTSIZE = 10.0;
    final double FACTOR = 1.2;

    currentProp.setProperty("xx-small", new AbsoluteLength(NORMAL_FONTSIZE / FACTOR / FACTOR / FACTOR + "pt"));

    currentProp.setProperty("x-small", new AbsoluteLength(NORMAL_FONTSIZE / FACTOR / FACTOR + "pt"));
    currentProp.setProperty("small", new AbsoluteLength(NORMAL_FONTSIZE / FACTOR + "pt"));
    currentProp.setProperty("medium", new AbsoluteLength(NORMAL_FONTSIZE + "pt"));
    currentProp.setProperty("large", new AbsoluteLength(NORMAL_FONTSIZE * FACTOR + "pt"));
    currentProp.setProperty("x-large", new AbsoluteLength(NORMAL_FONTSIZE * FACTOR * FACTOR + "pt"));
    currentProp.setProperty("xx-large", new AbsoluteLength(NORMAL_FONTSIZE * FACTOR * FACTOR * FACTOR + "pt"));

    // larger is 120% and smaller about 83.33%, so these are relative steps rather than fixed
    // lengths.
    currentProp.setProperty("larger", new Percentage((FACTOR * 100.0) + "%"));
    currentProp.setProperty("smaller", new Percentage((1 / FACTOR * 100.0) + "%"));

    return;
  }


  @Override
  public CssValue resolveValue(CssValue value, FormattingContext fc, PropertyStack ps) throws XslException {
    PropertyState currentFontSize = null;
    CssValue evaluatedResultValue = value;
    CssValue cv = null;

    currentFontSize = buildFontSizeProperty(fc, ps);

    cv = ExpressionEvaluator.evaluate(evaluatedResultValue, currentFontSize);
    if (cv == null) {
      cv = null;
    } else if (cv instanceof Inherit) {
      // Inherit takes the parent's computed value, level 1 of the property stack.
      cv = ps.getComputedValue(1);
    } else if (cv instanceof AbsoluteLength) {
      AbsoluteLength al = (AbsoluteLength) cv;
      // An absolute length with any other unit type yields null.
      if (al.getUnitType() == 1) {
        cv = cv;
      } else {
        cv = null;
      }
    } else if (cv instanceof RelativeLength) {
      // re-evaluate as an expression in points
      cv = ExpressionEvaluator.evaluate(new TextValue(cv.toString() + "+0pt"), currentFontSize);
    } else if (cv instanceof Percentage) {
      // A percentage such as 120% becomes its own text followed by +0pt and is evaluated against
      // the state built from the parent's size.
      cv = ExpressionEvaluator.evaluate(new TextValue(cv.toString() + "+0pt"), currentFontSize);
    } else {
      if (fc.debug) {
        System.out.println("programming error: unexpected class \"" + cv.getClass().getName() +
                                 "\"  [" + cv.toString() + "] for \"" + this.getClass().getName() + "\" [attribute name:" + this.getName() + "]\"");
      }
      cv = null;
    }

    return cv;
  }


}

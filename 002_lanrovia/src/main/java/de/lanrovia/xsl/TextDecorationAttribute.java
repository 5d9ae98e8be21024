/*
 * Resolves a text-decoration value. Each keyword maps to an expression holding the same word, and
 * the value text is evaluated against a state with no parent or current value. Inherit yields the
 * parent's computed value and keyword results are returned unchanged. Any other type is reported
 * on standard output and replaced by null.
 */
package de.lanrovia.xsl;

import de.lanrovia.xsl.parser.ExpressionEvaluator;

public class TextDecorationAttribute extends Property {

  public TextDecorationAttribute(String name, CssValue value, boolean isParentAttribute) {
    super(name, value, isParentAttribute);
  }

  public PropertyState buildTextDecorationProperty(FormattingContext fc, PropertyStack ps) throws XslException {
    PropertyState rslt = null;

    rslt = new PropertyState(this.getName(), fc, ps);

    addDefaults(rslt);

    // The evaluator is given neither a parent value nor a current value.
    rslt.setParentValue(null);
    rslt.setValue((CssValue) null);

    return rslt;
  }

  @Override
  public void addDefaults(PropertyState currentProp) {
    // Each keyword, including the no- forms, is stored under its own name as an expression of the
    // same word.
    currentProp.setProperty("none", new AttributeExpression("none"));
    currentProp.setProperty("underline", new AttributeExpression("underline"));
    currentProp.setProperty("no-underline", new AttributeExpression("no-underline"));
    currentProp.setProperty("overline", new AttributeExpression("overline"));
    currentProp.setProperty("no-overline", new AttributeExpression("no-overline"));
    currentProp.setProperty("line-through", new AttributeExpression("line-through"));
    currentProp.setProperty("no-line-through", new AttributeExpression("no-line-through"));
    currentProp.setProperty("blink", new AttributeExpression("blink"));
    currentProp.setProperty("no-blink", new AttributeExpression("no-blink"));

    return;
  }

  @Override
  public CssValue resolveValue(CssValue aValue, FormattingContext fc, PropertyStack ps) throws XslException {
    CssValue value = aValue;
    CssValue rslt = null;

    rslt = aValue;
    PropertyState currentTextDecoration = null;

    currentTextDecoration = buildTextDecorationProperty(fc, ps);

    rslt = ExpressionEvaluator.evaluate(value, currentTextDecoration);
    if (rslt == null) {
      rslt = null;
    } else if (rslt instanceof Inherit) {
      // Inherit takes the parent's computed value, level 1 of the property stack.
      rslt = ps.getComputedValue(1);
    } else if (rslt instanceof AttributeExpression) {
      // already a keyword value, kept as it is
    } else {
      // Unlike the other attributes, this report is printed whether or not debugging is on.
      System.out.println("programming error: unexpected class name: " + rslt.getClass().getName() + " for font-size : " + rslt.toString());
      rslt = null;
    }

    return rslt;
  }
}

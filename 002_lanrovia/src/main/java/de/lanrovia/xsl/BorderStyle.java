/*
 * Resolves a border style value. The raw value is evaluated against a state whose name table lists
 * the ten style keywords, and the result is kept only if it is a Keyword. computeValue is the
 * entry point: it calls buildProperty, which creates that state and fills it through setDefaults.
 */
package de.lanrovia.xsl;

import de.lanrovia.xsl.parser.ExpressionEvaluator;

public class BorderStyle extends Property {

  public BorderStyle(String name, CssValue initialValue, boolean inherited) {
    super(name,initialValue,inherited);
  }

  /**
   * Builds a fresh state on each call with no reference value and no parent value, so only the
   * keyword table affects evaluation.
   */
  public PropertyState buildProperty(FormattingContext context, PropertyStack stack) {
    PropertyState state = null;
    state = new PropertyState(getName(),context,stack);
    state.setParentValue(null);
    state.setValue(null);
    setDefaults(state);
    return state;
  }

  @Override
  public void setDefaults(PropertyState state) {
    // Maps each style name to a Keyword of the same text. Any exception prints a trace and ends
    // the JVM.
    try {
      state.setProperty("none",   new Keyword("none"));
      state.setProperty("hidden", new Keyword("hidden"));
      state.setProperty("dotted", new Keyword("dotted"));
      state.setProperty("dashed", new Keyword("dashed"));
      state.setProperty("solid",  new Keyword("solid"));
      state.setProperty("double", new Keyword("double"));
      state.setProperty("groove", new Keyword("groove"));
      state.setProperty("ridge",  new Keyword("ridge"));
      state.setProperty("inset",  new Keyword("inset"));
      state.setProperty("outset", new Keyword("outset"));
    }
    catch(Exception e) {
      e.printStackTrace();
      System.out.println("programming error");
      System.exit(-1);
    }
  }

  @Override
  public CssValue computeValue(CssValue value, FormattingContext context, PropertyStack stack)  throws XslException {
    CssValue result = null;
    // Inherit resolves to the computed value one level up the stack, which is the parent element's
    // value. Keywords pass unchanged, and any other class becomes null; it is logged only when
    // context.debug is set.
    result = ExpressionEvaluator.evaluate(value,buildProperty(context, stack));
    if(result==null)
      result=null;
    else if(result instanceof Inherit)
      result = stack.getComputedValue(1);
    else if(result instanceof Keyword)
      ;
    else {
      if(context.debug)
	System.out.println("programming error: unexpected class \"" + result.getClass().getName() + "\"  [" + result.toString() + "] for \"" + getClass().getName() + "\"");
      result=null;
    }
    return result;
  }

}

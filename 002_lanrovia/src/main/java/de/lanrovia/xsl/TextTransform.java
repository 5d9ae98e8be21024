/*
 * Resolves the text transform. The raw value is evaluated against a state whose name table holds
 * four keywords: capitalize, uppercase, lowercase and none. Only a Keyword result is kept.
 * computeValue calls buildProperty, which makes a fresh state and fills it through setDefaults.
 */
package de.lanrovia.xsl;

import de.lanrovia.xsl.parser.ExpressionEvaluator;

public class TextTransform extends Property {

  public TextTransform(String name, CssValue initialValue, boolean inherited) {
    super(name, initialValue, inherited);
  }

  /**
   * Leaves the reference and parent values null, so no lengths can be resolved here.
   */
  public PropertyState buildProperty(FormattingContext context, PropertyStack stack) {
    PropertyState state = null;
    state = new PropertyState(getName(), context, stack);
    state.setParentValue(null);
    state.setValue(null);
    setDefaults(state);
    return state;
  }

  @Override
  public void setDefaults(PropertyState state) {
    // Each name maps to a Keyword of the same text. Any exception prints a trace and ends the JVM.
    try {
      state.setProperty("capitalize",new Keyword("capitalize"));
      state.setProperty("uppercase",new Keyword("uppercase"));
      state.setProperty("lowercase",new Keyword("lowercase"));
      state.setProperty("none",     new Keyword("none"));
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
    // Inherit resolves to the parent's computed value at stack level 1. Keywords pass through
    // unchanged. Anything else becomes null, with a message only when context.debug is true.
    result = ExpressionEvaluator.evaluate(value,buildProperty(context, stack));
    if(result==null)
      result=null;
    else if(result instanceof Inherit)
      result = stack.getComputedValue(1);
    else if(result instanceof Keyword)
      ;
    else {

      if(context.debug)
	System.out.println("programming error: unexpected class \"" + result.getClass().getName() + "\"  [" + result.toString() + "] for \"" + getClass().getName() + "\" [attribute name:" + getName() + "]\"");
      result=null;
    }
    return result;
  }

}

/*
 * Resolves the font variant. The raw value is evaluated against a state whose name table holds
 * "normal" and "small-caps", and only a Keyword result is kept. computeValue creates that state
 * through buildProperty and setDefaults on each call.
 */
package de.lanrovia.xsl;

import de.lanrovia.xsl.parser.ExpressionEvaluator;

public class FontVariant extends Property {

  public FontVariant(String name, CssValue initialValue, boolean inherited) {
    super(name,initialValue,inherited);
  }

  /**
   * Sets the reference and parent values to null, so no relative unit can be resolved against this
   * state.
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
    // Maps the two names to matching Keywords. Any exception prints a trace and ends the JVM.
    try {
      state.setProperty("normal", new Keyword("normal"));
      state.setProperty("small-caps", new Keyword("small-caps"));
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
    // Inherit takes the computed value one level up the stack. Any class other than Keyword
    // becomes null and is logged only when context.debug is true.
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

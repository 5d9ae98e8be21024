/*
 * Resolves a color named by keyword. The raw value is evaluated against a state whose name table
 * maps the basic color names to Color2 values, and only a Color2 result is kept. computeValue
 * calls buildProperty, which creates a fresh state and fills it through setDefaults.
 */
package de.lanrovia.xsl;

import de.lanrovia.xsl.parser.ExpressionEvaluator;

public class ColorName extends Property {

  public ColorName(String name, CssValue initialValue, boolean inherited) {
    super(name, initialValue, inherited);
  }

  /**
   * The reference value and the parent value are both null, so evaluation depends only on the name
   * table.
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
    // Maps seventeen names to hex colors, and "gray" and "grey" share one value. The Color2
    // constructor declares XslException, which is why the code sits in a try. A failure prints a
    // trace and exits the JVM.
    try {
      state.setProperty("black",   new Color2("#000000"));
      state.setProperty("white",   new Color2("#ffffff"));
      state.setProperty("red",     new Color2("#ff0000"));
      state.setProperty("yellow",  new Color2("#ffff00"));
      state.setProperty("lime",    new Color2("#00ff00"));
      state.setProperty("aqua",    new Color2("#00ffff"));
      state.setProperty("blue",    new Color2("#0000ff"));
      state.setProperty("fuchsia", new Color2("#ff00ff"));
      state.setProperty("gray",    new Color2("#808080"));
      state.setProperty("grey",    new Color2("#808080"));
      state.setProperty("silver",  new Color2("#c0c0c0"));
      state.setProperty("maroon",  new Color2("#800000"));
      state.setProperty("olive",   new Color2("#808000"));
      state.setProperty("green",   new Color2("#008000"));
      state.setProperty("teal",    new Color2("#008080"));
      state.setProperty("navy",    new Color2("#000080"));
      state.setProperty("purple",  new Color2("#800080"));
    }
    catch(Exception e) {
      e.printStackTrace();
      System.out.println("programming error");
      System.exit(-1);
    }
  }

  @Override
  public CssValue computeValue(CssValue value, FormattingContext context, PropertyStack stack) throws XslException {
    CssValue result = null;
    // Inherit resolves to the parent's computed value at stack level 1. Color2 results pass
    // unchanged. Anything else becomes null, with a message only in debug mode.
    result = ExpressionEvaluator.evaluate(value,buildProperty(context, stack));
    if(result==null)
      result=null;
    else if(result instanceof Inherit)
      result = stack.getComputedValue(1);
    else if(result instanceof Color2)
      ;
    else {
      if(context.debug)
	System.out.println("programming error: unexpected class \"" + result.getClass().getName() + "\"  [" + result.toString() + "] for \"" + getClass().getName() + "\"");
      result=null;
    }
    return result;
  }

}

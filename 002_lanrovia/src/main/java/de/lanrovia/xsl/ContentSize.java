/*
 * Resolves a content size value, which may be a keyword or a length. Em and percentage results are
 * evaluated again with "+0pt" appended, so the evaluator reduces them to a plain length against
 * the current font-size placed in the state. computeValue builds that state once and uses it for
 * both evaluation passes.
 */
package de.lanrovia.xsl;

import de.lanrovia.xsl.parser.ExpressionEvaluator;

public class ContentSize extends Property {

  public ContentSize(String name, CssValue initialValue, boolean inherited) {
    super(name, initialValue, inherited);

  }

  /**
   * The parent value stays null, so this state has no percentage reference. The value is the
   * current font-size (stack index 0), so em sizes evaluate against it.
   */
  public PropertyState buildProperty(FormattingContext context, PropertyStack stack)  throws XslException {
    PropertyState state = null;
    state = new PropertyState(getName(), context, stack);
    setDefaults(state);
    state.setParentValue(null);
    // Throws XslException if the font-size stack has no current level.
    state.setValue(context.getPropertyStack("font-size").getComputedValue(0));
    return state;
  }

  @Override
  public void setDefaults(PropertyState state) {
    // Only "auto" and "scale-to-fit" are names here; any other result must be a length.
    state.setProperty("auto", new Keyword("auto"));
    state.setProperty("scale-to-fit", new Keyword("scale-to-fit"));
  }

  @Override
  public CssValue computeValue(CssValue value, FormattingContext context, PropertyStack stack)  throws XslException {
    CssValue result = null;
    PropertyState state = buildProperty(context, stack);
    result = ExpressionEvaluator.evaluate(value,state);

    // Null stays null and Inherit takes the parent's computed value. Keywords and absolute lengths
    // pass unchanged.
    if(result==null)
      result = null;
    else if(result instanceof Inherit)
      result = stack.getComputedValue(1);
    else if(result instanceof Keyword || result instanceof AbsoluteLength)
      ;
    else if (result instanceof RelativeLength)
      result = ExpressionEvaluator.evaluate((CssValue)new TextValue(result.toString()+"+0pt"),state);
    else if (result instanceof Percentage)
      result = ExpressionEvaluator.evaluate((CssValue)new TextValue(result.toString()+"+0pt"),state);
    else {
      if(context.debug)
	System.out.println("programming error: unexpected class \"" + result.getClass().getName() + "\"  [" + result.toString() + "] for \"" + getClass().getName() + "\" [attribute name:" + getName() + "]\"");
      result=null;
    }
    return result;
  }

}

/*
 * Resolves vertical alignment. The value is evaluated against a state whose name table depends on
 * the current element name and whose reference value is the parent's computed font-size. Em
 * offsets therefore scale with the parent's font size. Absolute results must be plain lengths, and
 * em results are reduced to absolute lengths by a second evaluation against the same state.
 */
package de.lanrovia.xsl;

import de.lanrovia.xsl.parser.ExpressionEvaluator;

public class VerticalAlign extends Property {

  public VerticalAlign(String name, CssValue initialValue, boolean inherited) {
    super(name,initialValue,inherited);
  }

  /**
   * Uses font-size at level 1, the parent's value, whereas ContentSize uses the current level 0. A
   * font-size stack with only one level makes this throw.
   */
  public PropertyState buildProperty(FormattingContext context, PropertyStack stack)  throws XslException {
    PropertyState state = null;
    state = new PropertyState(getName(),context,stack);
    state.setValue(context.getPropertyStack("font-size").getComputedValue(1));
    state.setParentValue(null);
    setDefaults(state);
    return state;
  }

  @Override
  public void setDefaults(PropertyState state) {
    try {
      // A null element name is treated as empty, so the non-table-cell entries apply.
      String elementName = state.getStack().getElementName(0);
      if(elementName==null) elementName="";
      // For fo:table-cell, "middle", "top" and "bottom" are Keywords. Elsewhere "middle" is 0.5em
      // and "top" and "bottom" are not defined. The em names give offsets such as super = 0.4em
      // and sub = -0.25em.
      state.setProperty("baseline", new Keyword("baseline"));
      if(elementName.equals("fo:table-cell"))
	state.setProperty("middle", new Keyword("middle"));
      else
	state.setProperty("middle", new RelativeLength("0.5em"));
      state.setProperty("sub",    new RelativeLength("-0.25em"));
      state.setProperty("super",  new RelativeLength("0.4em"));
      state.setProperty("text-top",    new RelativeLength("1em"));
      state.setProperty("text-bottom", new RelativeLength("-1em"));
      if(elementName.equals("fo:table-cell"))
	state.setProperty("top", new Keyword("top"));
      if(elementName.equals("fo:table-cell"))
	state.setProperty("bottom", new Keyword("bottom"));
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
    PropertyState state = buildProperty(context, stack);
    result = ExpressionEvaluator.evaluate(value,state);
    if(result==null)
      result=null;
    else if(result instanceof Inherit)
      result = stack.getComputedValue(1);
    else if(result instanceof AbsoluteLength) {
      // Only exponent 1 is accepted as a length, so a bare number with exponent 0 becomes null.
      if(((AbsoluteLength)result).getExponent()!=1)
	result=null;
    }
    else if(result instanceof RelativeLength)
      result = ExpressionEvaluator.evaluate((CssValue)new TextValue(result.toString()+"+0pt"),state);
    else if(result instanceof Keyword)
      ;
    else {
      if(context.debug)System.out.println("programming error: unexpected class \"" + result.getClass().getName() + "\"  [" + result.toString() + "] for \"" + getClass().getName() + "\"");
      result=null;
    }
    return result;
  }

}

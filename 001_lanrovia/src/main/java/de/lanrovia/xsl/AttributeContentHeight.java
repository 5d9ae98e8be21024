/*
 * Computes content-height. The keywords auto and scale-to-fit stay as Enumtokens and plain lengths
 * pass through. Relative or percentage results are turned into lengths by evaluating them again
 * with +0pt. The Context uses this element's font-size as the relative reference and has no
 * percentage reference.
 */
package de.lanrovia.xsl;

import de.lanrovia.xsl.calculator.Calculator;

public class AttributeContentHeight extends Attribute
{

	public AttributeContentHeight(String name, Value initialSpecifiedValue, boolean isInherited)
	{
		super(name, initialSpecifiedValue, isInherited);
	}
	
	public Context getContext(AttributeTable at, AttributeStack stack) throws XSLException
	{
		Context context = null;
		
		context = new Context(getName(), at, stack);
		setEnumTokens(context);
		context.setPercentageReferenceValue(null);
		// Relative sizes resolve against this element's own computed font-size (index 0).
		context.setRelativeReferenceValue(at.getAttributeStack("font-size").getComputedValue(0));
				
		return context;
	}
	
	public void setEnumTokens(Context context)
	{
		double baseSize = 10.0f;
		// There is no try here, so any exception from setValueForEnumtoken propagates to the
		// caller instead of ending the process.
		context.setValueForEnumtoken("auto", new Enumtoken("auto"));
		context.setValueForEnumtoken("scale-to-fit", new Enumtoken("scale-to-fit"));
	}
	
	public Value computeNewComputedValue( Value value, AttributeTable at, AttributeStack stack  ) throws XSLException
	{
		Value cv = null;
		Context c = null;
		
		c = getContext(at, stack);
		cv = Calculator.calculate(value, c);
		
		if (cv == null)
		{
			cv = null;
		} else {
			if (cv instanceof Inherit)
			{
				cv = stack.getComputedValue(1);
			} else if ((cv instanceof Enumtoken) || (cv instanceof Numeric)) {
			} else if (cv instanceof Relative) {
				// A Relative result is put through "+0pt" so the calculator yields one length,
				// scaled by the font-size set as reference in getContext.
				cv = Calculator.calculate(new Expression(cv.toString() + "+0pt"), c);
			} else if (cv instanceof Percentage) {
				// Percentages take the same +0pt route as relative units, evaluated in the Context
				// from getContext, whose percentage reference is null.
				cv = Calculator.calculate(new Expression(cv.toString() + "+0pt"), c);
			} else {
				if (at.showUnexpectedClassWarnings) System.out.println("programming error: unexpected class \"" + cv.getClass().getName() + "\"  [" + cv.toString() + "] for \"" + this.getClass().getName() + "\" [attribute name:" + this.getName() + "]\"");
				cv = null;
			}
		}
		
		return cv;
	}
}

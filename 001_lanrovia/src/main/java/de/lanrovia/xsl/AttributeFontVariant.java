/*
 * Computes font-variant, which accepts only normal and small-caps. Both are registered as
 * Enumtokens in a Context without reference values. computeNewComputedValue keeps an Enumtoken
 * result, substitutes the parent's value for inherit and turns everything else into null.
 */
package de.lanrovia.xsl;

import de.lanrovia.xsl.calculator.Calculator;

public class AttributeFontVariant extends Attribute
{

	public AttributeFontVariant(String name, Value initialSpecifiedValue, boolean isInherited)
	{
		super(name, initialSpecifiedValue, isInherited);
	}
	
	public Context getContext(AttributeTable at, AttributeStack stack)
	{
		Context context = null;
		
		context = new Context(getName(), at, stack);
		context.setPercentageReferenceValue(null);
		context.setRelativeReferenceValue(null);
		setEnumTokens(context);
		
		return context;
	}
	
	public void setEnumTokens(Context context)
	{
		try
		{
			context.setValueForEnumtoken("normal", new Enumtoken("normal"));
			context.setValueForEnumtoken("small-caps", new Enumtoken("small-caps"));
		} catch (Exception e) {
			// A failure while registering the two tokens stops the process with exit code -1.
			e.printStackTrace();
			System.out.println("programming error");
			System.exit(-1);
		}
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
			} else if (cv instanceof Enumtoken) {
			} else {
				if (at.showUnexpectedClassWarnings) System.out.println("programming error: unexpected class \"" + cv.getClass().getName() + "\"  [" + cv.toString() + "] for \"" + this.getClass().getName() + "\" [attribute name:" + this.getName() + "]\"");
				// A null here tells computeAndSetValues to mark the specified value invalid and
				// fall back.
				cv = null;
			}
		}
		
		return cv;
	}
}

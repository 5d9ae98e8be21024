/*
 * Computes font-weight. normal, bold, bolder, lighter and the nine hundreds from 100 to 900 are
 * registered as Enumtokens. bolder and lighter are turned into a number relative to the parent's
 * computed weight. Other keywords pass through as Enumtokens, while the relative ones are stored
 * as a Literal holding the number.
 */
package de.lanrovia.xsl;

import de.lanrovia.xsl.calculator.Calculator;

public class AttributeFontWeight extends Attribute
{


	public AttributeFontWeight(String name, Value initialSpecifiedValue, boolean isInherited)
	{
		super(name, initialSpecifiedValue, isInherited);
	}
	
	public Context getContext(AttributeTable at, AttributeStack stack) throws XSLException
	{
		Context context = null;
		
		context = new Context(getName(), at, stack);
		setEnumTokens(context);
		context.setPercentageReferenceValue(null);
		context.setRelativeReferenceValue(null);
		
		return context;
	}
	
	public void setEnumTokens(Context context)
	{
		double baseSize = 10.0f;
		context.setValueForEnumtoken("normal", new Enumtoken("normal"));
		context.setValueForEnumtoken("bold", new Enumtoken("bold"));
		// The numbers are registered as tokens, so they stay Enumtoken keywords instead of Numeric
		// values.
		context.setValueForEnumtoken("100", new Enumtoken("100"));
		context.setValueForEnumtoken("200", new Enumtoken("200"));
		context.setValueForEnumtoken("300", new Enumtoken("300"));
		context.setValueForEnumtoken("400", new Enumtoken("400"));
		context.setValueForEnumtoken("500", new Enumtoken("500"));
		context.setValueForEnumtoken("600", new Enumtoken("600"));
		context.setValueForEnumtoken("700", new Enumtoken("700"));
		context.setValueForEnumtoken("800", new Enumtoken("800"));
		context.setValueForEnumtoken("900", new Enumtoken("900"));
		context.setValueForEnumtoken("bolder", new Enumtoken("bolder"));
		context.setValueForEnumtoken("lighter", new Enumtoken("lighter"));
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
				if (cv.equals("bolder")|cv.equals("lighter"))
				{
					// relative weights are resolved against the parent's numeric weight
					String oldV = stack.getComputedValue(1).toString();
					// normal and bold are mapped to 400 and 700 before parsing, so the step below
					// works on a number.
					if ("normal".equals(oldV)) oldV = "400";
					else if ("bold".equals(oldV)) oldV = "700";
					int t = 400;
					try
					{
						t = Integer.parseInt(oldV);
					} catch (NumberFormatException nfe) {
						t = 400;
					}
					if ("bolder".equals(cv.toString()))
					{
						// Steps are 100 and are clamped to 100..900. A parent of bold (700) gives
						// 800 for bolder, while 900 stays 900.
						t = t + 100;
						if (t > 900) t = 900;
					} else {
						if ("lighter".equals(cv.toString()))
						{
							t = t - 100;
							if (t < 100) t = 100;
						}
					}
					// The result is a Literal, not an Enumtoken, so later readers see the number
					// itself, for example "800".
					cv = new Literal("" + t);
				}
			} else {
				if (at.showUnexpectedClassWarnings) System.out.println("programming error: unexpected class \"" + cv.getClass().getName() + "\"  [" + cv.toString() + "] for \"" + this.getClass().getName() + "\" [attribute name:" + this.getName() + "]\"");
				cv = null;
			}
		}
		
		return cv;
	}
}

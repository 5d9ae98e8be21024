/*
 * Computes the background color. The named colors from AttributeColor plus the token transparent
 * are resolved by the Calculator, and only an Enumtoken or Color result is kept. inherit takes the
 * parent's computed value.
 */
package de.lanrovia.xsl;

import de.lanrovia.xsl.calculator.Calculator;

public class AttributeBackgroundColor extends Attribute
{

	public AttributeBackgroundColor(String name, Value initialSpecifiedValue, boolean isInherited)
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
		AttributeColor x = null;
		// A throwaway AttributeColor instance supplies its named-color table, so both attributes
		// share one list.
		x = new AttributeColor("", null, false);
		x.setEnumTokens(context);
		
		try
		{
			context.setValueForEnumtoken("transparent", new Enumtoken("transparent"));
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("programming error");
			System.exit(-1);
		}
	}
	
	public Value computeNewComputedValue( Value value, AttributeTable at, AttributeStack stack ) throws XSLException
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
			} else if ((cv instanceof Enumtoken) || (cv instanceof Color)) {
			} else {
				if (at.showUnexpectedClassWarnings) System.out.println("programming error: unexpected class \"" + cv.getClass().getName() + "\"  [" + cv.toString() + "] for \"" + this.getClass().getName() + "\" [attribute name:" + this.getName() + "]\"");
				// Other classes become null even when the warning is off, so computeAndSetValues
				// falls back.
				cv = null;
			}
		}
		
		return cv;
	}
}

/*
 * Computes font-style from four keywords. getContext builds a Context with no reference values,
 * and setEnumTokens registers normal, italic, oblique and backslant as Enumtokens.
 * computeNewComputedValue keeps only an Enumtoken from the calculation.
 */
package de.lanrovia.xsl;

import de.lanrovia.xsl.calculator.Calculator;

public class AttributeFontStyle extends Attribute
{

	public AttributeFontStyle(String name, Value initialSpecifiedValue, boolean isInherited)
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
			context.setValueForEnumtoken("italic", new Enumtoken("italic"));
			context.setValueForEnumtoken("oblique", new Enumtoken("oblique"));
			context.setValueForEnumtoken("backslant", new Enumtoken("backslant"));
		} catch (Exception e) {
			// A registration failure prints the trace and ends the process with exit code -1.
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
				// inherit is replaced by the parent's computed value from stack index 1.
				cv = stack.getComputedValue(1);
			} else if (cv instanceof Enumtoken) {
			} else {
				if (at.showUnexpectedClassWarnings) System.out.println("programming error: unexpected class \"" + cv.getClass().getName() + "\"  [" + cv.toString() + "] for \"" + this.getClass().getName() + "\" [attribute name:" + this.getName() + "]\"");
				// Any non-keyword result becomes null. computeAndSetValues then uses the parent's
				// value if the attribute is inherited, or the initial computed value otherwise.
				cv = null;
			}
		}
		
		return cv;
	}
}

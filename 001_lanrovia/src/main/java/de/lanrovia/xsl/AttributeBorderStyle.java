/*
 * Computes border-style values. setEnumTokens registers the ten style keywords as Enumtokens in
 * the Context built by getContext, and Calculator.calculate resolves the specified value against
 * them. computeNewComputedValue keeps only Enumtoken results. Percentages and relative units have
 * no reference here, because both are set to null.
 */
package de.lanrovia.xsl;

import de.lanrovia.xsl.calculator.Calculator;

public class AttributeBorderStyle extends Attribute
{

	public AttributeBorderStyle(String name, Value initialSpecifiedValue, boolean isInherited)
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
			context.setValueForEnumtoken("none", new Enumtoken("none"));
			context.setValueForEnumtoken("hidden", new Enumtoken("hidden"));
			context.setValueForEnumtoken("dotted", new Enumtoken("dotted"));
			context.setValueForEnumtoken("dashed", new Enumtoken("dashed"));
			context.setValueForEnumtoken("solid", new Enumtoken("solid"));
			context.setValueForEnumtoken("double", new Enumtoken("double"));
			context.setValueForEnumtoken("groove", new Enumtoken("groove"));
			context.setValueForEnumtoken("ridge", new Enumtoken("ridge"));
			context.setValueForEnumtoken("inset", new Enumtoken("inset"));
			context.setValueForEnumtoken("outset", new Enumtoken("outset"));
		} catch (Exception e) {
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
				// inherit is replaced by the parent's computed value at stack index 1 rather than
				// kept as a keyword.
				cv = stack.getComputedValue(1);
			} else if (cv instanceof Enumtoken) {
			} else {
				if (at.showUnexpectedClassWarnings) System.out.println("programming error: unexpected class \"" + cv.getClass().getName() + "\"  [" + cv.toString() + "] for \"" + this.getClass().getName() + "\"");
				// Any other class, such as a length, becomes null, so computeAndSetValues uses its
				// fallback.
				cv = null;
			}
		}
		
		return cv;
	}

}

/*
 * Computes font-size as an absolute length. Keywords map to points on a scale of factor 1.2 around
 * 10pt, and larger and smaller map to percentages. Percentage and relative results are converted
 * against the parent's computed font-size. Only a Numeric of power 1 is kept, and anything else
 * becomes null so the base class falls back.
 */
package de.lanrovia.xsl;

import de.lanrovia.xsl.calculator.Calculator;

public class AttributeFontSize extends Attribute
{

	public AttributeFontSize(String name, Value initialSpecifiedValue, boolean isInherited)
	{
		super(name, initialSpecifiedValue, isInherited);
	}
	
	public Context getContext(AttributeTable at, AttributeStack stack) throws XSLException
	{
		Context context = null;
		
		context = new Context(getName(), at, stack);
		setEnumTokens(context);
		// Both references use the parent's computed font-size (index 1), unlike the other
		// attributes, which read this element's font-size at index 0.
		context.setPercentageReferenceValue(at.getAttributeStack("font-size").getComputedValue(1));
		context.setRelativeReferenceValue(at.getAttributeStack("font-size").getComputedValue(1));
		
		return context;
	}
	
	public void setEnumTokens(Context context)
	{
		double baseSize = 10.0f;
		// Each step is a factor of 1.2: xx-small is 10/1.2³, about 5.79pt, and xx-large is
		// 10·1.2³, about 17.28pt.
		context.setValueForEnumtoken("xx-small", new Numeric((baseSize / 1.2 / 1.2 / 1.2) + "pt"));
		context.setValueForEnumtoken("x-small", new Numeric((baseSize / 1.2 / 1.2) + "pt"));
		context.setValueForEnumtoken("small", new Numeric((baseSize / 1.2) + "pt"));
		context.setValueForEnumtoken("medium", new Numeric((baseSize) + "pt"));
		context.setValueForEnumtoken("large", new Numeric((baseSize * 1.2) + "pt"));
		context.setValueForEnumtoken("x-large", new Numeric((baseSize * 1.2 * 1.2) + "pt"));
		context.setValueForEnumtoken("xx-large", new Numeric((baseSize * 1.2 * 1.2 * 1.2) + "pt"));
		// larger is 120% and smaller about 83.33% of the parent, so one step of each returns to
		// the same size.
		context.setValueForEnumtoken("larger", new Percentage((120.0) + "%"));
		context.setValueForEnumtoken("smaller", new Percentage((100.0 / 1.2) + "%"));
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
			} else if (cv instanceof Numeric) {
				// A Numeric whose getPow is not 1 is rejected, so only first-power values are
				// stored.
				if (((Numeric)cv).getPow() != 1)
				{
					cv = null;
				}
			} else if (cv instanceof Relative) {
				cv = Calculator.calculate(new Expression(cv.toString() + "+0pt"), c);
			} else if (cv instanceof Percentage) {
				cv = Calculator.calculate(new Expression(cv.toString() + "+0pt"), c);
			} else {
				if (at.showUnexpectedClassWarnings) System.out.println("programming error: unexpected class \"" + cv.getClass().getName() + "\"  [" + cv.toString() + "] for \"" + this.getClass().getName() + "\" [attribute name:" + this.getName() + "]\"");
				cv = null;
			}
		}
		
		return cv;
	}

}

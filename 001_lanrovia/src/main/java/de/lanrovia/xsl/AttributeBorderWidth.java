/*
 * Computes border widths as lengths. thin, medium and thick map to 1pt, 3pt and 5pt. Relative
 * units are resolved against this element's computed font-size, and the result must end up as a
 * Numeric.
 */
package de.lanrovia.xsl;

import de.lanrovia.xsl.calculator.Calculator;

public class AttributeBorderWidth extends Attribute
{

	public AttributeBorderWidth(String name, Value initialSpecifiedValue, boolean isInherited)
	{
		super(name, initialSpecifiedValue, isInherited);
	}
	
	public Context getContext(AttributeTable at, AttributeStack stack) throws XSLException
	{
		Context context = null;
		
		context = new Context(getName(), at, stack);
		context.setPercentageReferenceValue(null);
		// Reads this element's own computed font-size (index 0), so relative widths depend on
		// font-size having been computed for this element first.
		context.setRelativeReferenceValue(at.getAttributeStack("font-size").getComputedValue(0));
		setEnumTokens(context);
		
		return context;
	}
	
	public void setEnumTokens(Context context)
	{
		try
		{
			context.setValueForEnumtoken("thin", new Numeric("1pt"));
			context.setValueForEnumtoken("medium", new Numeric("3pt"));
			context.setValueForEnumtoken("thick", new Numeric("5pt"));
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
			} else if (cv instanceof Numeric) {
			} else if (cv instanceof Relative) {
				// Appending +0pt makes the calculator combine the relative amount with an absolute
				// zero, turning it into a length against the font-size reference.
				cv = Calculator.calculate(new Expression(cv.toString() + "+0pt"), c);
			} else {
				if (at.showUnexpectedClassWarnings) System.out.println("programming error: unexpected class \"" + cv.getClass().getName() + "\"  [" + cv.toString() + "] for \"" + this.getClass().getName() + "\"");
				cv = null;
			}
		}
		
		return cv;
	}
}

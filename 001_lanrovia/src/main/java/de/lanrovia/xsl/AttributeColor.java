/*
 * Resolves color attributes. setEnumTokens registers seventeen named colors as Color values, and
 * Calculator.calculate evaluates the specified value in that Context. computeNewComputedValue
 * keeps only a Color result, or replaces inherit with the parent's computed value.
 * AttributeBackgroundColor calls this class's setEnumTokens to share the same names.
 */
package de.lanrovia.xsl;

import de.lanrovia.xsl.calculator.Calculator;

public class AttributeColor extends Attribute
{

	public AttributeColor(String name, Value initialSpecifiedValue, boolean isInherited)
	{
		super(name, initialSpecifiedValue, isInherited);
	}
	
	public Context getContext(AttributeTable at, AttributeStack stack)
	{
		Context context = null;
		
		context = new Context(getName(), at, stack);
		context.setPercentageReferenceValue(null);
		// Both references are null, so percentages or relative units have nothing to resolve
		// against here.
		context.setRelativeReferenceValue(null);
		setEnumTokens(context);
		
		return context;
	}
	
	public void setEnumTokens(Context context)
	{
		try
		{
		context.setValueForEnumtoken("black", new Color("#000000"));
		context.setValueForEnumtoken("white", new Color("#ffffff"));
		context.setValueForEnumtoken("red", new Color("#ff0000"));
		context.setValueForEnumtoken("yellow", new Color("#ffff00"));
		context.setValueForEnumtoken("lime", new Color("#00ff00"));
		context.setValueForEnumtoken("aqua", new Color("#00ffff"));
		context.setValueForEnumtoken("blue", new Color("#0000ff"));
		context.setValueForEnumtoken("fuchsia", new Color("#ff00ff"));
		context.setValueForEnumtoken("gray", new Color("#808080"));
		context.setValueForEnumtoken("grey", new Color("#808080"));
		context.setValueForEnumtoken("silver", new Color("#c0c0c0"));
		context.setValueForEnumtoken("maroon", new Color("#800000"));
		context.setValueForEnumtoken("olive", new Color("#808000"));
		context.setValueForEnumtoken("green", new Color("#008000"));
		context.setValueForEnumtoken("teal", new Color("#008080"));
		context.setValueForEnumtoken("navy", new Color("#000080"));
		context.setValueForEnumtoken("purple", new Color("#800080"));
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
				cv = stack.getComputedValue(1);
			} else if (cv instanceof Color) {
			} else {
				// Non-Color results become null, so the attribute falls back to the parent or
				// initial value.
				if (at.showUnexpectedClassWarnings) System.out.println("programming error: unexpected class \"" + cv.getClass().getName() + "\"  [" + cv.toString() + "] for \"" + this.getClass().getName() + "\"");
				cv = null;
			}
		}
		
		return cv;
	}
}

package de.lanrovia.xsl;

import de.lanrovia.xsl.calculator.Calculator;

/**
 * The <b>text-decoration</b> specification
 * Context
 * <pre>-
 *</pre>
 */
public class AttributeTextDecoration extends Attribute
{

	/**{@inheritDoc} */
	public AttributeTextDecoration(String name,Value initialValue,boolean inherited)
	{
		super(name,initialValue,inherited);
	}
	
	/**
	 * Neither a percentage nor a relative reference exists for this attribute.
	 */
	public Context getContext(AttributeTable attributeTable,AttributeStack attributeStack) throws XSLException
	{
		Context c = null;
		
		c = new Context(getName(),attributeTable,attributeStack);
		setEnumTokens(c);
		c.setPercentageReferenceValue(null);
		c.setRelativeReferenceValue(null);
		return(c);
	}
	
	public void setEnumTokens(Context c)
	{
		// Keywords map to Literal, not Enumtoken. This is why computeNewComputedValue accepts
		// Literal as the keyword result. Unlike the other attributes, registration is not wrapped
		// in a catch.
		c.setValueForEnumtoken("none",new Literal("none"));
		c.setValueForEnumtoken("underline",new Literal("underline"));
		c.setValueForEnumtoken("no-underline",new Literal("no-underline"));
		c.setValueForEnumtoken("overline",new Literal("overline"));
		c.setValueForEnumtoken("no-overline",new Literal("no-overline"));
		c.setValueForEnumtoken("line-through",new Literal("line-through"));
		c.setValueForEnumtoken("no-line-through",new Literal("no-line-through"));
		c.setValueForEnumtoken("blink",new Literal("blink"));
		c.setValueForEnumtoken("no-blink",new Literal("no-blink"));
	}
	
	/**
	 * @param value The new value [specified value] calculated according the CSS standard.
     * @param attributeTable reference to the parent attribute table
     * @param attributeStack reference to the assigned attribute stack
	 */
	public Value computeNewComputedValue(Value value,AttributeTable attributeTable,AttributeStack attributeStack) throws XSLException
	{
		Value rc = null;
		
		if((rc = Calculator.calculate(value,getContext(attributeTable,attributeStack))) == null) // calculator failed and sent us a null value
		{
		}
		else if(rc instanceof Inherit)
		{
			// Inherit copies the parent's computed value; this needs a parent level.
			rc = attributeStack.getComputedValue(1);
		}
		else if(rc instanceof Literal)
		{
		}
		else // no valid value calculated !
		{
			// This message prints regardless of showUnexpectedClassWarnings, and the result
			// becomes null.
			System.out.println("programming error: unexpected class name: "+rc.getClass().getName()+" for font-size : "+rc.toString());
			rc = null;
		}
		return(rc);
	}
	
}

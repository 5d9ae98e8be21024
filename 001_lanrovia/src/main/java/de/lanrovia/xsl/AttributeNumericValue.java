package de.lanrovia.xsl;

import de.lanrovia.xsl.calculator.Calculator;

/**
 * Attribute accepting numeric values only; relative values refer to the font-size.
 */
public class AttributeNumericValue extends Attribute
{
	/**{@inheritDoc}*/
	public AttributeNumericValue(String attributeName,Value initialValue,boolean inherited)
	{
		super(attributeName,initialValue,inherited);
	}
	
	/**
	 * No percentage reference is set, so percentages have nothing to resolve against. Relative
	 * values use the font-size computed for the current level.
	 */
	public Context getContext(AttributeTable attributeTable,AttributeStack attributeStack) throws XSLException
	{
		Context c = null;
		c = new Context(getName(),attributeTable,attributeStack);
		c.setPercentageReferenceValue(null);
		c.setRelativeReferenceValue(attributeTable.getAttributeStack("font-size").getComputedValue(0));
		setEnumTokens(c);
		return(c);
	}
	
	public void setEnumTokens(Context c)
	{
		// this attribute does not allow alpha characters !
	}
	
	/**
	 * @param value The new value [specified value] calculated according the CSS standard.
     * @param attributeTable reference to the parent attribute table
     * @param attributeStack reference to the assigned attribute stack
	 */
	public Value computeNewComputedValue(Value value,AttributeTable attributeTable,AttributeStack attributeStack) throws XSLException
	{
		Value rc = null;
		Context c = getContext(attributeTable,attributeStack);
		
		if((rc = Calculator.calculate(value,c)) == null) // calculator failed and sent us a null value
		{
		}
		else if(rc instanceof Inherit)
		{
			// Inherit copies the parent's computed value; this needs a parent level.
			rc = attributeStack.getComputedValue(1);
		}
		else if(rc instanceof Numeric)
		{
			// accepted as is
		}
		else if(rc instanceof Relative)
		{
			// Adding "+0pt" makes the calculator resolve the relative value into an absolute
			// Numeric against the font-size reference.
			rc = Calculator.calculate(new Expression(rc.toString() + "+0pt"),c);
		}
		else // no valid value calculated !
		{
			if(attributeTable.showUnexpectedClassWarnings)
			{
				System.out.println("programming error: unexpected class \""+rc.getClass().getName()+"\"  ["+rc.toString()+"] for \""+getClass().getName()+"\"");
			}
			// Every other class, Percentage included, ends up as null.
			rc = null;
		}
		return(rc);
	}
}

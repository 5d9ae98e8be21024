package de.lanrovia.xsl;

import de.lanrovia.xsl.calculator.Calculator;

/**
 * The <b>text-align </b> specification
 * Context
 * <pre>-</pre>
 */
public class AttributeTextAlign extends Attribute
{

	/**{@inheritDoc} */
	public AttributeTextAlign(String name,Value initialValue,boolean inherited)
	{
		super(name,initialValue,inherited);
	}
	
	/**
	 * There is no percentage or relative reference: text-align takes keywords, so lengths have
	 * nothing to resolve against.
	 */
	public Context getContext(AttributeTable attributeTable,AttributeStack attributeStack)
	{
		Context c = null;
		c = new Context(getName(),attributeTable,attributeStack);
		c.setPercentageReferenceValue(null);
		c.setRelativeReferenceValue(null);
		setEnumTokens(c);
		return(c);
	}
	
	public void setEnumTokens(Context c)
	{
		// Each of the eight keywords maps to an Enumtoken of itself. Any exception here ends the
		// JVM with exit code -1.
		try
		{
			c.setValueForEnumtoken("start",new Enumtoken("start"));
			c.setValueForEnumtoken("center",new Enumtoken("center"));
			c.setValueForEnumtoken("end",new Enumtoken("end"));
			c.setValueForEnumtoken("justify",new Enumtoken("justify"));
			c.setValueForEnumtoken("inside",new Enumtoken("inside"));
			c.setValueForEnumtoken("outside",new Enumtoken("outside"));
			c.setValueForEnumtoken("left",new Enumtoken("left"));
			c.setValueForEnumtoken("right",new Enumtoken("right"));
		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.out.println("programming error");
			System.exit(-1);
		}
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
		else if(rc instanceof Enumtoken || rc instanceof Literal)
		{
		    // accepted as is
		}
		else // no valid value calculated !
		{
			// Enumtoken and Literal pass unchanged. Anything else, such as a Numeric, becomes
			// null; the warning shows only when showUnexpectedClassWarnings is set.
			if(attributeTable.showUnexpectedClassWarnings)
			{
				System.out.println("programming error: unexpected class \""+rc.getClass().getName()+"\"  ["+rc.toString()+"] for \""+getClass().getName()+"\"");
			}
			rc = null;
		}
		return(rc);
	}
	
}

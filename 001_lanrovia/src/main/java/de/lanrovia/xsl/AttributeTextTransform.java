package de.lanrovia.xsl;

import de.lanrovia.xsl.calculator.Calculator;

/**
 * The <b>text-transform</b> specification
 * Context
 * <pre>-</pre>
 */
public class AttributeTextTransform extends Attribute
{
	
	/**{@inheritDoc} */
	public AttributeTextTransform(String name,Value initialValue,boolean inherited)
	{
		super(name,initialValue,inherited);
	}
	
	/**
	 * There are no percentage or relative references: text-transform takes keywords only.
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
		try
		{
			// Each of the four keywords maps to an Enumtoken of itself. Any exception here ends
			// the JVM with exit code -1.
			c.setValueForEnumtoken("capitalize",new Enumtoken("capitalize"));
			c.setValueForEnumtoken("uppercase",new Enumtoken("uppercase"));
			c.setValueForEnumtoken("lowercase",new Enumtoken("lowercase"));
			c.setValueForEnumtoken("none",new Enumtoken("none"));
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
		else if(rc instanceof Enumtoken)
		{
		    // accepted as is
		}
		else // no valid value calculated !
		{
			// Only Enumtoken passes. Other classes become null, with a warning only when the flag
			// is set.
			if(attributeTable.showUnexpectedClassWarnings)
			{
				System.out.println("programming error: unexpected class \""+rc.getClass().getName()+"\"  ["+rc.toString()+"] for \""+getClass().getName()+"\" [attribute name:"+getName()+"]\"");
			}
			rc = null;
		}
		return(rc);
	}
	
}

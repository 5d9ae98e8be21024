package de.lanrovia.xsl;

import de.lanrovia.xsl.calculator.Calculator;

/**
 * The <b>line-height</b> specification
 * Context
 * <pre>Percentage >> Relative to font-size of the generated box
 *Relative >> Relative to font-size of the generated box
 *</pre>
 */
public class AttributeLineHeight extends Attribute
{

	/**{@inheritDoc} */
	public AttributeLineHeight(String name,Value initialValue,boolean inherited)
	{
		super(name,initialValue,inherited);
	}
	
	/**
	 * Percentages and relative values both resolve against the font-size computed for this same
	 * level (level 0). Font-size must therefore be computed for the current level before
	 * line-height is.
	 */
	public Context getContext(AttributeTable attributeTable,AttributeStack attributeStack) throws XSLException
	{
		Context c = null;
		c = new Context(getName(),attributeTable,attributeStack);
		c.setPercentageReferenceValue(attributeTable.getAttributeStack("font-size").getComputedValue(0));
		c.setRelativeReferenceValue(attributeTable.getAttributeStack("font-size").getComputedValue(0));
		setEnumTokens(c);
		return(c);
	}
	
	/**
	 * "normal" is the only keyword. Any exception while registering it ends the JVM with exit code
	 * -1.
	 */
	public void setEnumTokens(Context c)
	{
		try
		{
			c.setValueForEnumtoken("normal",new Enumtoken("normal"));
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
		Context c = getContext(attributeTable,attributeStack);
		
		// A null from the calculator is returned as null.
		if((rc = Calculator.calculate(value,c)) == null) // calculator failed and sent us a null value
		{
		}
		else if(rc instanceof Inherit)
		{
			// Inherit copies the parent level's computed value. At the outermost level
			// getComputedValue(1) throws XSLException.
			rc = attributeStack.getComputedValue(1);
		}
		else if(rc instanceof Numeric || rc instanceof Enumtoken)
		{
			// accepted as is
		}
		else if(rc instanceof Percentage || rc instanceof Relative)
		{
			// in line-height, percentage values are inherited absolut as
			// result of [percentage-absoulut * relative-value-of-inherting-elem] to the child
			// means: the child inherits the result, not the value !
			rc = Calculator.calculate(new Expression(rc.toString() + "+0pt"),c);
			
		}
		else // no vaild value calculated !
		{
			// Any other result class is dropped as null. The warning prints only when
			// showUnexpectedClassWarnings is set.
			if(attributeTable.showUnexpectedClassWarnings)
			{
				System.out.println("programming error: unexpected class \""+rc.getClass().getName()+"\"  ["+rc.toString()+"] for \""+getClass().getName()+"\"");
			}
			rc = null;
		}
		return(rc);
	}
		
}

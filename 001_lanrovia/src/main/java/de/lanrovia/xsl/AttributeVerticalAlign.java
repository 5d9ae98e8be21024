package de.lanrovia.xsl;

import de.lanrovia.xsl.calculator.Calculator;

/**
 * The <b>vertical-align</b> specification
 * Context
 * <pre>not specified
 *</pre>
 */
public class AttributeVerticalAlign extends Attribute
{

	/**{@inheritDoc} */
	public AttributeVerticalAlign(String name,Value initialValue,boolean inherited)
	{
		super(name,initialValue,inherited);
	}
	
	public Context getContext(AttributeTable attributeTable,AttributeStack attributeStack) throws XSLException
	{
		Context c = null;
		
		c = new Context(getName(),attributeTable,attributeStack);
		// vertical-align: relative values refer to the font-size of the parent level
		c.setRelativeReferenceValue(attributeTable.getAttributeStack("font-size").getComputedValue(1));
		c.setPercentageReferenceValue(null);
		setEnumTokens(c);
		return(c);
	}
	
	public void setEnumTokens(Context c)
	{
		try
		{
			// A missing element name becomes "", so the equals checks below treat it as not a
			// table cell.
			String elementName = c.getAttributeStack().getElementName(0);
			if(elementName == null) elementName="";
			
			c.setValueForEnumtoken("baseline",new Enumtoken("baseline"));
			
			// in table cells, middle stays a token
		           if(elementName.equals("fo:table-cell"))      
                       c.setValueForEnumtoken("middle",new Enumtoken("middle"));
                   else                
                 // elsewhere the element is shifted by 0.5em
                       c.setValueForEnumtoken("middle",new Relative("0.5em"));
			
			// Shift keywords become em offsets that are resolved later against the parent
			// font-size. With a 12pt parent, sub (-0.25em) becomes -3pt and super (0.4em) becomes
			// 4.8pt.
			c.setValueForEnumtoken("sub",new Relative("-0.25em"));
			c.setValueForEnumtoken("super",new Relative("0.4em"));
			c.setValueForEnumtoken("text-top",new Relative("1em"));
			c.setValueForEnumtoken("text-bottom",new Relative("-1em"));
			
			// top&bottom are only set for fo:table-cell elements.
			if(elementName.equals("fo:table-cell"))
			  c.setValueForEnumtoken("top",new Enumtoken("top"));
			if(elementName.equals("fo:table-cell"))
			  c.setValueForEnumtoken("bottom",new Enumtoken("bottom"));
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
			// the exponent must be equal to "1"
			if(((Numeric)rc).getPow() == 1)
			{
				;
			}
			else
			{
				// Only a first-power Numeric is kept; every other exponent yields null.
				rc = null;
			}
		}
		else
		{
			if(rc instanceof Relative)
			{
				// "+0pt" turns the em offset into an absolute length.
				rc = Calculator.calculate(new Expression(rc.toString() + "+0pt"),c);
			}
			else if(rc instanceof Enumtoken)
			{
	   		    // accepted as is
			}
			else // no valid value calculated !
			{
			  if(attributeTable.showUnexpectedClassWarnings)
			  {
				System.out.println("programming error: unexpected class \""+rc.getClass().getName()+"\"  ["+rc.toString()+"] for \""+getClass().getName()+"\"");
			  }
			  rc = null;
			}
		}		
		return(rc);
	}
	
}

package de.lanrovia.xsl;

import de.lanrovia.xsl.calculator.Calculator;

public class AttributePadding extends Attribute
{
public AttributePadding(String name,Value initialValue,boolean inherited)
{
super(name,initialValue,inherited);
}

/**
 * Percentages resolve against the fixed 100tw, not a containing box, so padding percentages never
 * depend on layout. Relative values use the current level's font-size.
 */
public Context getContext(AttributeTable attributeTable,AttributeStack attributeStack) throws XSLException
{
Context c = null;
c = new Context(getName(),attributeTable,attributeStack);
// Percentage values refer to a fixed reference of 100tw
c.setPercentageReferenceValue(new Numeric("100tw"));
// Relative values refer to the font-size
c.setRelativeReferenceValue(attributeTable.getAttributeStack("font-size").getComputedValue(0));
setEnumTokens(c);
return(c);
}

public void setEnumTokens(Context c)
{
// padding does not allow alpha characters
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
// "+0pt" forces relative and percentage values into absolute Numeric lengths, so the stored
// computed value carries no unresolved unit.
rc = Calculator.calculate(new Expression(rc.toString() + "+0pt"),c);
}
else if(rc instanceof Percentage)
{
rc = Calculator.calculate(new Expression(rc.toString() + "+0pt"),c);
}
else // no valid value calculated !
{
if(attributeTable.showUnexpectedClassWarnings)
{
System.out.println("programming error: unexpected class \""+rc.getClass().getName()+"\"  ["+rc.toString()+"] for \""+getClass().getName()+"\" [attribute name:"+getName()+"]\"");
}
rc = null;
}
return(rc);
}

}

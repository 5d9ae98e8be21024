/*
 * Passes the specified value through untouched. computeNewComputedValue returns it as is, with no
 * Calculator run, Context or enum tokens.
 */
package de.lanrovia.xsl;

public class AttributeKeepUnprocessed extends Attribute
{


	public AttributeKeepUnprocessed(String name, Value initialSpecifiedValue, boolean isInherited)
	{
		super(name, initialSpecifiedValue, isInherited);
	}
	
	public Context getContext(AttributeTable at, AttributeStack stack)
	{
		Context context = null;
		
		context = new Context(getName(), at, stack);
		context.setPercentageReferenceValue(null);
		context.setRelativeReferenceValue(null);
		setEnumTokens(context);
		
		return context;
	}
	
	public void setEnumTokens(Context context)
	{

	}

	
	public Value computeNewComputedValue( Value value, AttributeTable at, AttributeStack stack ) throws XSLException
	{
		Value cv = null;
		// The result is never null for the non-null value that computeAndSetValues passes, so no
		// fallback is taken.
		cv = value;
		
		return cv;
	}
}

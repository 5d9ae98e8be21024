/*
 * Handles font-family without the Calculator. The specified value is kept as given, the text
 * inherit maps to the parent's computed value, and a comma-separated list is cut to its first
 * name.
 */
package de.lanrovia.xsl;

public class AttributeFontFamily extends Attribute
{

	public AttributeFontFamily(String name, Value initialSpecifiedValue, boolean isInherited)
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
	
	public Value computeNewComputedValue( Value value, AttributeTable at, AttributeStack stack  ) throws XSLException
	{
		Value cv = null;
		Context c = null;
		
		c = getContext(at, stack);
		
		// Only the exact text inherit becomes an Inherit marker, since no Calculator run happens
		// here to produce one.
		if (value.toString().equals("inherit"))
		{
			value = new Inherit();
		}
		cv = value;
		if (cv == null)
		{
			cv = null;
		} else {
			if (cv instanceof Inherit)
			{
				cv = stack.getComputedValue(1);
			} else if (cv instanceof Expression) {
				// only the first entry of a comma-separated font list is kept
				if (cv.toString().indexOf(',') > 0)
				{
					// For "Arial, sans-serif" the cut gives "Arial". A comma at position 0 fails
					// the > 0 test and leaves the text whole.
					String s = cv.toString().substring(0, cv.toString().indexOf(','));
					cv = new Expression(s);
				}
			} else {
				if (at.showUnexpectedClassWarnings) System.out.println("programming error: unexpected class \"" + cv.getClass().getName() + "\"  [" + cv.toString() + "] for \"" + this.getClass().getName() + "\" [attribute name:" + this.getName() + "]\"");
				cv = null;
			}
		}
		
		return cv;
	}
}

/*
 * Base for style attributes. computeAndSetValues reads the specified value at stack index 0 and
 * asks the subclass to compute it. If there is no specified value, or the computation fails, it
 * falls back to the parent's computed value (index 1) or to the initial computed value. It then
 * stores the computed value and the actual value. Subclasses supply computeNewComputedValue and
 * setEnumTokens, and computeNewActualValue passes the value through unless a subclass overrides
 * it.
 */
package de.lanrovia.xsl;

public abstract class Attribute
{
	private String name = null;
	private Value initialSpecifiedValue = null;
	/**
	 * Stays null until setInitialComputedValue is called, and non-inherited attributes fall back
	 * to it.
	 */
	private Value initialComputedValue = null;
	private boolean isInherited = false;

	public Attribute(final String name, final Value initialSpecifiedValue, final boolean isInherited)
	{
		this.name = name;
		this.initialSpecifiedValue = initialSpecifiedValue;
		this.isInherited = isInherited;
	}

	public void computeAndSetValues(AttributeTable at, AttributeStack stack) throws XSLException
	{
		Value cv = null;
		Value sv = stack.getSpecifiedValue( 0 );
		boolean svValid = stack.getSpecifiedValueIsValid( 0 );
		Value ccv = stack.getComputedValue( 1 );

		if (sv != null)
		{
			cv = computeNewComputedValue( sv, at, stack );
			// A null result marks the specified value invalid, and then the fallback below runs.
			if (cv == null) stack.setSpecifiedValueIsValid( false );
		}
		if ((sv == null) || (cv == null))
		{
			if (isInherited)
			{
				cv = ccv;
			} else {
				cv = this.initialComputedValue;
			}
		}
		stack.setComputedValue( cv );
		stack.setActualValue( computeNewActualValue( cv ) );
	}
	
	public abstract Value computeNewComputedValue(Value value, AttributeTable at, AttributeStack stack) throws XSLException;

	public abstract void setEnumTokens(Context context);

	public Value computeNewActualValue(Value value)
	{
		return value;
	}

	public String getName()
	{
	   return name;
	}
	
	public Value getInitialSpecifiedValue()
	{
		return initialSpecifiedValue;
	}
	
	public Value getInitialComputedValue()
	{
		return initialComputedValue;
	}

	public void setInitialComputedValue(Value initialComputedValue)
	{
		this.initialComputedValue = initialComputedValue;
	}

}

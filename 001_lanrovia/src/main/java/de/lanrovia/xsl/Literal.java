package de.lanrovia.xsl;

public class Literal extends Value
{
	private String value = null;
	/**
	 * toString returns the text as given, so null text yields null.
	 */
	public Literal(String text)
	{
		value = text;
	}

	public Value negate()
	{
	    // Ein Literal lässt sich nicht negieren
	    return null;	
	}
	
	public String toString()
	{
		return value;
	} 
}

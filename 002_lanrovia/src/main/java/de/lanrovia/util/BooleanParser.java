/*
 * Returns TRUE for "yes" or "true" in any case or exactly "1", FALSE otherwise.
 */
package de.lanrovia.util;

public class BooleanParser
{
	public static Boolean parseBoolean( String value )
	{
		if( value.equalsIgnoreCase( "yes" ) || value.equalsIgnoreCase( "true" ) || value.equals( "1" ) )
		{
			return Boolean.TRUE;
		}
		else
		{
			return Boolean.FALSE;
		}
	}
}

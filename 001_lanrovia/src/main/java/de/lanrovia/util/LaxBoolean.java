package de.lanrovia.util;

/**
 * Classes like {@link de.lanrovia.util.Preferences} often need data type
 * converters like "string into Boolean", considering string variants like "yes" /
 * "1" / "true".
 * <p>
 *  <tt>LaxBoolean</tt> centralizes string-to-Boolean conversion.
 * <p>
 */
public class LaxBoolean
{
    /**
     * Converts a String into a Boolean. The given string is checked whether it contains
     * "yes" or "true" (ignoring cases) or "1". If one of these is true, this method returns
     * Boolean.TRUE. In all other cases, Boolean.FALSE is returned.
     */
    public static Boolean create( String s )
    {
        // A null string throws NullPointerException here. "1" must match exactly, so " 1" or "01"
        // give FALSE, while "YES" and "True" give TRUE.
        if ( s.equalsIgnoreCase( "yes" ) || 
                s.equalsIgnoreCase( "true" ) ||
                s.equals( "1" ) )
        {
            return Boolean.TRUE;
        } 
        else
        {
            return Boolean.FALSE;
        }
    }
    
    /**
     * Converts a String into a Boolean. The given string is checked whether it contains
     * "yes" or "true" (ignoring cases) or "1". If one of these is true, this method returns
     * Boolean.TRUE. In all other cases, whatever b_default holds is returned. No exceptions
     * should be expected.
     */
    public static Boolean create( String s, boolean b_default )
    {
        try
        {
            if ( s.equalsIgnoreCase( "yes" ) || 
                    s.equalsIgnoreCase( "true" ) ||
                    s.equals( "1" ) )
            {
                return Boolean.TRUE;
            }
        } 
        catch ( Exception e )
        {
        }
        
        // Any other text, including "no" or "false", yields b_default. A null string also ends
        // here, through the caught NullPointerException.
        return b_default;
    }    
}

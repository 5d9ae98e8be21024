/*
 * Holds raw expression text as a Value; toString returns that text and negate yields null.
 */
package de.lanrovia.xsl;

public class Expression extends Value
{
    private String value = null;
    public Expression(String text)
    {
        value = text;
    }

    public Value negate()
    {
        return null;    
    }
    
    public String toString()
    {
        return value;
    } 
}

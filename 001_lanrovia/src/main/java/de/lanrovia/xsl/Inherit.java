/*
 * Value for the inherit keyword: it carries no data, always prints "inherit" and cannot be
 * negated, so negate returns null.
 */
package de.lanrovia.xsl;

/**
	Repräsentiert eine inherit-Anweisung
*/
public class Inherit extends Value
{
    public Inherit()
    {
    }
    
    public Value negate()
    {
        return null;
    }
    
    
    public String toString()
    {
        Object o = null;
        return "inherit";
    } 
}

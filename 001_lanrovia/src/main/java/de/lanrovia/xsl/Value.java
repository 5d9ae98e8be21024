/*
 * Common base of all computed attribute values; each concrete subclass supplies negate and
 * toString.
 */
package de.lanrovia.xsl;

/**    

    Berechnungsklasse

*/
public abstract class Value
{
    // Abstrakte klasse  
    public abstract Value negate();
    public abstract String toString();     
}

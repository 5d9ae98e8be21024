/*
 * Stores the integer in the inherited double field, and getAsInteger and toStringCSS cast it back
 * to int.
 */
package de.lanrovia.util.style.val;

/**
 * An integer (type 2).
 */
public class CSSIntValue extends CSSNumberValue
{
    public CSSIntValue(int value)
    {
        super(value);
    }

    public int getValueType()
    {
        return 2;
    }

    public int getAsInteger()
    {
        return (int) value;
    }

    public String toStringCSS()
    {
        return Integer.toString((int) value);
    }
}

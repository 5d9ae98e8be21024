/*
 * Holds the state one value calculation works in: the attribute table and stack it belongs to, a
 * lookup of values for enumeration tokens, and the reference values used to turn relative units
 * into absolute ones. Percentage and Relative read the reference values through
 * Calculator.getContext(), so these must be set before they convert.
 */
package de.lanrovia.xsl;

import java.util.Hashtable;

public class Context 
{
    private AttributeTable attributeTable = null;
    private AttributeStack attributeStack = null;

    // Ein Hashtable für zur Berechnung notwendige Zusatzinformationen
    private Hashtable enumtokenValues = null;        
    /**
     * When null, Percentage.convertToAbsolute returns the percentage itself instead of a Numeric.
     */
    private Value percentageReferenceValue;
    /**
     * When null, Relative.convertToAbsolute throws an XSLException, because an em value has
     * nothing to scale against.
     */
    private Value relativeReferenceValue;
    
    public Context(String name, AttributeTable attributeTable, AttributeStack attributeStack)
    {
        this.attributeTable = attributeTable;
        this.attributeStack = attributeStack;
        enumtokenValues = new Hashtable();
        percentageReferenceValue = null;
        relativeReferenceValue = null;
    }
    
    public Value getRelativeReferenceValue()
    {
        Object o = null;
        return relativeReferenceValue;
    }

    public void setRelativeReferenceValue(Value value)
    {
        relativeReferenceValue = value;
    }


    public Value getPercentageReferenceValue()
    {
        Object o = null;
        return percentageReferenceValue;
    }

    public void setPercentageReferenceValue(Value value)
    {
        percentageReferenceValue = value;
    }

    /**
     * Setting the same token again replaces the earlier value; Hashtable throws
     * NullPointerException for a null token or value.
     */
    public void setValueForEnumtoken(String enumtoken, Value value)
    {
        enumtokenValues.put(enumtoken, value);
    }
    
    /**
     * Returns null for a token that was never set.
     */
    public Value getValueForEnumtoken(String enumtoken)
    {
        Object o = null;
        return (Value) enumtokenValues.get(enumtoken);
    }    

    // Hier wird die Attributstabelle herausgegeben
    public AttributeTable getAttributeTable()
    {
        return attributeTable;
    }

    public AttributeStack getAttributeStack()
    {
        return attributeStack;
    }
}

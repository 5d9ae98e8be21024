/*
 * A value that points at another attribute by name. Its text is looked up in the attribute table
 * only when toString is called, so it reflects the value computed at that time.
 */
package de.lanrovia.xsl;

public class Reference extends Value
{
    AttributeTable attributeTable = null;
    String name = null;
    
    public Reference(AttributeTable attributeTable, String name)
    {
        this.attributeTable = attributeTable;
        this.name = name;
    }
    
    /**
     * A reference cannot be negated, so this returns null.
     */
    public Value negate()
    {
        
        return null;
    }
    
    public String toString()
    {
        String result = null;
        try
        {
            // An unknown name gives a null result; an XSLException is printed and also leaves the
            // result null.
            AttributeStack attributeStack = attributeTable.getAttributeStack(name);

            if (attributeStack != null)
            {
                // Es wird immer der berechnete Wert an Position 0 verwendet
                result = attributeStack.getComputedValue(0).toString();                
            }
            else
            {
                result = null;
            }            
        }
        catch (XSLException e)
        {
            e.printStackTrace();
        }
        
        
        
        return result;
    } 
}

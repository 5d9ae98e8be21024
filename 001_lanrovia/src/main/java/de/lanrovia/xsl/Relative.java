/*
 * A length in em units. convertToAbsolute multiplies it by the relative reference value in the
 * current calculator context, and unlike Percentage it fails when that reference is missing.
 */
package de.lanrovia.xsl;

import de.lanrovia.xsl.calculator.Calculator;

public class Relative extends Value
{
    private double value = 0;
    
    public Relative()
    {
      setValue(0);
    }
    
    /**
     * "8em" becomes 8.0; text without "em" is parsed as it stands, and any other suffix throws
     * NumberFormatException.
     */
    public Relative(String text)
    {
        // '8em'
        if (text.endsWith("em"))
            text = text.substring(0, text.length()-2);
        setValue(Double.parseDouble(text));
    }    
    
    public Value negate()
    {
        Relative r = new Relative();
        r.setValue(-getValue());
        return r;
    }
    
    /**
     * Example: 1.5em with a reference of Numeric 240 and pow 1 gives Numeric 360 and pow 1.
     */
    public Numeric convertToAbsolute() throws XSLException
    {
        Numeric result = new Numeric();
        Value value = Calculator.getContext().getRelativeReferenceValue();
 
        if (value == null)
        {
            // Das ist kritisch. Hat keine bezugsgröße
            throw new XSLException("The reference value for converting the Relative value \"" + toString()+"\" is not defined.");
        }
        else
        {
            Numeric referenceValue = null;
            try
            {
                // A reference that is not a Numeric fails this cast, and the error is rethrown as
                // an XSLException naming the class it found.
                referenceValue = (Numeric)value;
            }
            catch(ClassCastException e)
            {
                // Referenzwert ist kein Numeric: Klassennamen ohne Paket melden
                String className = value.getClass().getName();
                // Without a dot in the name, lastIndexOf gives -1, so the whole name is kept.
                className = className.substring(className.lastIndexOf(".")+1);
                throw new XSLException("Error while converting the Relative value \"" + toString() + "\" to an absolute value." + 
                " The reference value was no \"Numeric\" but a \"" + className +"\"");
            }
            
            result.setValue(getValue() * referenceValue.getValue());
            result.setPow(referenceValue.getPow());
        }
        
        return result;
    }
    
    public double getValue()
    {
        return value;
    }
    
    private void setValue(double value)
    {
        this.value = value;
    }    
    
    public String toString()
    {
        String result = "";
        // The em suffix is written back, so 8.0 prints "8.0em".
        result = "" + getValue() + "em";
        return result;
    }
}

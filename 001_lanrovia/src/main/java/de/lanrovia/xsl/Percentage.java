/*
 * A percentage kept as a fraction. convertToAbsolute scales it by the percentage reference value
 * in the current calculator context, which yields a Numeric with the reference's unit exponent.
 */
package de.lanrovia.xsl;

import de.lanrovia.xsl.calculator.Calculator;

public class Percentage extends Value
{
    // internally we store 0.5, not 50%
	private double value = 0;
	
	public Percentage()
	{
		setValue(0);
	}	
	
	public Percentage(double value)
	{
		setValue(value);
	}
	
	/**
	 * The % sign is optional, and the number is always divided by 100: "50%" and "50" both become
	 * 0.5.
	 */
	public Percentage(String text)
	{
		if (text.endsWith("%"))
        {
			text = text.substring(0, text.length() - 1);
		}
        
        setValue(Double.parseDouble(text) / 100);
	}    

	public Value negate()
	{
		Percentage p = new Percentage();
		p.setValue(-getValue());
		
		return p;
	}

    /**
     * With no reference value set, the percentage itself is returned, so callers may get either a
     * Percentage or a Numeric back. Example: 0.5 with a reference of Numeric 240 and pow 1 gives
     * Numeric 120 and pow 1.
     */
    public Value convertToAbsolute() throws XSLException
    {
		Value result = new Numeric();
		Value value = Calculator.getContext().getPercentageReferenceValue();

		if (value == null)
		{
			result = this;
		} 
        else
		{
			Numeric referenceValue = null;
			try
			{
				referenceValue = (Numeric) value;
			} 
            catch (ClassCastException e)
			{
				// Referenzwert ist kein Numeric: Klassennamen ohne Paket melden
				String className = value.getClass().getName();
                // Without a dot in the name, lastIndexOf gives -1, so the whole name is kept.
                className = className.substring(className.lastIndexOf(".") + 1);
                throw new XSLException("Error while converting the Percentage value \"" + toString() + "\" to an absolute value." + 
                " The reference value was no \"Numeric\" but a \"" + className + "\"");
			} 
            catch (Exception e)
			{
				// all others
				throw new XSLException(e.toString());
			}			
			
			((Numeric) result).setValue(getValue() * referenceValue.getValue());
			((Numeric) result).setPow(referenceValue.getPow());
		}

		return result;
	}    
	
    public double getValue()
    {
        return value;
    }
    
    /**
     * Private, so a percentage cannot be changed after it is constructed.
     */
    private void setValue(double value)
    {
        this.value = value;
    }	
	
	public String toString()
	{
		String result = "";
		// The fraction is scaled back for output: 0.5 prints "50.0%".
		result = "" + getValue() * 100 + "%";
		return result;
	}
}
